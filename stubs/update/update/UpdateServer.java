package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's update server, which the app asks for the newest version of its
 * product (MainActivity's version check). It answers the POST "product=...&version=1" from its own
 * small table as "product&version&url&changelog"; a product it does not know (or another request)
 * gets 404 "unknown product". HTTPS on 127.0.0.1, with the key store that the runs trust
 * (javax.net.ssl.trustStore, made by the build). The code's URL stays: the runs' hosts file
 * (jdk.net.hosts.file) maps its host name to 127.0.0.1, and the port that an https URL implies,
 * 443, is reached through this JVM's HTTPS proxy (https.proxyHost): a small tunnel that resolves
 * the host asked for through that hosts file and joins it to this server's own port. So no run
 * binds a privileged port, and runs side by side do not meet.
 */
public final class UpdateServer {
    /** The newest version of each product: product -> { version, url, changelog }. */
    public static final Map<String, String[]> table = Collections.synchronizedMap(new HashMap<>());

    private static HttpsServer server;

    private UpdateServer() {
    }

    /** Starts the server and its tunnel once for this JVM, and routes HTTPS through the tunnel. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/last_version_la.php", UpdateServer::lastVersion);
        server.start();
        ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            }
        });
        System.setProperty("https.proxyHost", tunnel.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
    }

    private static void lastVersion(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String product = form.get("product");
        String[] row = "POST".equals(ex.getRequestMethod()) && "1".equals(form.get("version")) ? table.get(product) : null;
        byte[] body = (row != null ? product + "&" + String.join("&", row) : "unknown product").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(row != null ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** One tunnel: "CONNECT host:port", then bytes both ways to the host's address, 443 being this server. */
    private static void connect(Socket client) throws IOException {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    return;
                head.write(b);
            }
            String[] target = head.toString(StandardCharsets.ISO_8859_1).split("[ \r]")[1].split(":");
            if (!"443".equals(target[1])) {
                c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket s = new Socket(InetAddress.getByName(target[0]), server.getAddress().getPort())) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                daemon(() -> {
                    s.getInputStream().transferTo(c.getOutputStream());
                    c.shutdownOutput();
                });
                in.transferTo(s.getOutputStream());
                s.shutdownOutput();
            }
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the connection is over
            }
        }, "update-server");
        t.setDaemon(true);
        t.start();
    }
}
