// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;

    CodecInfo(String codecId) {
        this.codecId = codecId;
    }

    /** The codec id, such as "PCMA/8000/1", which codecSetPriority takes. */
    @Override
    public String toString() {
        return codecId;
    }
}
