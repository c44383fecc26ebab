package com.sysavio.workflow.core.service;

/**
 * Stand-in for the content platform's service contract: a named service that can be started and stopped.
 */
public interface Service {
    String getServiceName();

    void start();

    void stop();
}
