/*
 * Converts WeChat Pay's flat XML to and from a fastjson object. Parsing keeps the root's direct
 * child elements with their text. Writing wraps each entry in a tag of its key under the given
 * root.
 */
package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * WeChat Pay's flat XML: one root whose children each hold a text.
 */
public final class XML {

    private XML() {
    }

    /**
     * The root's child elements, by name, with their texts.
     */
    public static JSONObject toJSONObject(String xml) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            // Any parser or I/O failure becomes an IllegalArgumentException that keeps the
            // original cause.
            throw new IllegalArgumentException("not xml: " + e.getLocalizedMessage(), e);
        }
        // The true flag makes the object ordered, so its keys keep the order in which they appear
        // in the document.
        JSONObject json = new JSONObject(true);
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // getTextContent joins all nested text, and where a name repeats, only its last
                // value is kept.
                json.put(node.getNodeName(), node.getTextContent());
            }
        }
        return json;
    }

    public static String toString(JSONObject json, String root) {
        StringBuilder xml = new StringBuilder("<").append(root).append('>');
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String value = String.valueOf(entry.getValue())
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append('<').append(entry.getKey()).append('>').append(value)
                    .append("</").append(entry.getKey()).append('>');
        }
        return xml.append("</").append(root).append('>').toString();
    }
}
