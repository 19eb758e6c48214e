// Stand-in for the ThreatMetrix TrustDefender SDK (proprietary, not served here): the
// session id of a profile request and its status (THM_NotYet until it has finished).
package com.threatmetrix.TrustDefender;

public class ProfilingResult {
    private final String sessionId;
    private volatile THMStatusCode status = THMStatusCode.THM_NotYet;

    ProfilingResult(String sessionId) {
        this.sessionId = sessionId;
    }

    void finish(THMStatusCode status) {
        this.status = status;
    }

    public String getSessionID() {
        return sessionId;
    }

    public THMStatusCode getStatus() {
        return status;
    }
}
