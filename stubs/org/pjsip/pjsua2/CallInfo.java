// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, CallMediaInfoVector media) {
        this.state = state;
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
