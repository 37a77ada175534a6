/*
 * Meta-annotation that, placed on a configuration class, imports SwaggerConfig so that springfox
 * builds Swagger 2 docs.
 */
package kr.soltadex.starter.util.swagger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Swagger docs of the platform's controllers at /v2/api-docs, with the page at /swagger-ui.html.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableSwaggerAutoConfig.SwaggerConfig.class)
public @interface EnableSwaggerAutoConfig {

    @EnableSwagger2
    class SwaggerConfig {
        /**
         * springfox reads this Docket bean to decide which endpoints go into the docs.
         */
        @Bean
        public Docket docket() {
            // Takes handlers in kr.soltadex and its sub-packages on any path; controllers in other
            // packages stay out of the docs.
            return new Docket(DocumentationType.SWAGGER_2).select()
                    .apis(RequestHandlerSelectors.basePackage("kr.soltadex"))
                    .paths(PathSelectors.any())
                    .build();
        }
    }
}
