/*
 * Runs a local HTTPS server that answers two WeChat Pay merchant calls in XML, and uses the JDK's
 * keytool to create its key stores on first start. start builds a TLS context that trusts only the
 * generated merchant certificate, and each request then goes through answer. answer checks the
 * certificate, the mch_id and the sign before order or refund fills in the reply. ORDERS and PAID
 * are static, so every server started in one JVM shares them, and tests seed and read them
 * directly.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.util.DigestUtils;
import org.springframework.util.StreamUtils;
import org.w3c.dom.Node;

/**
 * Stand-in for WeChat Pay's merchant API, a billing service that is not rebuilt here. Over HTTPS
 * it takes the unified order (POST /pay/unifiedorder) and the refund (POST /secapi/pay/refund,
 * only with the merchant's client certificate), checks each request's MD5 sign with the merchant
 * key it is given, and answers in WeChat's XML signed with that key. It never sends a payment
 * notice and never marks an order paid: an order it took stays unpaid, and its refund is refused
 * as WeChat refuses it. Only test code puts an order into PAID.
 * <p>
 * keytool makes its keys in the keys folder where they are missing: server.p12 (its own, for
 * 127.0.0.1 and localhost), truststore.p12 (that certificate, for the service's
 * javax.net.ssl.trustStore; password changeit) and MCH_ID.p12, the merchant's client certificate
 * with the mch_id as its password.
 */
public final class WeixinPayStandIn {

    public static final String MCH_ID = "1230000109";

    public static final String KEY = "weixinpaystandinmerchantkey32chr";

    /**
     * The orders it took, by out_trade_no: their fields, notify_url among them, where WeChat Pay
     * would send the notice.
     */
    public static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();

    /**
     * The orders paid: out_trade_no to transaction_id. Nothing here writes it; only tests do.
     */
    public static final Map<String, String> PAID = new ConcurrentHashMap<>();

    private final String mch_id;

    private final String key;

    private WeixinPayStandIn(String mch_id, String key) {
        this.mch_id = mch_id;
        this.key = key;
    }

    public static HttpsServer start(int port, String mch_id, String key, File keys) throws Exception {
        makeKeys(keys, mch_id);
        char[] password = "changeit".toCharArray();
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_managers.init(load(new File(keys, "server.p12"), password), password);
        KeyStore merchant = load(new File(keys, mch_id + ".p12"), mch_id.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("merchant", merchant.getCertificate("merchant"));
        TrustManagerFactory trust_managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust_managers.init(trusted);
        SSLContext ssl_context = SSLContext.getInstance("TLS");
        ssl_context.init(key_managers.getKeyManagers(), trust_managers.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl_context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl_parameters = getSSLContext().getDefaultSSLParameters();
                ssl_parameters.setWantClientAuth(true);
                params.setSSLParameters(ssl_parameters);
            }
        });
        WeixinPayStandIn api = new WeixinPayStandIn(mch_id, key);
        server.createContext("/pay/unifiedorder", exchange -> api.answer(exchange, false));
        server.createContext("/secapi/pay/refund", exchange -> api.answer(exchange, true));
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, boolean refund) {
        Map<String, String> answer = new TreeMap<>();
        try {
            Map<String, String> request = parse(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            System.out.println("[weixin] " + exchange.getRequestURI() + " " + request);
            if (refund && !hasCertificate((HttpsExchange) exchange)) {
                answer.put("return_msg", "请使用商户证书");
            } else if (!mch_id.equals(request.get("mch_id")) || !sign(request).equals(request.get("sign"))) {
                answer.put("return_msg", "签名错误");
            } else {
                answer.put("appid", request.get("appid"));
                answer.put("mch_id", mch_id);
                answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
                if (refund) {
                    refund(request, answer);
                } else {
                    order(request, answer);
                }
            }
            answer.put("return_code", answer.containsKey("return_msg") ? "FAIL" : "SUCCESS");
            answer.put("sign", sign(answer));
            StringBuilder xml = new StringBuilder("<xml>");
            answer.forEach((name, value) -> xml.append('<').append(name).append("><![CDATA[").append(value)
                    .append("]]></").append(name).append('>'));
            byte[] body = xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void order(Map<String, String> request, Map<String, String> answer) {
        ORDERS.put(request.get("out_trade_no"), request);
        answer.put("trade_type", request.get("trade_type"));
        answer.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
        answer.put("result_code", "SUCCESS");
    }

    private void refund(Map<String, String> request, Map<String, String> answer) {
        String out_trade_no = request.get("out_trade_no");
        for (Map.Entry<String, String> paid : PAID.entrySet()) {
            if (paid.getValue().equals(request.get("transaction_id"))) {
                out_trade_no = paid.getKey();
            }
        }
        Map<String, String> order = ORDERS.get(out_trade_no);
        String fail = null;
        if (order == null || !PAID.containsKey(out_trade_no)) {
            fail = "订单未支付";
        } else if (Integer.parseInt(request.get("refund_fee")) > Integer.parseInt(order.get("total_fee"))) {
            fail = "退款金额大于支付金额";
        }
        answer.put("result_code", fail == null ? "SUCCESS" : "FAIL");
        if (fail != null) {
            answer.put("err_code_des", fail);
            return;
        }
        answer.put("transaction_id", PAID.get(out_trade_no));
        answer.put("out_trade_no", out_trade_no);
        answer.put("out_refund_no", request.get("out_refund_no"));
        answer.put("refund_id", "50" + System.currentTimeMillis());
        answer.put("refund_fee", request.get("refund_fee"));
        answer.put("total_fee", order.get("total_fee"));
    }

    private static boolean hasCertificate(HttpsExchange exchange) {
        try {
            return exchange.getSSLSession().getPeerCertificates().length > 0;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    /**
     * WeChat Pay's MD5 sign: the non-empty fields but sign, by name, as k=v&…&key=KEY.
     */
    private String sign(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(fields).forEach((name, value) -> {
            if (!"sign".equals(name) && value != null && !value.isEmpty()) {
                text.append(name).append('=').append(value).append('&');
            }
        });
        byte[] bytes = text.append("key=").append(key).toString().getBytes(StandardCharsets.UTF_8);
        return DigestUtils.md5DigestAsHex(bytes).toUpperCase();
    }

    private static Map<String, String> parse(String xml) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                fields.put(node.getNodeName(), node.getTextContent());
            }
        }
        return fields;
    }

    private static KeyStore load(File file, char[] password) throws Exception {
        KeyStore key_store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            key_store.load(in, password);
        }
        return key_store;
    }

    private static void makeKeys(File keys, String mch_id) throws Exception {
        keys.mkdirs();
        if (!new File(keys, "server.p12").exists()) {
            keytool(keys, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", "changeit");
            keytool(keys, "-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "changeit",
                    "-file", "server.cer");
            keytool(keys, "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer",
                    "-keystore", "truststore.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        }
        if (!new File(keys, mch_id + ".p12").exists()) {
            keytool(keys, "-genkeypair", "-alias", "merchant", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=" + mch_id, "-keystore", mch_id + ".p12", "-storetype", "PKCS12", "-storepass", mch_id);
        }
    }

    private static void keytool(File folder, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(folder).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool " + args[0] + " failed");
        }
    }
}
