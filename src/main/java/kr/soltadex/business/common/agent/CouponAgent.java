/*
 * Spring bean calling the coupon service at the platform.coupon address through BaseAgent.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CouponAgent extends BaseAgent {

    public CouponAgent(@Value("${platform.coupon}") String service_url) {
        super(service_url);
    }
}
