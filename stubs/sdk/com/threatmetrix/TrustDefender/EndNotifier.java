// Stand-in for the ThreatMetrix TrustDefender SDK (proprietary, not served here): told on
// the main thread when a profile request has finished.
package com.threatmetrix.TrustDefender;

public interface EndNotifier {
    void complete(ProfilingResult result);
}
