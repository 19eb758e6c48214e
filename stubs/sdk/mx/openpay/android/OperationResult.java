// Stand-in for the OpenPay Android SDK (not served here): a successful operation's result.
package mx.openpay.android;

public class OperationResult<T> {
    private final T result;

    OperationResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
