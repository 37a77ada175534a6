/*
 * Spring bean that calls the activity service at the platform.activity address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ActivityAgent extends BaseAgent {

    public ActivityAgent(@Value("${platform.activity}") String service_url) {
        super(service_url);
    }
}
