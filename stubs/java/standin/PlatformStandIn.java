package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.util.StreamUtils;

/**
 * Stand-in for the platform's other services (user and job, ui, activity, coupon, data, order,
 * WING, enterprise WeChat, message), which are not here. Every path answers the platform's
 * envelope with status SUCCESS and code "0", and every call is printed with its path and body and
 * kept in CALLS. /user/info answers the def_user that the Mongo stand-in holds, as {"user": {…}};
 * /vip/memberIntegralPreDeduction a new memberIntegralPreDeduction_id; /order/orderDetailAdd
 * WING's responseInfo.
 */
public final class PlatformStandIn {

    /**
     * Each call: its path, then its body.
     */
    public static final List<String[]> CALLS = new CopyOnWriteArrayList<>();

    private final MongoDatabase database;

    private PlatformStandIn(MongoDatabase database) {
        this.database = database;
    }

    public static HttpServer start(int port, int mongo_port, String database) throws Exception {
        PlatformStandIn platform = new PlatformStandIn(new MongoClient("127.0.0.1", mongo_port).getDatabase(database));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", platform::answer);
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange) {
        try {
            // Feign puts its path variable after a slash of its own: "//order/…", which a URI reads
            // as a host.
            String path = exchange.getRequestURI().getRawSchemeSpecificPart().replaceFirst("^//", "/");
            String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            System.out.println("[platform] " + path + " " + body);
            CALLS.add(new String[]{path, body});
            JSONObject request = JSON.parseObject(body);
            JSONObject data = new JSONObject();
            if ("/user/info".equals(path)) {
                Document user = database.getCollection("def_user")
                        .find(new Document("user_id", request.getJSONObject("data").getString("user_id"))).first();
                if (user != null) {
                    user.put("_id", String.valueOf(user.get("_id")));
                    data.put("user", user);
                }
            } else if ("/vip/memberIntegralPreDeduction".equals(path)) {
                data.put("memberIntegralPreDeduction_id", new ObjectId().toHexString());
            } else if ("/order/orderDetailAdd".equals(path)) {
                data.put("responseInfo", new JSONObject().fluentPut("success", "received"));
            }
            JSONObject answer = new JSONObject().fluentPut("id", request.getString("id")).fluentPut("status", "SUCCESS")
                    .fluentPut("code", "0").fluentPut("msg", "success").fluentPut("data", data);
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }
}
