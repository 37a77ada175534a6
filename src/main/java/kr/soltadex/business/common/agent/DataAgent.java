/*
 * Spring bean calling the data service at the platform.data address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataAgent extends BaseAgent {

    public DataAgent(@Value("${platform.data}") String service_url) {
        super(service_url);
    }
}
