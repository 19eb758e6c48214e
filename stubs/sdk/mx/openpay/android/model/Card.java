// Stand-in for the OpenPay Android SDK (not served here): the card the app fills in before
// createToken, and the card a Token carries back (masked number, two-digit expiry, brand).
// Month and year are kept as text with at least two digits ("05", "2027").
package mx.openpay.android.model;

public class Card {
    private String holderName;
    private String cardNumber;
    private String expirationMonth;
    private String expirationYear;
    private String cvv2;
    private String brand;

    public Card holderName(String holderName) {
        this.holderName = holderName;
        return this;
    }

    public Card cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public Card expirationMonth(Integer expirationMonth) {
        this.expirationMonth = expirationMonth == null ? null : String.format(java.util.Locale.ROOT, "%02d", expirationMonth);
        return this;
    }

    public Card expirationYear(Integer expirationYear) {
        this.expirationYear = expirationYear == null ? null : String.format(java.util.Locale.ROOT, "%02d", expirationYear);
        return this;
    }

    public Card cvv2(String cvv2) {
        this.cvv2 = cvv2;
        return this;
    }

    /** Used by Openpay.createToken to fill the token's card. */
    public Card brand(String brand) {
        this.brand = brand;
        return this;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public String getCvv2() {
        return cvv2;
    }

    public String getBrand() {
        return brand;
    }
}
