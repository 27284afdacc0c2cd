// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {
    protected int portId = -1;
    private float txLevel = 1.0f;
    private float rxLevel = 1.0f;
    private final List<AudioMedia> transmitters = new ArrayList<AudioMedia>();

    AudioMedia() {
    }

    AudioMedia(int portId) {
        this.portId = portId;
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public int getPortId() {
        return portId;
    }

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    public void adjustRxLevel(float level) {
        rxLevel = level;
    }

    public float getTxLevel() {
        return txLevel;
    }

    public float getRxLevel() {
        return rxLevel;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        if (portId < 0 || sink.portId < 0) {
            throw new Exception("port is not created");
        }
        sink.transmitters.add(this);
    }

    /** The media that transmit into this one. */
    public List<AudioMedia> getTransmitters() {
        return transmitters;
    }
}
