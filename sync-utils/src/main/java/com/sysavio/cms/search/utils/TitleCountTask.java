/*
 * Counts titles with the named query Title.CountAllIDs, bound to a modification date and a lowest
 * ID, inside a transaction on the current Hibernate session. main uses the count to work out how
 * many batches to run.
 */
package com.sysavio.cms.search.utils;

import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;

import java.util.Date;
import java.util.concurrent.Callable;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class TitleCountTask implements Callable<Integer> {

    private Integer lowestId = 0;
    private Date modifiedSince = new Date(0);

    public TitleCountTask(Integer lowestId, Date modifiedSince) {
        this.lowestId = lowestId;
        this.modifiedSince = modifiedSince;
    }

    @Override
    public Integer call() throws Exception {
        final Session hibernateSession = obtainHibernateSession();
        final Transaction trans = hibernateSession.beginTransaction();
        try {
            final Query query = hibernateSession.getNamedQuery("Title.CountAllIDs")
                    .setDate("modifiedSince", modifiedSince)
                    .setInteger("lowestId", lowestId);
            // The query must return an Integer for this cast. The transaction is committed in
            // finally even when the query throws.
            return (Integer) query.uniqueResult();
        } finally {
            trans.commit();
        }
    }

    public Session obtainHibernateSession() {
        return HibernateContext.getContext().getCurrentSession();
    }

}
