// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

public class MediaConfig {
    private boolean noVad;
    private long channelCount = 1;
    private long clockRate = 16000;
    private int sndAutoCloseTime = 1;
    private long ecTailLen = 200;
    private long ecOptions;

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
