/*
 * MongoDB document in log_exception_catch, built through Lombok's builder; its field names mix
 * camelCase and snake_case, and time is held as text.
 */
package kr.soltadex.pay.weixin.entity;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An exception that a method marked with ExceptionCatchAnnotation threw.
 */
@Document(collection = "log_exception_catch")
@Data
@Builder
public class ExceptionCatch {
    private String declaringTypeName;
    private String methodName;
    private String error_msg;
    private String eName;
    private String stackInfo;
    private String time;
}
