// Stand-in for the OpenPay Android SDK (not served here): the card checks that
// AddCardActivity and StepPaymentMethodActivity run before asking for a token.
package mx.openpay.android.validation;

import java.util.Calendar;

public final class CardValidator {

    private CardValidator() {
    }

    /** A holder name is valid when it has some text besides blanks. */
    public static boolean validateHolderName(String holderName) {
        return holderName != null && holderName.trim().length() > 0;
    }

    /** 13 to 19 digits (blanks and dashes ignored) that pass the Luhn check. */
    public static boolean validateNumber(String cardNumber) {
        String digits = digitsOf(cardNumber);
        if (digits == null || digits.length() < 13 || digits.length() > 19) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    /**
     * Month 1..12 and a year given with two or four digits; the card is good through the last
     * day of that month, so the current month still passes.
     */
    public static boolean validateExpiryDate(Integer month, Integer year) {
        if (month == null || year == null || month < 1 || month > 12 || year < 0) {
            return false;
        }
        int fullYear = year < 100 ? 2000 + year : year;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return fullYear > thisYear || (fullYear == thisYear && month >= thisMonth);
    }

    /** Four digits for American Express numbers, three for every other brand. */
    public static boolean validateCVV(String cvv, String cardNumber) {
        if (cvv == null || !cvv.matches("[0-9]+")) {
            return false;
        }
        int wanted = "american_express".equals(brandOf(cardNumber)) ? 4 : 3;
        return cvv.length() == wanted;
    }

    /** The card number without blanks and dashes, or null when anything else is left. */
    public static String digitsOf(String cardNumber) {
        if (cardNumber == null) {
            return null;
        }
        String digits = cardNumber.replace(" ", "").replace("-", "");
        return digits.matches("[0-9]+") ? digits : null;
    }

    /** visa, mastercard, american_express or unknown, worked out from the number's prefix. */
    public static String brandOf(String cardNumber) {
        String d = digitsOf(cardNumber);
        if (d == null || d.length() < 2) {
            return "unknown";
        }
        if (d.startsWith("4")) {
            return "visa";
        }
        if (d.startsWith("34") || d.startsWith("37")) {
            return "american_express";
        }
        int two = Integer.parseInt(d.substring(0, 2));
        if (two >= 51 && two <= 55) {
            return "mastercard";
        }
        if (d.length() >= 4) {
            int four = Integer.parseInt(d.substring(0, 4));
            if (four >= 2221 && four <= 2720) {
                return "mastercard";
            }
        }
        return "unknown";
    }
}
