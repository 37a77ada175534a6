/*
 * Holds HTML-formatted sample request bodies for the unified-order and refund API notes; <br>
 * breaks lines when the notes are rendered. The refund sample adds refund_fee and out_refund_no
 * next to order_id.
 */
package kr.soltadex.pay.weixin.swagger;

public final class SwaggerNotes {

	public static final String UNIFIEDORDER = "测试参数<br>{<br>\"id\": \"string\""
			+ ",<br>\"method\": \"string\",<br>\"sign\": \"string\""
			+ ",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\""
			+ ",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"order_id\": \"订单主键\"<br>}<br>}";

	public static final String refund = "测试参数<br>{<br>\"id\": \"string\""
			+ ",<br>\"method\": \"string\",<br>\"sign\": \"string\""
			+ ",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\""
			+ ",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"order_id\": \"订单主键\""
			+ ",<br>\"refund_fee\": \"退款金额\""
			+ ",<br>\"out_refund_no\": \"退款单号\"<br>}<br>}";

}
