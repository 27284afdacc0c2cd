// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

import java.io.DataInputStream;
import java.io.FileInputStream;

/** Plays a WAV file into the media it transmits to. */
public class AudioMediaPlayer extends AudioMedia {
    private String fileName;

    public void createPlayer(String fileName, long options) throws Exception {
        byte[] header = new byte[12];
        DataInputStream in = new DataInputStream(new FileInputStream(fileName));
        try {
            in.readFully(header);
        } finally {
            in.close();
        }
        String riff = new String(header, 0, 4, "US-ASCII");
        String wave = new String(header, 8, 4, "US-ASCII");
        if (!riff.equals("RIFF") || !wave.equals("WAVE")) {
            throw new Exception("not a WAV file: " + fileName);
        }
        this.fileName = fileName;
        portId = Media.allocatePort();
    }

    public String getFileName() {
        return fileName;
    }

    public void onEof() {
    }

    public void delete() {
        portId = -1;
    }
}
