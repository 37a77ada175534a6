package kr.soltadex.pay.weixin.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * Weixin order operations: unified order, payment callback, refund and refund callback, each over
 * the shared request and response models.
 */
public interface IWeixinOrderService {

    /**
     * 统一下单接口
     *
     * @param data_request
     * @return
     */
    DataResponse unifiedOrder(DataRequest data_request);

    /**
     * 微信支付回调
     *
     * @param data_request
     * @return
     */
    DataResponse payCallback(DataRequest data_request);

    /**
     * 微信退单接口
     *
     * @param data_request
     * @return
     */
    DataResponse refund(DataRequest data_request);

    /**
     * 退单回调
     *
     * @param data_request
     * @return
     */
    DataResponse refundCallback(DataRequest data_request);
}
