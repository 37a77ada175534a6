package kr.soltadex.common.exception;

/**
 * The platform's business error: a message for the caller and a code, "-1" unless one is given.
 */
public class CommonException extends RuntimeException {

    private final String code;

    public CommonException(String msg) {
        this("-1", msg);
    }

    public CommonException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
