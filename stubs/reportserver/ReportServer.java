/*
 * Stand-in for the SDK's report server (http://report.example), which can't be had here.
 * It answers the SDK's two calls on 127.0.0.1 from what it receives:
 *   .../certificationService/checkCertification {"appid": K}: errcode 0 for a key it was started with, 1 otherwise;
 *   .../biDataAcquisitionService/insertData {"appid": K, "dataList": [...]}: for a known K it keeps and prints
 *   each record and answers errcode 0; for another K errcode 1.
 * Start: mvn -q compile exec:java -Dexec.args="PORT KEY..." (see README).
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {

    private final Collection<String> keys;
    private final HttpServer server;
    // the records kept for known keys, in the order they came
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    // the requests answered, of both kinds
    public final AtomicInteger requests = new AtomicInteger();

    public ReportServer(int port, Collection<String> keys) throws IOException {
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/uc/sstbi/certificationService/checkCertification", this::check);
        server.createContext("/api/uc/sstbi/biDataAcquisitionService/insertData", this::insert);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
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
        System.out.println("[report server] listening on 127.0.0.1:" + server.port() + ", keys " + keys);
    }
}
