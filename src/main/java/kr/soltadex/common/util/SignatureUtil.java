package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.util.DigestUtils;

/**
 * WeChat Pay's MD5 signature under one merchant's partner key.
 */
public class SignatureUtil {

    private String partner_key;

    public void setPartnerKey(String partner_key) {
        this.partner_key = partner_key;
    }

    /**
     * Keys in order, "sign" left out (and empty values, with skip_empty), "k=v" joined by "&",
     * then "&key=" and the partner key; the MD5 of that in hex, upper-case with upper_case.
     */
    public String doSignature(Map param, boolean skip_empty, boolean upper_case) {
        StringBuilder text = new StringBuilder();
        Map<Object, Object> sorted = new TreeMap<Object, Object>(param);
        for (Map.Entry<Object, Object> entry : sorted.entrySet()) {
            if ("sign".equals(entry.getKey()) || (skip_empty && StringUtils.isNull(entry.getValue()))) {
                continue;
            }
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("key=").append(partner_key);
        String sign = DigestUtils.md5DigestAsHex(text.toString().getBytes(StandardCharsets.UTF_8));
        return upper_case ? sign.toUpperCase() : sign;
    }

    /**
     * Whether the "sign" in param is the signature of the rest.
     */
    public boolean verifySignature(Map param, boolean skip_empty, boolean upper_case) {
        return doSignature(param, skip_empty, upper_case).equals(param.get("sign"));
    }

    /**
     * The map as JSON; with skip_empty, empty values are left out.
     */
    public JSONObject mapToJson(Map param, boolean skip_empty) {
        JSONObject json = new JSONObject();
        for (Object key : param.keySet()) {
            Object value = param.get(key);
            if (!skip_empty || StringUtils.isNotNull(value)) {
                json.put(String.valueOf(key), value);
            }
        }
        return json;
    }
}
