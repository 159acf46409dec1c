package com.pridalia.parkdroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;

/** Sensor-unit frames for the tests, built as shared/JOBS.md describes them. */
final class Frames {

    private Frames() {
    }

    /** 255 255 length type values checksum. */
    static byte[] frame(int type, int... values) {
        byte[] out = new byte[values.length + 5];
        out[0] = (byte) 255;
        out[1] = (byte) 255;
        out[2] = (byte) values.length;
        out[3] = (byte) type;
        int sum = fold(fold(fold(255 + 255) + values.length) + type);
        for (int i = 0; i < values.length; i++) {
            out[4 + i] = (byte) values[i];
            sum = fold(sum + values[i]);
        }
        out[values.length + 4] = (byte) (255 - sum);
        return out;
    }

    private static int fold(int sum) {
        return (sum & 0xFF) + (sum >> 8);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) all.write(part, 0, part.length);
        return all.toByteArray();
    }

    /** Hands bytes to the service as its network thread does, and runs the main looper. */
    static void receive(BackgroundWifiService service, byte[]... reads) {
        for (byte[] read : reads) service.deviceHandler.obtainMessage(2, 0, 0, read).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
