/*
 * Answers GET /health/check with a fixed response, status SUCCESS, code "0" and a short message,
 * without touching any other service or store.
 */
package kr.soltadex.pay.weixin.controller;

import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/health")
public class HealthController {

    @GetMapping(value = "/check")
    public DataResponse healthCheck() {
        DataResponse dataResponse = new DataResponse();
        return dataResponse.setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("health check ok!");
    }
}
