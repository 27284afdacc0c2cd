// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

/**
 * An outgoing call to the stand-in's far end, which rings and answers by itself after a short
 * time on the library's own thread, as the real library reports its events.
 */
public class Call {
    private static final long RING_MILLIS = 300;
    /** One RTP packet each way per 20 ms of audio. */
    private static final long PACKET_MILLIS = 20;
    /** Packet loss of the stand-in's network, in percent; a test sets it to a bad network. */
    private static long networkRxLossPct;
    private static long networkTxLossPct;

    private final Account account;
    private final Object lock = new Object();
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private pjsua_call_media_status mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    private AudioMedia audio;
    private String remoteUri = "";
    private long mediaStartMillis;

    public static void setNetworkLoss(long rxLossPct, long txLossPct) {
        networkRxLossPct = rxLossPct;
        networkTxLossPct = txLossPct;
    }

    /**
     * The stub ignores callId, whereas pjsua2 uses it to wrap an existing call such as an incoming
     * one.
     */
    public Call(Account acc, int callId) {
        this.account = acc;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (account == null || !account.isRegistered()) {
            throw new Exception("account is not registered");
        }
        if (!dstUri.matches("sip:[^@\\s]+@[^@\\s]+")) {
            throw new Exception("invalid URI " + dstUri);
        }
        remoteUri = dstUri;
        synchronized (lock) {
            // The stub goes straight to EARLY, skipping the CALLING state that pjsua2 reports
            // first after sending the INVITE; the far end then answers by itself after
            // RING_MILLIS.
            setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        }
        Thread answer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RING_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (lock) {
                    if (state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                        return;
                    }
                    setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
                    audio = new AudioMedia(Media.allocatePort());
                    mediaStartMillis = System.currentTimeMillis();
                    onStreamCreated(new OnStreamCreatedParam());
                    mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
                    onCallMediaState(new OnCallMediaStateParam());
                }
            }
        }, "pjsua worker");
        answer.start();
    }

    public void hangup(CallOpParam prm) throws Exception {
        synchronized (lock) {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                throw new Exception("call is not active");
            }
            if (mediaStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
                onStreamDestroyed(new OnStreamDestroyedParam());
            }
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    private void setState(pjsip_inv_state newState) {
        state = newState;
        onCallState(new OnCallStateParam());
    }

    public CallInfo getInfo() throws Exception {
        CallMediaInfoVector media = new CallMediaInfoVector();
        media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
        return new CallInfo(state, media);
    }

    public Media getMedia(long medIdx) {
        return medIdx == 0 ? audio : null;
    }

    /** Counts the packets that the audio has sent each way so far, and loses the network's share. */
    public StreamStat getStreamStat(long medIdx) throws Exception {
        if (getMedia(medIdx) == null) {
            throw new Exception("no media " + medIdx);
        }
        long packets = (System.currentTimeMillis() - mediaStartMillis) / PACKET_MILLIS;
        return new StreamStat(new RtcpStat(new RtcpStreamStat(packets, networkRxLossPct), new RtcpStreamStat(packets, networkTxLossPct)));
    }

    public void dialDtmf(String digits) throws Exception {
        // The stub only checks the state and the digits and sends nothing, unlike pjsua2, which
        // sends the digits on the call.
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || !digits.matches("[0-9*#A-Da-d]+")) {
            throw new Exception("cannot send DTMF " + digits);
        }
    }

    public String dump(boolean withMedia, String indent) throws Exception {
        String text = "Call [" + getInfo().getStateText() + "] To: " + remoteUri;
        if (withMedia && audio != null) {
            text += "\n" + indent + "#0 audio PCMA @8kHz, sendrecv, peer=" + remoteUri.substring(remoteUri.indexOf('@') + 1);
        }
        return text;
    }

    /**
     * The stub frees nothing here, unlike pjsua2, where delete releases the native call object.
     */
    public void delete() {
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onStreamCreated(OnStreamCreatedParam prm) {
    }

    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
    }
}
