// Stand-in for the ThreatMetrix TrustDefender SDK (proprietary, not served here): the
// status codes DeviceFinger checks.
package com.threatmetrix.TrustDefender;

public enum THMStatusCode {
    THM_OK("Okay"),
    THM_Already_Initialised("Already initialised"),
    THM_NotYet("Not yet initialised or profiled");

    private final String desc;

    THMStatusCode(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
