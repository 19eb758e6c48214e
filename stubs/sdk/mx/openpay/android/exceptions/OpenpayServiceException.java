// Stand-in for the OpenPay Android SDK (not served here): the error handed to
// OperationCallBack.onError, with OpenPay's numeric error code and a description.
package mx.openpay.android.exceptions;

import java.io.IOException;

public class OpenpayServiceException extends IOException {
    private final Integer errorCode;
    private final String description;

    public OpenpayServiceException(Integer errorCode, String description) {
        super(errorCode + ": " + description);
        this.errorCode = errorCode;
        this.description = description;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
