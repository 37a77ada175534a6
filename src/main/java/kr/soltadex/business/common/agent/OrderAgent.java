/*
 * Spring bean calling the order service at the platform.order address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OrderAgent extends BaseAgent {

    public OrderAgent(@Value("${platform.order}") String service_url) {
        super(service_url);
    }
}
