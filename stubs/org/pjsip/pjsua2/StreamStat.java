// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

public class StreamStat {
    private final RtcpStat rtcp;

    StreamStat(RtcpStat rtcp) {
        this.rtcp = rtcp;
    }

    public RtcpStat getRtcp() {
        return rtcp;
    }
}
