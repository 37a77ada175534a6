/*
 * Posts a message to the message service's /sysMessage/sendMessage endpoint on a newly started
 * thread, so the caller returns without waiting for the remote call; null or empty input is
 * rejected before any thread exists.
 */
package kr.soltadex.pay.weixin.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendMessage {
    private static final Logger log = LogManager.getLogger(SendMessage.class);

    @Autowired
    MessageService messageService;

    /**
     * 异步发送消息
     *
     * @param param
     */
    public void sendBackground(JSONObject param) {
        // A null or empty param throws CommonException on the caller's thread, before anything is
        // sent.
        if (param != null && !param.isEmpty()) {
            log.debug("message content:" + param);
            Runnable sendMessage = new Runnable() {
                @Override
                public void run() {
                    DataRequest data_request = new DataRequest();
                    data_request.setData(param);
                    // Runs on the new thread, and its result is discarded; an exception thrown
                    // here is not seen by the catch below, which only covers creating and starting
                    // the thread.
                    messageService.getData("/sysMessage/sendMessage", data_request);
                }
            };
            try {
                Thread t = new Thread(sendMessage);
                t.start();
            } catch (Exception e) {
                // A failure to start the thread is only logged, and the caller gets no error.
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }

        } else {
            log.error("param can not be null");
            throw new CommonException("发送内容不能为空");
        }
    }
}
