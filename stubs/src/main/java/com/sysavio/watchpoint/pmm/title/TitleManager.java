package com.sysavio.watchpoint.pmm.title;

import com.sysavio.workflow.core.service.Service;

/**
 * Stand-in for the content platform's title manager: a plain service that does nothing here.
 */
public class TitleManager implements ITitleManager, Service {
    @Override
    public String getServiceName() {
        return "TitleManager";
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
