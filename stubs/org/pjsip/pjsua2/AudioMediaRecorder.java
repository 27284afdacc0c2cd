// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

import java.io.RandomAccessFile;

/**
 * Writes a WAV file (8 kHz, 16-bit mono). The stand-in has no audio to mix, so the file holds
 * silence as long as the recording ran; delete finishes the file.
 */
public class AudioMediaRecorder extends AudioMedia {
    private static final int RATE = 8000;
    private RandomAccessFile file;
    private long startMillis;

    public void createRecorder(String fileName) throws Exception {
        file = new RandomAccessFile(fileName, "rw");
        file.setLength(0);
        writeHeader(0);
        startMillis = System.currentTimeMillis();
        portId = Media.allocatePort();
    }

    public void delete() {
        if (file == null) {
            return;
        }
        try {
            int dataBytes = (int) ((System.currentTimeMillis() - startMillis) * RATE / 1000) * 2;
            file.seek(44);
            file.write(new byte[dataBytes]);
            file.seek(0);
            writeHeader(dataBytes);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        file = null;
        portId = -1;
    }

    private void writeHeader(int dataBytes) throws Exception {
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes(36 + dataBytes));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(RATE));
        file.writeInt(Integer.reverseBytes(RATE * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataBytes));
    }
}
