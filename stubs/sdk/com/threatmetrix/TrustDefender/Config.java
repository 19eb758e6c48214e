// Stand-in for the ThreatMetrix TrustDefender SDK (proprietary, not served here): the
// settings given to TrustDefender.init.
package com.threatmetrix.TrustDefender;

import android.content.Context;

public class Config {
    String orgId;
    Context context;
    int timeoutSeconds;

    public Config setOrgId(String orgId) {
        this.orgId = orgId;
        return this;
    }

    public Config setContext(Context context) {
        this.context = context;
        return this;
    }

    public Config setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }
}
