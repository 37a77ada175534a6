/*
 * Spring bean calling the UI service at the platform.ui address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UiAgent extends BaseAgent {

    public UiAgent(@Value("${platform.ui}") String service_url) {
        super(service_url);
    }
}
