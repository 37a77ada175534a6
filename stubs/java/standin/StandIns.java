package standin;

import java.io.File;

/**
 * Starts the three stand-ins, on the ports of the service's settings (system properties change
 * them): MongoDB on 27017, WeChat Pay on 9443 (HTTPS), the platform's services on 9100.
 */
public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        int mongo_port = Integer.getInteger("standin.mongo.port", 27017);
        MongoStandIn.start(mongo_port);
        WeixinPayStandIn.start(Integer.getInteger("standin.weixin.port", 9443),
                System.getProperty("standin.weixin.mch_id", WeixinPayStandIn.MCH_ID),
                System.getProperty("standin.weixin.key", WeixinPayStandIn.KEY),
                new File(System.getProperty("standin.keys", "stubs/keys")));
        PlatformStandIn.start(Integer.getInteger("standin.platform.port", 9100), mongo_port,
                System.getProperty("standin.mongo.database", "weixin_pay"));
        System.out.println("stand-ins running");
    }
}
