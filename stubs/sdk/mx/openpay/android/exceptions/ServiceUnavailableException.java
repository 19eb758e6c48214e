// Stand-in for the OpenPay Android SDK (not served here): the error handed to
// OperationCallBack.onCommunicationError. The stand-in never calls a server, so it never
// raises this one; the type is here for the callers' overrides.
package mx.openpay.android.exceptions;

import java.io.IOException;

public class ServiceUnavailableException extends IOException {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
