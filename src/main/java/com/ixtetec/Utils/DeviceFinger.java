/*
 * Initializes a device-profiling SDK with an org ID read from app resources and then submits a
 * profile request. If the request is accepted, the session ID is stored in the public info field
 * and done is set to true. Completion arrives later through the inner listener, which logs the
 * status and starts a package scan. init calls doProfile only when initialization succeeds or had
 * already happened.
 */
package com.ixtetec.Utils;

import android.content.Context;
import android.util.Log;

import com.caldatra.R;
import com.caldatra.Utils.Session;
import com.threatmetrix.TrustDefender.Config;
import com.threatmetrix.TrustDefender.EndNotifier;
import com.threatmetrix.TrustDefender.ProfilingOptions;
import com.threatmetrix.TrustDefender.ProfilingResult;
import com.threatmetrix.TrustDefender.THMStatusCode;
import com.threatmetrix.TrustDefender.TrustDefender;

import java.util.ArrayList;
import java.util.List;

public class DeviceFinger {
    /**
     * Both fields keep their defaults, false and empty, unless doProfileRequest returns THM_OK.
     */
    public Boolean done = false;
    public String info = "";
    private Session session = new Session();

    public void init(Context context) {
        session.init(context);

        String orgId = context.getString(R.string.OrgId);

        // initialize the library, then profile on success

        Config config = new Config().setOrgId(orgId).setContext(context).setTimeout(30); // define the OrgID, context and set the timeout

        THMStatusCode lastStatus = TrustDefender.getInstance().init(config);
        // An already-initialised status counts as success, so calling init again still runs a new
        // profile.
        if (lastStatus != THMStatusCode.THM_OK && lastStatus != THMStatusCode.THM_Already_Initialised) {
            Log.e("Sample", "Init was not successful " + lastStatus.getDesc() + ". Can't perform profiling.");
        } else {
            Log.e("Sample", "Successfully init-ed " + lastStatus.getDesc());
            doProfile();
        }

    }


    // this listener runs a package scan when profiling is finished
    private class CompletionNotifier implements EndNotifier {
        @Override
        public void complete(ProfilingResult result) {
            Log.i("ApplicationName", "Profile completed with: " + result.getStatus().toString() + " - " + result.getStatus().getDesc());

            result.getStatus();
            // This runs after profiling ends, so the package scan never overlaps the profile.
            TrustDefender.getInstance().doPackageScan(0);
        }

    }

    void doProfile() {
        Log.i("Sample", "Using: " + "4.0-90");
        List<String> customAttributes = null;
        customAttributes = new ArrayList<String>();
        customAttributes.add("attribute 1");


        ProfilingOptions options = new ProfilingOptions()
                .setCustomAttributes(customAttributes)
                .setEndNotifier(new CompletionNotifier());

        THMStatusCode status = TrustDefender.getInstance().doProfileRequest(options);

        // The status covers only submitting the request, and the end notifier reports completion
        // later.
        if (status == THMStatusCode.THM_OK) {
            Log.i("Sample", "My session id is " + TrustDefender.getInstance().getResult().getSessionID());

            done = true;


            info = TrustDefender.getInstance().getResult().getSessionID();

        } else {
            THMStatusCode errorReason = THMStatusCode.THM_NotYet;
        }
    }
}
