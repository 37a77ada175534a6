/*
 * Starts a payment for a scene through POST /pay/weixin/{scene}. The scene picks a PayPlatform
 * constant, Pay.callPay does the work with the request data, and the result or the error is
 * wrapped in a DataResponse. Errors thrown by callPay become FAILED responses rather than HTTP
 * errors.
 */
package kr.soltadex.pay.weixin.controller;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.pay.weixin.service.Pay;
import kr.soltadex.pay.weixin.service.PayPlatform;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/pay/weixin")
public class PayController {

    private static final Logger log = LogManager.getLogger(PayController.class);

    @Autowired
    Pay pay;


    @RequestMapping(value = "/{scene}", method = RequestMethod.POST)
    public DataResponse pay(@PathVariable("scene") String scene, @RequestBody DataRequest dataRequest) {
        DataResponse response_result = new DataResponse();
        // The constant name is "weixin_" plus the path value, so scene "app" selects weixin_app.
        // An unknown scene makes valueOf throw here, outside the try block, so that case is not
        // turned into a FAILED response.
        PayPlatform pp = PayPlatform.valueOf("weixin_" + scene);
        JSONObject result_data = null;
        try {
            result_data = pay.callPay(pp, dataRequest.getData());

            response_result.setStatus(Status.SUCCESS)
                    .setCode("0")
                    .setData(result_data);
        } catch (CommonException e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response_result.setStatus(Status.FAILED)
                    .setCode(e.getCode())
                    .setMsg(e.getMessage());
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response_result.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setMsg("支付失败");
        }
        return response_result;
    }


}
