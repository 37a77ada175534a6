package kr.soltadex.business;

/**
 * Pages that enterprise WeChat messages link to, under each profile's own path.
 */
public enum EnterPriseWechatDirectUrlEnum {
    /**
     * 发货页
     */
    DELIVERY_CK_URL("/delivery/ck");

    private final String path;

    EnterPriseWechatDirectUrlEnum(String path) {
        this.path = path;
    }

    public String getUrl(String profile) {
        return "/" + profile + path;
    }
}
