// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own media port: it sits in the conference bridge, shifts the pitch of what passes
 * through it and connects bridge slots.
 */
public class TSMediaPort {
    private int confSlot = -1;
    private int pitch;
    private final List<int[]> connections = new ArrayList<int[]>();

    public int init() {
        confSlot = Media.allocatePort();
        return 0;
    }

    public int getConfSlot() {
        return confSlot;
    }

    public void changePitch(int semitones) {
        pitch = semitones;
    }

    public int getPitch() {
        return pitch;
    }

    public void connectToCall2(int source, int sink) {
        connections.add(new int[] { source, sink });
    }

    public void getBuffer(getBufferEventParam e) {
    }

    public void putBuffer(getBufferEventParam e) {
    }

    public void delete() {
        connections.clear();
        confSlot = -1;
    }
}
