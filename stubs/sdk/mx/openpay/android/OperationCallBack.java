// Stand-in for the OpenPay Android SDK (not served here): the answer to createToken.
package mx.openpay.android;

import mx.openpay.android.exceptions.OpenpayServiceException;
import mx.openpay.android.exceptions.ServiceUnavailableException;

public interface OperationCallBack<T> {
    void onSuccess(OperationResult<T> result);

    void onError(OpenpayServiceException error);

    void onCommunicationError(ServiceUnavailableException error);
}
