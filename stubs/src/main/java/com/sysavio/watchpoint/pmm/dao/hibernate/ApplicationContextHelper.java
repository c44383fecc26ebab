package com.sysavio.watchpoint.pmm.dao.hibernate;

import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stand-in for the content platform's holder of the Spring context, built once from the given
 * classpath files.
 */
public class ApplicationContextHelper {
    private static ApplicationContextHelper instance;

    private final ApplicationContext context;

    private ApplicationContextHelper(String[] configFiles) {
        context = new ClassPathXmlApplicationContext(configFiles);
    }

    public static synchronized ApplicationContextHelper getInstance(String[] configFiles) {
        if (instance == null) {
            instance = new ApplicationContextHelper(configFiles);
        }
        return instance;
    }

    public static synchronized ApplicationContextHelper getInstance() {
        return instance;
    }

    public ApplicationContext getContext() {
        return context;
    }

    public SessionFactory getSessionFactory() {
        return context.getBean(SessionFactory.class);
    }
}
