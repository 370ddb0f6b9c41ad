// Stand-in for an MP3 recorder library (microphone + native encoder). There is no microphone:
// start() leaves an empty file at the path, stop() ends the recording.
package com.ibbhub.mp3recorderlib;

import java.io.File;
import java.io.IOException;

public class Mp3Recorder {
    public void start(String path) {
        File file = new File(path);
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
    }
}
