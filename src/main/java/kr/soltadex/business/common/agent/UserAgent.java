/*
 * Spring bean calling the user service at the platform.user address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserAgent extends BaseAgent {

    public UserAgent(@Value("${platform.user}") String service_url) {
        super(service_url);
    }
}
