// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

/** A port of the conference bridge. Slot 0 is the sound device. */
public class Media {
    private static int nextPortId = 1;

    static synchronized int allocatePort() {
        return nextPortId++;
    }
}
