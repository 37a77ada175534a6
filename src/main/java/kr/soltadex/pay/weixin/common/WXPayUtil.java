package kr.soltadex.pay.weixin.common;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXB;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.pay.weixin.entity.RefundNotifyReqInfo;

import org.springframework.util.DigestUtils;

public final class WXPayUtil {

    private WXPayUtil() {
    }

    /**
     * WeChat Pay encrypts a refund notice's req_info with AES-256-ECB (PKCS#7 padding) under the
     * lower-case hex MD5 of the merchant key, and sends it in Base64; the plain text is
     * <root>…</root>.
     */
    public static RefundNotifyReqInfo decryptRefundNotifyReqInfo(String req_info, String key) {
        try {
            byte[] aes_key = DigestUtils.md5DigestAsHex(key.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes_key, "AES"));
            String xml = new String(cipher.doFinal(Base64.getDecoder().decode(req_info)), StandardCharsets.UTF_8);
            return JAXB.unmarshal(new StringReader(xml), RefundNotifyReqInfo.class);
        } catch (Exception e) {
            throw new CommonException("req_info decrypt error:" + e.getLocalizedMessage());
        }
    }
}
