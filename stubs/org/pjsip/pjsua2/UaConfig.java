// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

public class UaConfig {
    private long maxCalls = 4;

    public void setMaxCalls(long maxCalls) {
        this.maxCalls = maxCalls;
    }
}
