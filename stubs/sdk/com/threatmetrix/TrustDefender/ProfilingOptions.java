// Stand-in for the ThreatMetrix TrustDefender SDK (proprietary, not served here): the
// options of one profile request.
package com.threatmetrix.TrustDefender;

import java.util.List;

public class ProfilingOptions {
    List<String> customAttributes;
    EndNotifier endNotifier;

    public ProfilingOptions setCustomAttributes(List<String> customAttributes) {
        this.customAttributes = customAttributes;
        return this;
    }

    public ProfilingOptions setEndNotifier(EndNotifier endNotifier) {
        this.endNotifier = endNotifier;
        return this;
    }
}
