/*
 * Stand-in for the tracking server (BuildConfig.CUSTOM_HOST : CUSTOM_PORT), which can't be had
 * here. Run: java stubs/TrackingServer.java <port> (0 picks a free one). It listens on 127.0.0.1,
 * reads one message a connection (a line: its kind, then its fields, separated by ';'), checks
 * its form, prints one line a message with its kind and fields (sizes for binary ones) and
 * answers OK, or "ERROR <reason>" for a malformed message.
 * A line "photo" on its standard input marks a photo request pending ("photo request pending" is
 * printed): the next well-formed message is answered "OK PHOTO" instead of OK, which ends it.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackingServer {

    /**
     * The fields of each kind: L a number or empty (a location part), N a number, T URL-encoded
     * text, B Base64 bytes.
     */
    private static final Map<String, String> FORMS = Map.of(
            "SOS", "LLL", "POSITION", "NNN", "STATUS", "T", "QR", "T", "IMAGE", "TB", "PHOTO", "NB",
            "PHOTO_DECLINE", "N");

    private static final AtomicBoolean photoRequested = new AtomicBoolean();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            print("listening on 127.0.0.1:" + server.getLocalPort());
            Thread input = new Thread(TrackingServer::readInput);
            input.setDaemon(true);
            input.start();
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    String answer;
                    try {
                        print(check(in.readLine()));
                        answer = photoRequested.getAndSet(false) ? "OK PHOTO" : "OK";
                    } catch (IllegalArgumentException e) {
                        print("rejected: " + e.getMessage());
                        answer = "ERROR " + e.getMessage();
                    }
                    out.write(answer + "\n");
                    out.flush();
                } catch (IOException e) {
                    print("connection failed: " + e.getMessage());
                }
            }
        }
    }

    private static void readInput() {
        try {
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = console.readLine(); line != null; line = console.readLine()) {
                if (line.trim().equals("photo")) {
                    photoRequested.set(true);
                    print("photo request pending");
                }
            }
        } catch (IOException e) {
            print("standard input failed: " + e.getMessage());
        }
    }

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /**
     * The message as recorded, or IllegalArgumentException when its form is wrong.
     */
    static String check(String line) {
        if (line == null || line.isEmpty()) {
            throw new IllegalArgumentException("empty message");
        }
        String[] fields = line.split(";", -1);
        String form = FORMS.get(fields[0]);
        if (form == null) {
            throw new IllegalArgumentException("unknown kind " + fields[0]);
        }
        if (fields.length - 1 != form.length()) {
            throw new IllegalArgumentException(fields[0] + " takes " + form.length() + " fields");
        }
        StringBuilder record = new StringBuilder(fields[0]);
        for (int i = 0; i < form.length(); i++) {
            String field = fields[i + 1];
            char type = form.charAt(i);
            if (type == 'L' && field.isEmpty()) {
                record.append(" -");
            } else if (type == 'L' || type == 'N') {
                Double.parseDouble(field);
                record.append(' ').append(field);
            } else if (type == 'T') {
                record.append(" \"").append(URLDecoder.decode(field, StandardCharsets.UTF_8)).append('"');
            } else {
                int size = Base64.getDecoder().decode(field).length;
                if (size == 0) {
                    throw new IllegalArgumentException(fields[0] + " has no data");
                }
                record.append(' ').append(size).append(" bytes");
            }
        }
        return record.toString();
    }
}
