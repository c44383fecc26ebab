package com.ericsson.cms.search;

import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.workflow.core.service.Service;

import java.util.List;

/**
 * Stand-in for the content platform's search service: indexes titles into Elasticsearch.
 */
public interface IElasticSearchService extends Service {
    void saveTitle(Title title);

    /**
     * Returns how many titles could not be indexed.
     */
    int saveTitleInBulk(List<Title> titles);

    /**
     * Returns how many title documents could not be deleted.
     */
    int deleteTitleInBulk(List<Title> titles);
}
