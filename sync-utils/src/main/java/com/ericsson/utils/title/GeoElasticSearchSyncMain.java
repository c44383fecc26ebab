/*
 * Runs one incremental title resync into Elasticsearch and records when it started, how it ended
 * and the date it worked from in one status document, written to both a remote primary cluster and
 * the local secondary cluster. main creates the object, initialize reads the three arguments and
 * opens both transport clients, and then runSync reads the last-succeeded date from the secondary,
 * writes a start record to both clusters and starts a daemon monitor thread before handing that
 * date to the resync utility. Every stuckTimeLimit seconds the monitor compares the joined text of
 * the work folder's stat files with its previous reading; if the text has not changed, it marks
 * the run failed and exits. Each System.exit call is gated by realExit, so tests can drive the
 * whole flow without ending the JVM.
 */
package com.ericsson.utils.title;

import com.google.common.annotations.VisibleForTesting;
import com.sysavio.neptune.util.GlobalDateFormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xpack.client.PreBuiltXPackTransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoElasticSearchSyncMain {
    private static final Logger logger = LoggerFactory.getLogger(GeoElasticSearchSyncMain.class);
    /**
     * Set by the "work_folder" system property; the monitor only reads the "titleIds-*.stat" files
     * in it to measure progress.
     */
    public static final File WORK_FOLDER = new File(System.getProperty("work_folder", "/opt/sysavio/cms/scripts/sync_utils/work/"));

    private static final String INDEX_DOC_TYPE = "_doc";
    private static final String LAST_SYNC_INDEX = "lastsyncindex"; //index are always lower case
    /**
     * Used only as the wait limit for the status search in getModifiedSince.
     */
    private static final long TIMEOUT_MS = 60000L;
    private static String database = "dbserver";
    private static String databasePort = "5432";

    /**
     * Every status write and the status read use this single document id, so each run overwrites
     * the same record in LAST_SYNC_INDEX.
     */
    private static final String ES_SYNC_DOC_ID =  "title";
    private static final String START_GEO_SYNC_DATE = "startSyncDate";
    private static final String END_GEO_SYNC_DATE = "endSyncDate";
    private static final String LAST_SYNCED_DATE = "lastSucceededDate";
    private static final String GEO_SYNC_STATUS = "status";
    private static final String SYNC_STATUS_FAILED = "Failed";
    private static final String SYNC_STATUS_SUCCESS = "Succeed";


    public static final String CMS_ES_APPLICATION = "cms-es-application";
    private static final String LOCAL_ES_HOSTNAME = "cms-es";
    private static final int LOCAL_ES_PORT = 9300;
    private static final String SSL_VERIFICATION_MODE_CERTIFICATE = "certificate";

    public static final String CLUSTER_ROLE_PRIMARY = "Primary";
    public static final String CLUSTER_ROLE_SECONDARY = "Secondary";

    // Certificates folders
    public String elasticsearchCertsPath = "/usr/share/elasticsearch/config/certs/";
    /**
     * This is a file-name prefix, not a folder: buildSetting appends "tls.key", so the primary key
     * file becomes ".../certs/remote.tls.key".
     */
    public String remoteElasticsearchCertsPath = "/usr/share/elasticsearch/config/certs/remote.";

    /**
     * Starts as null, so the first monitor check can never match it and only stores the current
     * text.
     */
    private String lastTitleStatText;
    private boolean realExit = true;
    /**
     * Used both as the monitor's sleep interval and as the stuck threshold; the third command-line
     * argument replaces the default of 300.
     */
    private int stuckTimeLimit = 300;

    private Client primaryClient;

    private Client secondaryClient;

    private ResyncElasticSearchTitlesUtil resyncElasticSearchTitlesUtil;

    {
        // The instance initializer runs before any setter, so a test that injects its own util
        // replaces the one built here from the static database host and port.
        resyncElasticSearchTitlesUtil = new ResyncElasticSearchTitlesUtil(database, databasePort);
    }

    public void setCertsPath(String certsPath) {
        elasticsearchCertsPath = certsPath;
    }

    public void setRemoteCertsPath(String certsPath) {
        remoteElasticsearchCertsPath = certsPath;
    }


    /**
     * @param args the command line arguments: the remote cluster IP, its port and the stuck time limit in seconds
     */
    public static void main(String[] args) {
        // Setup and sync errors are logged here and then rethrown, so the process still ends with
        // the exception.
        try {
            GeoElasticSearchSyncMain main = new GeoElasticSearchSyncMain();
            main.initialize(args);
            main.runSync();
        } catch (Exception e) {
            logger.error("Start geo title sync error", e);
            throw e;
        }
    }


    public void runSync() {
        // The time is taken before the resync starts, and this start time is what gets stored as
        // the last-succeeded date, so titles modified while the run was in progress fall inside
        // the next run's window.
        Date startTime = new Date();
        // Read from the secondary cluster before anything is written; it is null when no earlier
        // status exists.
        String modifiedSince = getModifiedSince();

        try {
            logSyncStart(modifiedSince);
            logger.info("Start geo title sync with time {}, args:", modifiedSince);
            // As a daemon, the monitor cannot keep the JVM alive once the sync thread is finished.
            Thread monitor = new Thread(this::syncMonitor, "synchronizer-monitor");
            monitor.setDaemon(true);
            monitor.start();

            resyncElasticSearchTitlesUtil.startGeoTitlesResync(PropertiesUtil.getModifiedSinceDate(modifiedSince));
            String dateTime = GlobalDateFormatUtil.formatDateTime(startTime, "yyyy-MM-dd HH:mm:ss");
            logger.info("update the last successes time with {}", dateTime);
            logSyncSuccess(dateTime);
        } catch (Exception e) {
            logger.error("Error sync title ", e);
            // The failure record stores the same date the run started from, so the next run covers
            // the same window again.
            logSyncFailed(modifiedSince);
            // With realExit false, execution goes on to sysExit(0), which also does nothing, and
            // the method returns.
            sysExit(1);
        }
        sysExit(0);
    }

    /**
     * Called on the monitor thread; it reads the date from the secondary again and writes it back
     * with a Failed status.
     */
    private void monitorFail() {
        String modifiedSince = getModifiedSince();
        logSyncFailed(modifiedSince);
        logger.error("The sync worker not process int {} seconds", stuckTimeLimit);
        sysExit(1);
    }

    private  void sysExit(int i) {
        if (realExit) {
            System.exit(i);
        }
    }

    private void initialize(String[] args) {
        // Exactly three arguments are required; a non-numeric port or limit makes parseInt throw
        // NumberFormatException.
        if (args.length != 3) {
            throw new IllegalArgumentException("argurment list must have remoteClusterIp and port");
        }

        String remoteClusterIp = args[0];
        int remoteClusterPort = Integer.parseInt(args[1]);
        stuckTimeLimit = Integer.parseInt(args[2]);

        // The remote cluster given on the command line takes the primary role and therefore the
        // remote certificate prefix; the local cms-es node on port 9300 takes the secondary role.
        primaryClient = getTransportClient(remoteClusterIp, remoteClusterPort, CLUSTER_ROLE_PRIMARY);
        secondaryClient = getTransportClient(LOCAL_ES_HOSTNAME, LOCAL_ES_PORT, CLUSTER_ROLE_SECONDARY);
    }

    public void syncMonitor() {
        while (!Thread.interrupted()) {
            try {
                // The thread sleeps before the first check, so the earliest stuck verdict comes
                // after two full intervals: at 300 s, the first check stores the text and the
                // second, at 600 s, compares it.
                TimeUnit.SECONDS.sleep(stuckTimeLimit);

                // All matching files are joined, so a change in any file, or a file that appears
                // or disappears, counts as progress.
                File[] allStatFiles = WORK_FOLDER.listFiles((dir, name) -> name.startsWith("titleIds-") && name.endsWith(".stat"));

                StringBuilder titleStatContent = new StringBuilder();
                for (File file : allStatFiles) {
                    titleStatContent.append(fileContent(file));
                }

                String titleStatText = titleStatContent.toString();
                logger.info("Monitor check the title progression. last:{}, current:{}", lastTitleStatText, titleStatText);

                // For example, if the text is "12" at 300 s and still "12" at 600 s, the run is
                // failed; two checks that find no stat files at all both give "" and also fail.
                if (titleStatText.equals(lastTitleStatText)) {
                    monitorFail();
                } else {
                    lastTitleStatText = titleStatText;
                }
            } catch (InterruptedException e) {
                logger.error("synchronizer monitor exit", e);
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logger.error("monit synchronizer status error", e);
            }
        }
    }

    private String fileContent(File file) throws IOException {
        // A file that was listed but removed before it is read counts as empty text.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        }
        return "";
    }


    /**
     * The start record clears the end date and status left by the previous run and stores the date
     * this run works from.
     */
    private void logSyncStart(String modifiedSince) {
        String nowTime = GlobalDateFormatUtil.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> kv = new HashMap<>(5);
        kv.put(START_GEO_SYNC_DATE, nowTime);
        kv.put(END_GEO_SYNC_DATE, "");
        kv.put(GEO_SYNC_STATUS, "");
        kv.put(LAST_SYNCED_DATE, modifiedSince);

        // The secondary is written first; if that write throws, the primary is not written and the
        // exception reaches runSync's catch block.
        logToEs(secondaryClient, kv, ES_SYNC_DOC_ID);
        logToEs(primaryClient, kv, ES_SYNC_DOC_ID);
    }

    private void logSyncFailed(String modifiedSince) {
        String nowTime = GlobalDateFormatUtil.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
        // Only these three fields are sent, so the update keeps the startSyncDate written by
        // logSyncStart.
        Map<String, Object> kv = new HashMap<>(2);
        kv.put(END_GEO_SYNC_DATE, nowTime);
        kv.put(GEO_SYNC_STATUS, SYNC_STATUS_FAILED);
        kv.put(LAST_SYNCED_DATE, modifiedSince);

        logToEs(secondaryClient, kv, ES_SYNC_DOC_ID);
        logToEs(primaryClient, kv, ES_SYNC_DOC_ID);
    }

    private void logSyncSuccess(String modifiedSince) {
        String nowTime = GlobalDateFormatUtil.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> kv = new HashMap<>(3);
        kv.put(END_GEO_SYNC_DATE, nowTime);
        kv.put(GEO_SYNC_STATUS, SYNC_STATUS_SUCCESS);
        kv.put(LAST_SYNCED_DATE, modifiedSince);

        logToEs(secondaryClient, kv, ES_SYNC_DOC_ID);
        logToEs(primaryClient, kv, ES_SYNC_DOC_ID);
    }

    /**
     * The update merges the map's fields into an existing document; if no document exists yet, the
     * upsert indexes the full map as a new one. actionGet blocks until the cluster replies.
     */
    private void logToEs(Client client, Map<String, Object> map, String id) {
        IndexRequestBuilder indexRequest = client.prepareIndex(LAST_SYNC_INDEX, INDEX_DOC_TYPE, id).setSource(map);
        client.prepareUpdate(LAST_SYNC_INDEX, INDEX_DOC_TYPE, id)
                .setDoc(map).setUpsert(indexRequest.request()).execute().actionGet();
    }

    /**
     * Returns null when the status index is missing, no document has this id, or the document has
     * no lastSucceededDate field; otherwise it returns that field from the first hit.
     */
    private String getModifiedSince() {
        IndicesExistsResponse existsResponse = secondaryClient.admin().indices()
                .exists(new IndicesExistsRequest().indices(LAST_SYNC_INDEX)).actionGet();
        if (existsResponse.isExists()) {
            SearchRequestBuilder searchBuilder = secondaryClient.prepareSearch(LAST_SYNC_INDEX);
            // A term query on "_id" is applied as a post filter, which matches at most the one
            // status document.
            QueryBuilder filterBuilder = QueryBuilders.termQuery("_id", ES_SYNC_DOC_ID);

            searchBuilder.setPostFilter(filterBuilder);

            SearchResponse response = searchBuilder.execute().actionGet(TIMEOUT_MS);
            if (response != null && response.getHits().getTotalHits() > 0) {
                return (String) response.getHits().getHits()[0].getSourceAsMap().get(LAST_SYNCED_DATE);
            }
        }
        return null;
    }

    @VisibleForTesting
    public TransportClient getTransportClient(String ip, int port, String clusterRole) {
        TransportAddress addr = new TransportAddress(new InetSocketAddress(ip, port));
        logger.info("primary client host added: {}:{}", ip, port);
        // The client is built from the security and TLS settings for the given role;
        // addTransportAddress only adds the node to it.
        TransportClient client = new PreBuiltXPackTransportClient(buildSetting(clusterRole));
        client.addTransportAddress(addr);
        return client;
    }

    @VisibleForTesting
    public void setPrimaryClient(Client primaryClient) {
        this.primaryClient = primaryClient;
    }

    @VisibleForTesting
    public void setSecondaryClient(Client secondaryClient) {
        this.secondaryClient = secondaryClient;
    }

    @VisibleForTesting
    public void setStuckTimeLimit(int stuckTimeLimit) {
        this.stuckTimeLimit = stuckTimeLimit;
    }

    @VisibleForTesting
    public void setRealExit(boolean realExit) {
        this.realExit = realExit;
    }

    @VisibleForTesting
    public void setResyncElasticSearchTitlesUtil(ResyncElasticSearchTitlesUtil resyncElasticSearchTitlesUtil) {
        this.resyncElasticSearchTitlesUtil = resyncElasticSearchTitlesUtil;
    }

    // Credentials come from ELASTIC_USERNAME / ELASTIC_PASSWORD; the remote certificates are used for the primary cluster
   private Settings buildSetting(String clusterRole) {

       String userName = System.getenv().getOrDefault("ELASTIC_USERNAME", "elastic");
       String passwd = System.getenv().getOrDefault("ELASTIC_PASSWORD", "<ELASTIC_PASSWORD>");
       // Only the primary role uses the remote prefix; any other role uses the local certs folder,
       // and both are joined directly with "tls.key", "tls.crt" and "ca.crt".
       String certDir = CLUSTER_ROLE_PRIMARY.equals(clusterRole)?remoteElasticsearchCertsPath:elasticsearchCertsPath;
       // The cluster name has to match the target cluster's name. With "certificate" verification
       // mode, the node's certificate must be signed by the given CA, but its hostname is not
       // checked.
       return Settings.builder()
               .put("cluster.name", CMS_ES_APPLICATION)
               .put("xpack.security.user", userName+":" + passwd)
               .put("xpack.security.transport.ssl.enabled", true)
               .put("xpack.security.transport.ssl.verification_mode", SSL_VERIFICATION_MODE_CERTIFICATE)
               .put("xpack.ssl.key", certDir + "tls.key")
               .put("xpack.ssl.certificate", certDir + "tls.crt")
               .put("xpack.ssl.certificate_authorities", certDir + "ca.crt")
               .build();
   }

}
