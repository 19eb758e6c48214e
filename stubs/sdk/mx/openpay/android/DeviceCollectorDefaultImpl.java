// Stand-in for the OpenPay Android SDK (not served here): the anti-fraud device collector.
// No data leaves the device here; setup only makes the session id that the app sends along
// with the card or order.
package mx.openpay.android;

import android.app.Activity;

public class DeviceCollectorDefaultImpl {

    DeviceCollectorDefaultImpl() {
    }

    /** A new device session id (32 letters and digits) for each call. */
    public String setup(Activity activity) {
        return Openpay.randomId(32);
    }
}
