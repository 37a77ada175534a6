/*
 * Records exceptions from methods annotated with ExceptionCatchAnnotation, such as
 * WeixinOrderController.payCallback, as ExceptionCatch documents in MongoDB. The pointcut picks
 * out those methods, and the after-throwing advice builds one document per failure from the join
 * point and the exception. The advice only observes, so the exception still reaches the caller.
 */
package kr.soltadex.pay.weixin.aop;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import kr.soltadex.pay.weixin.entity.ExceptionCatch;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

// 这里把它看做是个普通的类来声明，指明这是面向切面的类
@Component
@Aspect
public class WebExceptionAspect {
    private static final Logger log = LoggerFactory.getLogger(WebExceptionAspect.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    //定义所注解的方法变成切入点
    @Pointcut("@annotation(kr.soltadex.pay.weixin.ExceptionCatchAnnotation)")
    public void commonException(){
    }

    // afterThrowing，表示当拦截的方法抛出异常的时候获取异常信息
    //JoinPoint 表示拦截的对象 Exception 是抛出异常的值或者类型
    @AfterThrowing(pointcut = "commonException()", throwing = "e")
    public void afterThrowing(JoinPoint joinPoint,Exception e) {
        String declaringTypeName = joinPoint.getSignature().getDeclaringTypeName();
        String methodName = joinPoint.getSignature().getName();
        // May be null when the exception carries no message, so the stored error_msg can be empty.
        String error_msg = e.getLocalizedMessage();
        String eName = e.getClass().getName();
        // Stores the whole trace as one string, in list form like "[a.B.c(B.java:10),
        // a.D.e(D.java:5)]".
        String stackInfo = Arrays.asList(e.getStackTrace()).toString();
        // Uses the system default zone, so the stored time is local server time with no zone
        // marker.
        ZonedDateTime zonedDateTime = ZonedDateTime.now();
        //            创建DateTimeFormatter类
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        ExceptionCatch exceptionCatch = ExceptionCatch.builder()
                .declaringTypeName(declaringTypeName)
                .methodName(methodName)
                .error_msg(error_msg)
                .eName(eName)
                .stackInfo(stackInfo)
                .time(formatter.format(zonedDateTime))
                .build();
        // If this insert fails, its exception replaces nothing; it is thrown from the advice
        // itself.
        mongoTemplate.insert(exceptionCatch);
    }
}
