/*
 * Loads one page of titles. A named query lists title IDs in order, filtered by modification date
 * and cut to an offset and page size; each ID is then loaded through the title persistence service
 * from the default ServiceRegistry and passed to processTitle. The results come back paired with
 * the page's offset. Subclasses supply processTitle and may override the startTask and stopTask
 * hooks, and Identity returns titles unchanged. The service is looked up in the constructor, so it
 * must be registered before a task is created.
 */
package com.sysavio.cms.search.utils;

import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.ITitlePersistenceService;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves a batch of titles modified since a given date and processes each of them.
 *
 */
public abstract class TitleRetrievalTask<SingleResult> implements CookiedCallable<Integer, List<SingleResult>> {

    private final static Logger logger = LoggerFactory.getLogger(TitleRetrievalTask.class);

    private int numberOfTitlesToRetrieve = 0;
    private int offset = 0;
    private Date modifiedSince = new Date(0);
    private ITitlePersistenceService titlePersistenceService = null;

    public TitleRetrievalTask(int offset, int numberOfTitlesToRetrieve, Date modifiedSince) {
        setNumberOfTitlesToRetrieve(numberOfTitlesToRetrieve);
        setOffset(offset);
        setModifiedSince(modifiedSince);
        setTitlePersistenceService ((ITitlePersistenceService) ServiceRegistry.getDefault().lookup(ITitlePersistenceService.class));
    }

    public int getNumberOfTitlesToRetrieve() {
        return numberOfTitlesToRetrieve;
    }

    public void setNumberOfTitlesToRetrieve(int numberOfTitlesToProcess) {
        this.numberOfTitlesToRetrieve = numberOfTitlesToProcess;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Date getModifiedSince() {
        return modifiedSince;
    }

    public void setModifiedSince(Date modifiedSince) {
        this.modifiedSince = modifiedSince;
    }

    public ITitlePersistenceService getTitlePersistenceService() {
        return titlePersistenceService;
    }

    public void setTitlePersistenceService(ITitlePersistenceService titlePersistenceService) {
        this.titlePersistenceService = titlePersistenceService;
    }


    @Override
    public Pair<Integer, List<SingleResult>> call() throws Exception {
        final Session hibernateSession = obtainHibernateSession();
        final Transaction trans = hibernateSession.beginTransaction();
        // Called after the transaction begins, so an override runs inside it.
        startTask(hibernateSession);
        try {
            // Offset and page size slice the ordered ID list: offset 300 with 100 titles reads
            // positions 300 to 399 of the matching IDs.
            final Query query = hibernateSession.getNamedQuery("Title.GetAllIDsInOrder")
                    .setDate("modifiedSince", modifiedSince)
                    .setFirstResult(offset)
                    .setMaxResults(numberOfTitlesToRetrieve);
            List<Long> titleIDs = query.list();
            final List<SingleResult> results = new ArrayList<>(titleIDs.size());

            for( Long titleID : titleIDs ) {
                try {
                    // A title that cannot be loaded is logged and skipped, so results may hold
                    // fewer entries than titleIDs; the batch is still returned normally.
                    Title title = titlePersistenceService.get(titleID);
                    results.add(processTitle(title));
                    // Eviction detaches each title after processing, so the session does not keep
                    // the whole page in its cache.
                    hibernateSession.evict(title);
                } catch( TitlePersistenceException tpe ) {
                    logger.error("Cannot retrieve title with ID "+ titleID, tpe);
                }
            }

            // Runs only when the loop completes, and before the commit.
            stopTask(hibernateSession);
            // Pairing the results with the offset lets a consumer identify the page even when
            // batches finish out of order.
            return new Pair<>(offset, results);
        } finally {
            trans.commit(); // commit even if reading the results fails
        }
    }

    public Session obtainHibernateSession() {
        return HibernateContext.getContext().getCurrentSession();
    }


    /**
     * Processes a single retrieved title of this batch.
     *
     */
    public abstract SingleResult processTitle(Title title);


    /**
     * No-op hook. startTask runs before the query and stopTask after all titles are processed, and
     * both receive the task's session.
     */
    public void startTask(Session hibernateSession) {
        // can be overridden to perform any other actions which must take place.
    }

    public void stopTask(Session hibernateSession) {
        // can be overridden to perform any other actions which must take place.
    }


    /**
     * Identity TitleRetrievalTask, returning each title unchanged.
     */
    public static class Identity extends TitleRetrievalTask<Title> {

        public Identity(int offset, int titleCount, Date modifiedSince) {
            super(offset, titleCount, modifiedSince);
        }

        @Override
        public Title processTitle(Title title) {
            return title;
        }
    }

}
