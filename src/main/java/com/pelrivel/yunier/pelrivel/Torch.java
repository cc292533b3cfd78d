package com.pelrivel.yunier.pelrivel;

import android.hardware.Camera;
import android.os.SystemClock;

/**
 * The camera flash used as a torch. The constructor opens the camera and throws when none can be
 * opened.
 */
public class Torch {

    // Length in ms of a Morse dot; a dash and the gap between letters are three of them.
    private static final int UNIT = 200;

    private Camera camera;
    private boolean on;

    public Torch() {
        this.camera = Camera.open();
        // Camera.open() gives null when the device has no back-facing camera, so this fails here
        // rather than on the first call.
        if (this.camera == null) {
            throw new RuntimeException("No camera to open");
        }
    }

    public boolean isOn() {
        return this.on;
    }

    public void on() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        this.camera.startPreview();
        this.on = true;
    }

    public void off() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        this.camera.stopPreview();
        this.on = false;
    }

    private void setFlashMode(String mode) {
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setFlashMode(mode);
        this.camera.setParameters(parameters);
    }

    // Flashes S-O-S (three short, three long, three short) on the caller's thread and ends off.
    public void sos() {
        // Nine marks, three per letter. Marks 3 to 5 are long (600 ms), and marks 2, 5 and 8 close
        // a letter with a 600 ms gap. The whole call blocks for 6 * 200 + 6 * 600 = 4800 ms.
        for (int i = 0; i < 9; i++) {
            on();
            SystemClock.sleep(i / 3 == 1 ? 3 * UNIT : UNIT);
            off();
            SystemClock.sleep(i % 3 == 2 ? 3 * UNIT : UNIT);
        }
    }

    public void release() {
        this.camera.release();
    }
}
