/*
 * Stand-in for the SDK's report server (https://report.example), which can't be had here.
 * It answers the SDK's two calls over HTTPS on 127.0.0.1 from what it receives:
 *   .../certificationService/checkCertification {"appid": K}: errcode 0 for a key it was started with, 1 otherwise;
 *   .../biDataAcquisitionService/insertData {"appid": K, "dataList": [...]}: for a known K it keeps and prints
 *   each record and answers errcode 0; for another K errcode 1.
 * On PORT it takes the CONNECT that the JVM's https.proxyHost and https.proxyPort settings send and joins
 * the client to its HTTPS server. Its key and certificate for report.example are made by the JDK's keytool
 * in KEYSTORE on first start; trust() has a client JVM trust them.
 * Start: mvn -q compile exec:java -Dexec.args="PORT KEY..." (see README).
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {

    public static final String KEYSTORE = "target/report-server.p12";
    private static final String PASSWORD = "report-server";

    private final Collection<String> keys;
    private final HttpsServer server;
    private final ServerSocket proxy;
    // the records kept for known keys, in the order they came
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    // the requests answered, of both kinds
    public final AtomicInteger requests = new AtomicInteger();

    public ReportServer(int port, Collection<String> keys) throws IOException {
        this.keys = keys;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/uc/sstbi/certificationService/checkCertification", this::check);
        server.createContext("/api/uc/sstbi/biDataAcquisitionService/insertData", this::insert);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            }
        });
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    // has this JVM's HTTPS clients trust the stand-in's certificate; call it before their first request
    public static void trust() {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    private static SSLContext sslContext() throws IOException {
        try {
            if (!new File(KEYSTORE).exists()) {
                new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", KEYSTORE, "-storepass", PASSWORD, "-alias", "report.example", "-keyalg", "RSA",
                        "-validity", "3650", "-dname", "CN=report.example", "-ext", "SAN=dns:report.example")
                        .inheritIO().start().waitFor();
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, PASSWORD.toCharArray());
            // the JVM's first TLS provider, as its clients use (under Robolectric, its Conscrypt)
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    // reads the proxy request's head; on a CONNECT, answers 200 and copies bytes both ways to the HTTPS server
    private void tunnel(Socket client) throws IOException {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = client.getInputStream().read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> copy(upstream, client));
            copy(client, upstream);
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void copy(Socket from, Socket to) throws IOException {
        from.getInputStream().transferTo(to.getOutputStream());
        to.shutdownOutput();
    }

    private interface Job {
        void run() throws IOException;
    }

    private static Thread daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // a closed socket ends its thread
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void check(HttpExchange exchange) throws IOException {
        String appid = read(exchange).optString("appid");
        boolean known = keys.contains(appid);
        answer(exchange, known ? 0 : 1, appid, known ? "ok" : "unknown appid");
    }

    private void insert(HttpExchange exchange) throws IOException {
        JSONObject body = read(exchange);
        String appid = body.optString("appid");
        if (!keys.contains(appid)) {
            answer(exchange, 1, "0", "unknown appid");
            return;
        }
        JSONArray dataList = body.optJSONArray("dataList");
        int count = dataList == null ? 0 : dataList.length();
        for (int i = 0; i < count; i++) {
            JSONObject record = dataList.optJSONObject(i);
            records.add(record);
            System.out.println("[report server] record for " + appid + ": " + record);
        }
        answer(exchange, 0, String.valueOf(count), "ok");
    }

    private JSONObject read(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange, int errcode, String data, String errmsg) throws IOException {
        System.out.println("[report server] " + exchange.getRequestURI().getPath() + ": errcode " + errcode + ", " + errmsg);
        byte[] json = ("{\"errcode\":" + errcode + ",\"data\":" + JSONObject.quote(data)
                + ",\"errmsg\":" + JSONObject.quote(errmsg) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    public static void main(String[] args) throws IOException {
        List<String> keys = Arrays.asList(args).subList(1, args.length);
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), keys);
        System.out.println("[report server] https.proxyHost 127.0.0.1, https.proxyPort " + server.port() + ", keys " + keys);
    }
}
