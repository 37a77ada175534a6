/*
 * Receives payment notifications posted to /payCallback/weixin/{scene}. The raw body is read in
 * full, decoded, converted from XML to JSON and handed to PayCallBack.dispose with the platform
 * "weixin" and the scene from the path. Whatever string dispose returns is sent back as the
 * response body.
 */
package kr.soltadex.pay.weixin.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.common.util.XML;
import kr.soltadex.pay.weixin.service.PayCallBack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/payCallback/weixin")
public class PayCallBackController {

    private static final Logger log = LogManager.getLogger(PayCallBackController.class);

    @Autowired
    PayCallBack payCallBack;

    @RequestMapping(value = "/{scene}", method = RequestMethod.POST)
    public String payCallback(@PathVariable("scene") String scene, HttpServletRequest request) {

        InputStream inputStream = null;
        String weixin_paycallback_str = null;

        // Falls back to ISO-8859-1 when the request names no charset.
        String charset = request.getCharacterEncoding();
        if (charset == null) {
            charset = "iso8859-1";
        }
        try {
            inputStream = request.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            int len = 0;
            // Copies the body in 2048-byte chunks until read returns -1 at end of stream.
            while ((len = bis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            inputStream.close();
            weixin_paycallback_str = baos.toString(charset);
        } catch (IOException e) {
            log.error("error:" + e.getLocalizedMessage(), e);
            e.printStackTrace();
            // A read failure returns an empty body and skips dispose entirely.
            return "";
        }
        log.info("param:" + weixin_paycallback_str);
        // The parsed XML elements become the keys of the JSON object passed to dispose.
        JSONObject param = XML.toJSONObject(weixin_paycallback_str);

        String result_data = "";
        try {
            result_data = payCallBack.dispose(param, "weixin", scene);
        } catch (Exception e) {
            // Any exception from dispose is only logged, and the empty string set above becomes
            // the reply.
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        return result_data;
    }


}
