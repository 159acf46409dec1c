/*
 * Stand-in for the sensor unit (a device in the car), not part of the app.
 *
 * Listens on TCP port 50000 and sends every connection the frames built from a text file, over
 * and over every 500 ms. Each line "type v1 v2 ..." becomes
 *   255 255 length type v1 v2 ... checksum
 * where the checksum byte plus the sum of the data, 255, 255, length and type, each carry above
 * 8 bits folded back into the low byte, equals 255. Blank lines and lines starting with # are
 * skipped. The file is read again for every round, so edits show up while it runs.
 *
 * Run without a build: java stubs/SensorUnit.java stubs/frames.txt [port]
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SensorUnit {

    static byte[] frame(String line) {
        String[] parts = line.trim().split("\\s+");
        int length = parts.length - 1;
        byte[] out = new byte[length + 5];
        out[0] = (byte) 255;
        out[1] = (byte) 255;
        out[2] = (byte) length;
        int sum = 0;
        for (int i = 0; i < parts.length; i++) {
            int value = Integer.parseInt(parts[i]);
            out[3 + i] = (byte) value;
            sum = fold(sum + value);
        }
        sum = fold(fold(fold(sum + 255) + 255) + length);
        out[length + 4] = (byte) (255 - sum);
        return out;
    }

    static int fold(int sum) {
        return (sum & 0xFF) + (sum >> 8);
    }

    static byte[] frames(Path file) throws IOException {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            all.write(frame(line));
        }
        return all.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/frames.txt");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 50000;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("sensor unit stand-in on port " + port + ", frames from " + file);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> {
                    try (Socket s = client; OutputStream out = s.getOutputStream()) {
                        while (true) {
                            out.write(frames(file));
                            out.flush();
                            Thread.sleep(500);
                        }
                    } catch (IOException | InterruptedException e) {
                        System.out.println("link closed: " + e.getMessage());
                    }
                }).start();
            }
        }
    }
}
