package com.sysavio.watchpoint.pmm.title;

import com.sysavio.metadatamanager.ITTVDataModelHandler;
import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.workflow.core.service.Service;

import java.util.List;

/**
 * Stand-in for the content platform's title persistence service: loads titles in the current
 * Hibernate session, which the caller's transaction holds.
 */
public class DefaultTitlePersistenceService implements ITitlePersistenceService, Service {

    public DefaultTitlePersistenceService(ITTVDataModelHandler dataModelHandler) {
    }

    @Override
    public Title get(long titleId) throws TitlePersistenceException {
        Title title = HibernateContext.getContext().getCurrentSession().get(Title.class, titleId);
        if (title == null) {
            throw new TitlePersistenceException("Title " + titleId + " does not exist.");
        }
        return title;
    }

    /**
     * Gives the titles that exist, in id order; unknown ids are left out.
     */
    @Override
    public List<Title> list(List<Long> titleIds) {
        return HibernateContext.getContext().getCurrentSession()
                .createQuery("from Title t where t.id in (:ids) order by t.id", Title.class)
                .setParameterList("ids", titleIds)
                .list();
    }

    @Override
    public String getServiceName() {
        return "TitlePersistenceService";
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
