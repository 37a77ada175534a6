/*
 * Feign client bound to the platform.order address; it declares no calls.
 */
package kr.soltadex.business.common.feignclient;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "order-service", url = "${platform.order}")
public interface OrderService {
}
