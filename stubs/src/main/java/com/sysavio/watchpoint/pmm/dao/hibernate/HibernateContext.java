package com.sysavio.watchpoint.pmm.dao.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Stand-in for the content platform's Hibernate context: hands out the thread-bound current
 * session of the SessionFactory in the Spring context.
 */
public class HibernateContext {
    private static final HibernateContext CONTEXT = new HibernateContext();

    private SessionFactory sessionFactory;

    public static HibernateContext getContext() {
        return CONTEXT;
    }

    public void initializeContext() {
        sessionFactory = ApplicationContextHelper.getInstance().getSessionFactory();
    }

    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
}
