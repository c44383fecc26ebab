/*
 * Checks that a title retrieval task builds its page by row position and drops any title whose
 * load throws. The real Hibernate-backed persistence service is built over the seeded titles. It
 * is then wrapped so that fetching id 5 fails while every other get and every list call delegates
 * to it.
 */
package com.sysavio.cms.search.utils;

import static org.junit.Assert.assertEquals;

import com.ericsson.utils.title.JobTestSupport;
import com.sysavio.metadatamanager.TTVDataModelHandler;
import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.dao.hibernate.ApplicationContextHelper;
import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.DefaultTitlePersistenceService;
import com.sysavio.watchpoint.pmm.title.ITitlePersistenceService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class TitleRetrievalTaskTest {

    @Test
    public void aPageIsTakenByRowPositionAndATitleThatDoesNotLoadIsSkipped() throws Exception {
        JobTestSupport.seedTitles();
        // The application context and Hibernate are brought up before the real service is created,
        // since the wrapper delegates to that service.
        ApplicationContextHelper.getInstance(ResyncTitlesToElasticSearch.LOCAL_CONTEXT_CONFIG);
        HibernateContext.getContext().initializeContext();
        DefaultTitlePersistenceService titles = new DefaultTitlePersistenceService(new TTVDataModelHandler());

        TitleRetrievalTask.Identity task = new TitleRetrievalTask.Identity(3, 4, new Date(0));
        // Swapping in a wrapper injects one load failure without touching the database rows.
        task.setTitlePersistenceService(new ITitlePersistenceService() {
            @Override
            public Title get(long titleId) throws TitlePersistenceException {
                // This simulates one title that cannot be loaded.
                if (titleId == 5) {
                    throw new TitlePersistenceException("Title 5 is gone.");
                }
                return titles.get(titleId);
            }

            @Override
            public List<Title> list(List<Long> titleIds) {
                return titles.list(titleIds);
            }
        });
        Pair<Integer, List<Title>> page = task.call();

        // The first element of the result echoes the task's first constructor argument, 3.
        assertEquals(Integer.valueOf(3), page._1);
        List<Long> ids = new ArrayList<>();
        for (Title title : page._2) {
            ids.add(title.getId());
        }
        // The failed id 5 is left out, the remaining ids keep their order, and the page as a whole
        // still succeeds.
        assertEquals(List.of(4L, 6L, 7L), ids);
    }
}
