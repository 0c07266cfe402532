package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Starts the backend stand-in (stubs/server/run.sh) in its own process when it is not running
 * yet, and talks to its admin side: seeding orders, sending messages.
 */
public final class Backend {

    static Process process;

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        process = new ProcessBuilder("bash", "stubs/server/run.sh").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 200 && !listening(); i++) {
            Thread.sleep(100);
        }
        if (!listening()) {
            throw new IllegalStateException("backend stand-in did not start");
        }
    }

    static boolean listening() {
        if (!new File("target/backend/trust.p12").exists()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts the form (name, value, ...) to an admin path such as "/admin/order"; gives the JSON answer. */
    public static String admin(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL((path.contains("/fbase/") ? "https://www.service.example" : "http://127.0.0.1") + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
