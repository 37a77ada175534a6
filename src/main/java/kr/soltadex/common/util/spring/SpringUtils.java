package kr.soltadex.common.util.spring;

import org.springframework.context.ApplicationContext;

/**
 * Beans by name, for code that Spring does not create.
 */
public final class SpringUtils {

    private static ApplicationContext application_context;

    private SpringUtils() {
    }

    public static void setApplicationContext(ApplicationContext context) {
        application_context = context;
    }

    /**
     * The bean of that name, or null where there is none.
     */
    public static Object getBean(String name) {
        if (application_context == null || !application_context.containsBean(name)) {
            return null;
        }
        return application_context.getBean(name);
    }
}
