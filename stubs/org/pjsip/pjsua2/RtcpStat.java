// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

public class RtcpStat {
    private final RtcpStreamStat rxStat;
    private final RtcpStreamStat txStat;

    RtcpStat(RtcpStreamStat rxStat, RtcpStreamStat txStat) {
        this.rxStat = rxStat;
        this.txStat = txStat;
    }

    public RtcpStreamStat getRxStat() {
        return rxStat;
    }

    public RtcpStreamStat getTxStat() {
        return txStat;
    }
}
