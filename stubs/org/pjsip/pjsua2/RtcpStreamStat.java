// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

/** One direction of a stream: packets that arrived, and packets lost on the way. */
public class RtcpStreamStat {
    private final long pkt;
    private final long loss;

    RtcpStreamStat(long packets, long lossPct) {
        loss = packets * lossPct / 100;
        pkt = packets - loss;
    }

    public long getPkt() {
        return pkt;
    }

    public long getLoss() {
        return loss;
    }
}
