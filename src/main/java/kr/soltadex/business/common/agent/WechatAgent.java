/*
 * Spring bean calling the WeChat service at the platform.wechat address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WechatAgent extends BaseAgent {

    public WechatAgent(@Value("${platform.wechat}") String service_url) {
        super(service_url);
    }
}
