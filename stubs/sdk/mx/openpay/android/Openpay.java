// Stand-in for the OpenPay Android SDK (not served here): card tokenisation. The card is
// checked on the device with the CardValidator rules and a token is made here, since
// OpenPay's service can't be reached; the answer comes on the main thread.
package mx.openpay.android;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import mx.openpay.android.exceptions.OpenpayServiceException;
import mx.openpay.android.model.Card;
import mx.openpay.android.model.Token;
import mx.openpay.android.validation.CardValidator;

public class Openpay {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final DeviceCollectorDefaultImpl deviceCollector = new DeviceCollectorDefaultImpl();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The merchant, key and mode pick OpenPay's account and servers, which are not reached here. */
    public Openpay(String merchantId, String apiKey, boolean productionMode) {
    }

    public DeviceCollectorDefaultImpl getDeviceCollectorDefaultImpl() {
        return deviceCollector;
    }

    /**
     * Checks holder name, number (Luhn), expiry and CVV in that order. The first failure is
     * answered with onError: 1001 for a missing holder name or a bad CVV, 2004 for a number
     * that fails the check digit, 3002 for a card whose expiry has passed. Otherwise onSuccess
     * gets a new token whose card has the holder, the masked number (first 6 and last 4
     * digits), a two-digit month and year, and the brand worked out from the number.
     */
    public void createToken(final Card card, final OperationCallBack<Token> callback) {
        final OpenpayServiceException error = check(card);
        final Token token = error == null ? tokenFor(card) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(new OperationResult<Token>(token));
                }
            }
        });
    }

    private static OpenpayServiceException check(Card card) {
        if (card == null || !CardValidator.validateHolderName(card.getHolderName())) {
            return new OpenpayServiceException(1001, "El nombre del titular es obligatorio");
        }
        if (!CardValidator.validateNumber(card.getCardNumber())) {
            return new OpenpayServiceException(2004, "El número de tarjeta no es válido");
        }
        Integer month = toInteger(card.getExpirationMonth());
        Integer year = toInteger(card.getExpirationYear());
        if (!CardValidator.validateExpiryDate(month, year)) {
            return new OpenpayServiceException(3002, "La tarjeta ha expirado");
        }
        if (!CardValidator.validateCVV(card.getCvv2(), card.getCardNumber())) {
            return new OpenpayServiceException(1001, "El código de seguridad (CVV2) no es válido");
        }
        return null;
    }

    private static Token tokenFor(Card card) {
        String digits = CardValidator.digitsOf(card.getCardNumber());
        StringBuilder masked = new StringBuilder(digits.substring(0, 6));
        for (int i = 6; i < digits.length() - 4; i++) {
            masked.append('X');
        }
        masked.append(digits.substring(digits.length() - 4));
        Card tokenCard = new Card()
                .holderName(card.getHolderName().trim())
                .cardNumber(masked.toString())
                .expirationMonth(toInteger(card.getExpirationMonth()))
                .expirationYear(toInteger(card.getExpirationYear()) % 100)
                .brand(CardValidator.brandOf(digits));
        return new Token(randomId(20), tokenCard);
    }

    private static Integer toInteger(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String randomId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }
}
