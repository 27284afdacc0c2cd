// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

public class MediaConfig {
    /** Packet loss of the stand-in's network, in percent; a test sets it to a bad network. */
    private static long networkRxDropPct;
    private static long networkTxDropPct;

    private boolean noVad;
    private long channelCount = 1;
    private long clockRate = 16000;
    private int sndAutoCloseTime = 1;
    private long ecTailLen = 200;
    private long ecOptions;

    public static void setNetworkLoss(long rxDropPct, long txDropPct) {
        networkRxDropPct = rxDropPct;
        networkTxDropPct = txDropPct;
    }

    public long getRxDropPct() {
        return networkRxDropPct;
    }

    public long getTxDropPct() {
        return networkTxDropPct;
    }

    public void setNoVad(boolean noVad) {
        this.noVad = noVad;
    }

    public void setChannelCount(long channelCount) {
        this.channelCount = channelCount;
    }

    public void setClockRate(long clockRate) {
        this.clockRate = clockRate;
    }

    public void setSndAutoCloseTime(int sndAutoCloseTime) {
        this.sndAutoCloseTime = sndAutoCloseTime;
    }

    public void setEcTailLen(long ecTailLen) {
        this.ecTailLen = ecTailLen;
    }

    public void setEcOptions(long ecOptions) {
        this.ecOptions = ecOptions;
    }
}
