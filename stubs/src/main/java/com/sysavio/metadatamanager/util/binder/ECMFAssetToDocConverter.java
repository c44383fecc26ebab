package com.sysavio.metadatamanager.util.binder;

import org.hibernate.SessionFactory;

/**
 * Stand-in for the content platform's asset to document converter: plain, it keeps nothing.
 */
public class ECMFAssetToDocConverter {
    public static void init(SessionFactory sessionFactory) {
    }
}
