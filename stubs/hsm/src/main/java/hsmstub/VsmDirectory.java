package hsmstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the cloud VSM manager that the SDK's CloudVsmManagement asks for HSMs
 * ([Device] vsm=1): an HTTP server on 127.0.0.1 that answers
 * {@code POST /gslb/v1/server/getList} with the servers it is told of.
 *
 * <pre>
 * request:  {"node": N, "conn": 10, "iplist": ["ip", ...]}   (iplist: the IPs the SDK already uses)
 * response: {"status": 0, "message": "success", "result": {"server_list": [{"ip": .., "port": ..}, ...]}}
 * </pre>
 * At most N servers are listed, those of iplist left out (the SDK asks again without iplist when
 * none is left).
 */
final class VsmDirectory implements AutoCloseable {
    static final String PATH = "/gslb/v1/server/getList";

    private final HttpServer server;
    private final List<String> servers;

    private VsmDirectory(HttpServer server, List<String> servers) {
        this.server = server;
        this.servers = servers;
    }

    /** Serves the list ("ip:port" each) on 127.0.0.1:port (0: a free port). */
    static VsmDirectory start(int port, List<String> servers) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VsmDirectory vsm = new VsmDirectory(http, servers);
        http.createContext(PATH, vsm::answer);
        http.start();
        return vsm;
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONObject response = new JSONObject();
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject query = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Set<String> used = new HashSet<>();
            JSONArray ipList = query.optJSONArray("iplist");
            for (int i = 0; ipList != null && i < ipList.length(); i++) {
                used.add(ipList.getString(i));
            }
            int node = query.optInt("node", 1);
            JSONArray list = new JSONArray();
            for (String entry : servers) {
                int colon = entry.lastIndexOf(':');
                String ip = entry.substring(0, colon);
                if (list.length() < node && !used.contains(ip)) {
                    list.put(new JSONObject().put("ip", ip).put("port", Integer.parseInt(entry.substring(colon + 1))));
                }
            }
            response.put("status", 0).put("message", "success")
                    .put("result", new JSONObject().put("server_list", list));
        } catch (RuntimeException e) {
            response.put("status", 1).put("message", "bad query: " + e.getMessage());
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
