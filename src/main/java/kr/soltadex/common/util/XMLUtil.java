package kr.soltadex.common.util;

import java.util.Map;

public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * The root's child elements, by name, with their texts.
     */
    public static Map doXMLParse(String xml) {
        return XML.toJSONObject(xml);
    }
}
