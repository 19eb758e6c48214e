// Stand-in for the ThreatMetrix TrustDefender SDK (proprietary, not served here): device
// profiling. Nothing is sent anywhere; a profile request gets a new session id at once and
// finishes with THM_OK, told to its EndNotifier on the main thread.
package com.threatmetrix.TrustDefender;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;

public class TrustDefender {
    private static final String TAG = "TrustDefender";
    private static TrustDefender instance;

    private final SecureRandom random = new SecureRandom();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Config config;
    private ProfilingResult result;

    private TrustDefender() {
    }

    public static synchronized TrustDefender getInstance() {
        if (instance == null) {
            instance = new TrustDefender();
        }
        return instance;
    }

    /** THM_OK the first time, THM_Already_Initialised after that. */
    public synchronized THMStatusCode init(Config config) {
        if (this.config != null) {
            return THMStatusCode.THM_Already_Initialised;
        }
        this.config = config;
        return THMStatusCode.THM_OK;
    }

    /**
     * THM_NotYet before init. Otherwise a new session id is made (getResult() gives it at once,
     * with status THM_NotYet), and the request finishes with THM_OK on the main thread, where
     * the options' EndNotifier is told.
     */
    public synchronized THMStatusCode doProfileRequest(ProfilingOptions options) {
        if (config == null) {
            return THMStatusCode.THM_NotYet;
        }
        final ProfilingResult profile = new ProfilingResult(newSessionId());
        final EndNotifier notifier = options == null ? null : options.endNotifier;
        result = profile;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                profile.finish(THMStatusCode.THM_OK);
                if (notifier != null) {
                    notifier.complete(profile);
                }
            }
        });
        return THMStatusCode.THM_OK;
    }

    /** The latest profile request's result, or null before the first. */
    public synchronized ProfilingResult getResult() {
        return result;
    }

    /** Looks at the installed packages (only counted and logged here). */
    public synchronized THMStatusCode doPackageScan(int timeoutSeconds) {
        if (config == null || config.context == null) {
            return THMStatusCode.THM_NotYet;
        }
        PackageManager pm = config.context.getPackageManager();
        Log.i(TAG, "Package scan: " + pm.getInstalledPackages(0).size() + " packages");
        return THMStatusCode.THM_OK;
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
