// Stand-in for an MP3 recorder library (microphone + native encoder). There is no microphone:
// start() opens the file at the path, stop() writes the time between them (one frame at least)
// as silent MP3 frames (MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono) and ends the recording.
package com.ibbhub.mp3recorderlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder {
    /** Bytes of one frame at 32 kbit/s and 44.1 kHz: 144 * 32000 / 44100; each frame holds 1152 samples. */
    private static final int FRAME_BYTES = 104;
    private File file;
    private long started;

    public void start(String path) {
        file = new File(path);
        started = System.currentTimeMillis();
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            file.delete();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (file == null) return;
        long frames = Math.max(1, (System.currentTimeMillis() - started) * 44100 / 1152 / 1000);
        byte[] frame = new byte[FRAME_BYTES];
        // Header: sync, MPEG-1, Layer III, no CRC; bitrate index 1, 44.1 kHz; mono. The side
        // information and main data that follow are zero, which decodes as silence.
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x10; frame[3] = (byte) 0xC0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (long i = 0; i < frames; i++) out.write(frame);
        } catch (IOException e) {
            e.printStackTrace();
        }
        file = null;
    }
}
