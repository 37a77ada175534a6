/*
 * Exposes order operations under /weixinOrder as four POST endpoints: unified ordering, pay
 * callback, refund callback and refund. Each one passes the request body unchanged to
 * IWeixinOrderService and returns its DataResponse as is. Only the pay callback carries
 * ExceptionCatchAnnotation, so only its exceptions are written to MongoDB by WebExceptionAspect.
 */
package kr.soltadex.pay.weixin.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.pay.weixin.ExceptionCatchAnnotation;
import kr.soltadex.pay.weixin.service.IWeixinOrderService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "微信订单服务", description = "微信订单服务", tags = "weixin_order")
@RestController
@RequestMapping("/weixinOrder")
public class WeixinOrderController {

    private static final Logger log = LogManager.getLogger(WeixinOrderController.class);

    @Autowired
    IWeixinOrderService orderService;

    /**
     * The notes show a sample body for the Swagger page; the service reads the order key from
     * data.order_id.
     */
    @ApiOperation(value = "微信统一下单", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_id\": \"订单主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/unifiedOrder", method = RequestMethod.POST)
    public DataResponse generate(@RequestBody DataRequest dataRequest) {
        return orderService.unifiedOrder(dataRequest);
    }

    /**
     * Has no Swagger notes, so its body shape is set only by the service.
     */
    @RequestMapping(value = "/payCallback", method = RequestMethod.POST)
    @ExceptionCatchAnnotation
    public DataResponse payCallback(@RequestBody DataRequest dataRequest) {
        return orderService.payCallback(dataRequest);
    }

    /**
     * Unlike payCallback, exceptions from the refund callback are not recorded by the aspect.
     */
    @RequestMapping(value = "/refundCallback", method = RequestMethod.POST)
    public DataResponse refundCallback(@RequestBody DataRequest dataRequest) {
        return orderService.refundCallback(dataRequest);
    }

    /**
     * The sample body adds refund_fee and out_refund_no to data.order_id, giving the amount and
     * the refund number to use.
     */
    @ApiOperation(value = "退款", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_id\": \"订单主键\",<br>" +
            "\"refund_fee\": \"退款金额\",<br>" +
            "\"out_refund_no\": \"退款单号\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/refund", method = RequestMethod.POST)
    public DataResponse refund(@RequestBody DataRequest dataRequest) {
        return orderService.refund(dataRequest);
    }

}
