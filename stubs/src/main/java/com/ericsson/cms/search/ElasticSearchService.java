package com.ericsson.cms.search;

import com.ericsson.neptune.es.CmsTransportClient;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.TransportClient;

/**
 * Stand-in for the content platform's search service: one document a title (id, name, update
 * date, status) in index "titles" of the local cluster that ElasticSearch.properties names.
 */
public class ElasticSearchService implements IElasticSearchService {
    public static final String ELASTIC_SEARCH_PROPERTIES = "/opt/sysavio/cms/conf/contentMgmt/ElasticSearch.properties";
    public static final String TITLE_INDEX = "titles";
    private static final String TYPE = "_doc";

    // One client for the process, as the platform holds one connection pool: each started
    // instance counts as a user, and the last one to stop closes it.
    private static CmsTransportClient cmsClient;
    private static int users;
    private boolean started;
    private boolean cacheAssetsRequiringFiles;

    public void setCacheAssetsRequiringFiles(boolean cacheAssetsRequiringFiles) {
        this.cacheAssetsRequiringFiles = cacheAssetsRequiringFiles;
    }

    @Override
    public String getServiceName() {
        return "ElasticSearchService";
    }

    @Override
    public void start() {
        synchronized (ElasticSearchService.class) {
            if (!started) {
                if (users == 0) {
                    cmsClient = new CmsTransportClient(ELASTIC_SEARCH_PROPERTIES);
                }
                users++;
                started = true;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (ElasticSearchService.class) {
            if (started) {
                started = false;
                if (--users == 0) {
                    cmsClient.close();
                    cmsClient = null;
                }
            }
        }
    }

    @Override
    public void saveTitle(Title title) {
        client().prepareIndex(TITLE_INDEX, TYPE, String.valueOf(title.getId())).setSource(toDocument(title)).get();
    }

    @Override
    public int saveTitleInBulk(List<Title> titles) {
        if (titles.isEmpty()) {
            return 0;
        }
        BulkRequestBuilder bulk = client().prepareBulk();
        for (Title title : titles) {
            bulk.add(client().prepareIndex(TITLE_INDEX, TYPE, String.valueOf(title.getId())).setSource(toDocument(title)));
        }
        return countFailures(bulk.get());
    }

    @Override
    public int deleteTitleInBulk(List<Title> titles) {
        if (titles.isEmpty()) {
            return 0;
        }
        BulkRequestBuilder bulk = client().prepareBulk();
        for (Title title : titles) {
            bulk.add(client().prepareDelete(TITLE_INDEX, TYPE, String.valueOf(title.getId())));
        }
        return countFailures(bulk.get());
    }

    private TransportClient client() {
        return cmsClient.getTransportClient();
    }

    private static Map<String, Object> toDocument(Title title) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", title.getId());
        doc.put("name", title.getName());
        // Hibernate hands back a java.sql.Timestamp, which the document builder does not take.
        doc.put("updateDate", title.getUpdateDate() == null ? null : new Date(title.getUpdateDate().getTime()));
        doc.put("status", title.getTitleStatusId());
        return doc;
    }

    private static int countFailures(BulkResponse response) {
        int failed = 0;
        for (BulkItemResponse item : response.getItems()) {
            if (item.isFailed()) {
                failed++;
            }
        }
        return failed;
    }
}
