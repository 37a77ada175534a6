/*
 * Spring bean calling the service at the platform.wing address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WingMixAgent extends BaseAgent {

    public WingMixAgent(@Value("${platform.wing}") String service_url) {
        super(service_url);
    }
}
