package kr.soltadex.pay.weixin.service;

/**
 * 支付平台定义
 */
public enum PayPlatform {
    /**
     * All three values share platform_code "weixin", so they resolve to the same
     * "weixinPayTemplate" bean; code tells the scenes apart.
     */
    weixin_retailOrder("weixin", "retailOrder", "零售订单"),
    weixin_teamLicenseBuy("weixin", "teamLicenseBuy", "团队证书购买"),
    weixin_teamLicenseRenew("weixin", "teamLicenseRenew", "团队续费或升级"),
    ;

    /**
     * Prefix for template bean names in BasePay.
     */
    String platform_code;
    private String code;
    private String name;

    PayPlatform(String platform_code, String code, String name) {
        this.platform_code = platform_code;
        this.code = code;
        this.name = name;
    }

    public String getPlatform_code() {
        return platform_code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
