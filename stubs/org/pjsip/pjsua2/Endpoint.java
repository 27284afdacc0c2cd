// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Endpoint {
    private boolean created;
    private boolean initialized;
    private AudDevManager audDevManager;
    private final Map<String, Short> codecPriorities = new LinkedHashMap<String, Short>();

    public Endpoint() {
        codecPriorities.put("PCMA/8000/1", (short) 128);
        codecPriorities.put("PCMU/8000/1", (short) 128);
        codecPriorities.put("speex/8000/1", (short) 128);
    }

    public void libCreate() throws Exception {
        created = true;
    }

    public void libInit(EpConfig cfg) throws Exception {
        if (!created) {
            throw new Exception("libCreate was not called");
        }
        initialized = true;
    }

    /**
     * The stub ignores type and cfg and opens no socket, unlike pjsua2, which binds a transport
     * here.
     */
    public void transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (!initialized) {
            throw new Exception("libInit was not called");
        }
    }

    public void libStart() throws Exception {
        if (!initialized) {
            throw new Exception("libInit was not called");
        }
        audDevManager = new AudDevManager();
    }

    public void libDestroy() throws Exception {
        created = false;
        initialized = false;
        audDevManager = null;
    }

    public void delete() {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public CodecInfoVector codecEnum() throws Exception {
        CodecInfoVector codecs = new CodecInfoVector();
        for (String id : codecPriorities.keySet()) {
            codecs.add(new CodecInfo(id));
        }
        return codecs;
    }

    /**
     * The stub only stores the value, which nothing here reads; in pjsua2 the priority orders
     * codec negotiation.
     */
    public void codecSetPriority(String codecId, short priority) throws Exception {
        if (!codecPriorities.containsKey(codecId)) {
            throw new Exception("codec not found: " + codecId);
        }
        codecPriorities.put(codecId, priority);
    }
}
