// Stand-in for the OpenPay Android SDK (not served here): a card token, its id and the card
// it was made from (without the CVV).
package mx.openpay.android.model;

public class Token {
    private final String id;
    private final Card card;

    public Token(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}
