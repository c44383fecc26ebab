/*
 * Provides configuration and run-state helpers for the sync tools. getSyncProperties loads tuning
 * values from sync.properties on the classpath once, caches them in the static props field, and
 * getCommonIntValueByKey reads them with default fallbacks and clamping. Run state lives in a
 * timestamp properties file on disk: each update goes through readTimeProperties, which creates
 * the file with default dates when it is absent, and then saveTimeProperties, which rewrites the
 * whole file. updateTimeProperties(TransportClient) closes a run by promoting the recorded start
 * date, publishing the end date to an Elasticsearch index and clearing the per-run keys.
 */
package com.ericsson.utils.title;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {

    /**
     * colonDF matches values in the form of the default dates below. spaceDF is the second format
     * getModifiedSinceDate tries, and it also formats the published endSyncDate.
     */
    static final SimpleDateFormat colonDF = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
    static final SimpleDateFormat spaceDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);

    /**
     * Written into a newly created timestamp file, and restored by resetTimeProperties when a key
     * is missing. Both use the colonDF pattern.
     */
    private static final String LAST_SUCCESSFUL_RUN_DEF = "2000-01-01:00:00:00";
    private static final String LAST_DB_REPLICATION_DEF = "2000-01-01:00:00:00";
    /**
     * getCommonIntValueByKey uses these defaults when a sync.properties key is blank, cannot be
     * parsed or is below 1.
     */
    private static final int PARALLEL_BATCH_DEF = 10;
    private static final int BATCH_SIZE_DEF = 1000;
    private static final int NUM_TO_ABORT_DEF = 2;
    private static final int STATUS_CHECK_INITIAL_DELAY_DEF = 6;
    private static final int TIMEOUT_MINS_DEF = 5;
    private static final int QUERY_SECS_DEF = 20;

    /**
     * The sync state is one document with this id in this index, and publishReplicationTimeToEs
     * upserts it.
     */
    public static final String ES_INDEX_DOC_ID = "1";
    public static final String ES_SYNC_INDEX = "lastsyncindex";
    public static final String ES_TYPE = "_doc";
    public static final String START_SYNC_DATE = "startSyncDate";
    public static final String END_SYNC_DATE = "endSyncDate";

    /**
     * These are keys in the timestamp file. At the end of a run,
     * updateTimeProperties(TransportClient) removes currentHost, currentRuntime, workflowRuntime
     * and both pid keys, but leaves isCleaning in place.
     */
    public static final String KEY_LAST_SUCCESSFUL_RUN = "lastSuccessfulRun";
    public static final String KEY_LAST_DB_REPLICATION = "lastDBReplication";
    public static final String KEY_CURRENT_RUNTIME = "currentRuntime";
    public static final String KEY_CURRENT_HOST = "currentHost";
    public static final String KEY_WORKFLOW_RUNTIME = "workflowRuntime";
    public static final String KEY_IS_CLEANING = "isCleaning";
    public static final String KEY_TITLE_SYNC_PID = "titleSyncPid";
    public static final String KEY_WORKFLOW_SYNC_PID = "workflowSyncPid";

    // Keys in sync.properties
    private static final String KEY_PARALLEL_BATCH = "parallelBatches";
    private static final String KEY_BATCH_SIZE = "batchSize";
    private static final String KEY_NUM_TO_ABORT = "numberToAbort";
    private static final String KEY_STATUS_CHECK_INITIAL_DELAY = "statusCheckInitialDelay";
    private static final String KEY_TIMEOUT_MINS = "timeoutMinutes";
    private static final String KEY_QUERY_SECS = "querySeconds";

    public static final String TIMESTAMP_PROPERTIES = "/opt/sysavio/cms/scripts/sync_utils/work/timestamp.properties";

    /**
     * Cache for getSyncProperties. Once set it is never reloaded, and an empty Properties is
     * cached when loading fails.
     */
    private static Properties props;
    private static final String WARN_USE_DEFAULT_WHEN_NOT_SET = "%s is not set in sync.properties, will use default value %s";
    private static final String WARN_USE_DEFAULT_WHEN_PARSE_FAILED = "Failed to parse %s=%s in sync.properties, will use default %s=%s";

    private static final String WARN_USE_DEFAULT_WHEN_INVALID = "Invalid %s=%s in sync.properties, will use default %s=%s";
    private static final String WARN_USE_MAX_WHEN_EXCEED_MAX = "%s=%s in sync.properties exceeds the maximum value, will use maximum %s=%s";

    private static final String MSG_KEY_VALUE = "%s: %s";

    private PropertiesUtil() {
    }

    /**
     * Loads sync.properties lazily, so the first call fixes the values for the life of the JVM. A
     * missing or unreadable file gives an empty Properties rather than null.
     */
    public static Properties getSyncProperties() {
        if (props != null) {
            return props;
        }
        props = new Properties();
        // The file is looked up through the class loader of ResyncManagerMain, so it must be on
        // that loader's classpath.
        try (InputStream is = ResyncManagerMain.class.getClassLoader().getResourceAsStream("sync.properties")) {
            if (is == null) {
                logger.info("Could not load 'sync.properties' from classpath.");
            } else {
                props.load(is);
            }
        } catch (Exception ex) {
            logger.info("Could not load 'sync.properties' from classpath. " + ex.getMessage());
        }
        return props;
    }

	/**
	 * Unlike getSyncProperties, this reads the file again on every call. It returns null instead
	 * of an empty Properties when the file is missing or unreadable.
	 */
	public static Properties readProperties() {
		// Load properties using default classpath and name.
		InputStream propFile = ResyncManagerMain.class.getClassLoader().
				                                 getResourceAsStream("sync.properties");
		if ( propFile == null ) {
			System.out.println("Could not load 'sync.properties' from classpath.");
			return null;
		}
		
		Properties props = new Properties();
		
		try {
			props.load(propFile);
		}
		catch(Exception ex) {
			System.out.println("Could not load 'sync.properties' from classpath. " + ex.getMessage());			
			return null;
		}
		finally {
			try { propFile.close(); } catch(Exception e) {}
		}
		
		return props;
	}

    /**
     * Returns true when no currentHost is recorded or it equals this machine's host name. It also
     * returns true when the timestamp file or the host name cannot be read, so a read failure
     * never blocks the caller.
     */
    public static boolean isCurrentHost() {
        Properties timeProps;
        String hostname;
        try {
            timeProps = readTimeProperties();
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return true;
        }
        String currentHost = timeProps.getProperty(KEY_CURRENT_HOST);
        return currentHost == null || currentHost.equals(hostname);
    }

    /**
     * Any non-empty isCleaning value counts as cleaning, even "false". A failure to read the file
     * counts as not cleaning.
     */
    public static boolean isCleaning() {
        Properties timeProps;
        try {
            timeProps = readTimeProperties();
        } catch (Exception e) {
            return false;
        }
        String isCleaning = timeProps.getProperty(KEY_IS_CLEANING);
        return StringUtils.isNotEmpty(isCleaning);
    }

    /**
     * Creates a new timestamp file with default values if one is not present,
     * then loads all properties from it.
     *
     * @return timestamp properties
     */
    public static Properties readTimeProperties() throws Exception {
        Properties props = new Properties();
        File file = new File(TIMESTAMP_PROPERTIES);
        if (!file.exists()) {
            logger.info(TIMESTAMP_PROPERTIES + " not exist. Will create a new timestamp.properties");
            props.setProperty(KEY_LAST_SUCCESSFUL_RUN, LAST_SUCCESSFUL_RUN_DEF);
            props.setProperty(KEY_LAST_DB_REPLICATION, LAST_DB_REPLICATION_DEF);
            // If createNewFile returns false, saveTimeProperties returns without writing. The
            // FileInputStream below then throws FileNotFoundException, which is rethrown.
            saveTimeProperties(props);
        }

        // If saveTimeProperties could not create the file, it throws.
        try (InputStream is = new FileInputStream(file)) {
            props.load(is);
            return props;
        } catch (Exception ex) {
            logger.info("Could not load " + TIMESTAMP_PROPERTIES + ": " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Closes a run. When startSyncDate is present it becomes both lastSuccessfulRun and
     * lastDBReplication, and the end date is published to Elasticsearch. If publishing fails, the
     * method returns before saving, so the file keeps its run keys and the old dates. Without
     * startSyncDate, only currentRuntime is promoted to lastSuccessfulRun; after either branch the
     * run-scoped keys are cleared and the file is rewritten.
     */
    public static void updateTimeProperties(TransportClient client) throws Exception {
        Properties props = readTimeProperties();
        String newRep = props.getProperty(START_SYNC_DATE);
        String currentRun = props.getProperty(KEY_CURRENT_RUNTIME);
        if (newRep != null) {
            props.setProperty(KEY_LAST_SUCCESSFUL_RUN, newRep);
            props.setProperty(KEY_LAST_DB_REPLICATION, newRep);
            try {
                Map<String, Object> value = new HashMap<>(2);
                value.put(END_SYNC_DATE, spaceDF.format(new Date()));
                value.put("status", "Successful");
                publishReplicationTimeToEs(client, value);
            } catch (Exception e) {
                logger.info("ERROR: Failed to publish endSyncDate to ES: " + e.getMessage());
                return;
            }
        } else if (currentRun != null) {
            props.setProperty(KEY_LAST_SUCCESSFUL_RUN, currentRun);
        }
        // These keys describe only the run in progress. Once currentHost is removed, isCurrentHost
        // returns true on any host.
        props.remove(KEY_CURRENT_HOST);
        props.remove(KEY_CURRENT_RUNTIME);
        props.remove(START_SYNC_DATE);
        props.remove(KEY_WORKFLOW_RUNTIME);
        props.remove(KEY_TITLE_SYNC_PID);
        props.remove(KEY_WORKFLOW_SYNC_PID);
        saveTimeProperties(props);
    }

    /**
     * Reads the file, changes one key and rewrites it. Because value.toString() is stored, a null
     * value throws NullPointerException before anything is saved.
     */
    public static void updateTimeProperties(String key, Object value) throws Exception {
        Properties props = readTimeProperties();
        props.put(key, value.toString());
        saveTimeProperties(props);
    }

    /**
     * Removing a key that is absent still rewrites the file.
     */
    public static void removeKeyInTimeProperties(String key) throws Exception {
        Properties props = readTimeProperties();
        props.remove(key);
        saveTimeProperties(props);
    }

    /**
     * Returns null both when the key is absent and when the file cannot be read; only the read
     * failure is logged.
     */
    public static String getStringFromTimeProperties(String key) {
        try {
            Properties props = readTimeProperties();
            return props.getProperty(key);
        } catch (Exception e) {
            logger.error("get " + key + " error", e);
            return null;
        }
    }

    /**
     * Accepts only strings made entirely of digits, so "-5" or " 7" give null. A digit string
     * beyond int range makes Integer.valueOf throw NumberFormatException.
     */
    public static Integer getIntFromTimeProperties(String key) {
        String value = getStringFromTimeProperties(key);
        if (StringUtils.isEmpty(value) || !StringUtils.isNumeric(value)) {
            return null;
        }
        return Integer.valueOf(value);
    }

    /**
     * Resets the timestamp file so that it only keeps the last successful run
     * and last DB replication times, using defaults where they are missing.
     */
    public static void resetTimeProperties() throws Exception {
        Properties props = readTimeProperties();
        String lastRun = props.getProperty(KEY_LAST_SUCCESSFUL_RUN);
        String lastRep = props.getProperty(KEY_LAST_DB_REPLICATION);
        // Starting from an empty Properties drops every other key, including the pids and
        // isCleaning.
        props = new Properties();
        if (lastRun == null) {
            props.setProperty(KEY_LAST_SUCCESSFUL_RUN, LAST_SUCCESSFUL_RUN_DEF);
        } else {
            props.setProperty(KEY_LAST_SUCCESSFUL_RUN, lastRun);
        }
        if (lastRep == null) {
            props.setProperty(KEY_LAST_DB_REPLICATION, LAST_DB_REPLICATION_DEF);
        } else {
            props.setProperty(KEY_LAST_DB_REPLICATION, lastRep);
        }
        saveTimeProperties(props);
    }

    /**
     * Replaces the whole file with props; Properties.store first writes a timestamp comment line.
     * If createNewFile returns false it logs and returns without saving, but an IOException during
     * creation is rethrown.
     */
    public static void saveTimeProperties(Properties props) throws Exception {
        File file = new File(TIMESTAMP_PROPERTIES);
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    logger.info("Could not create " + TIMESTAMP_PROPERTIES);
                    return;
                }
            } catch (IOException e) {
                logger.info(String.format("ERROR: create %s error: %s", TIMESTAMP_PROPERTIES, e.getMessage()));
                // The properties are not saved, so the caller gets the exception.
                throw e;
            }
        }

        try(FileWriter writer = new FileWriter(file)) {
            props.store(writer, null);
        } catch (Exception ex) {
            logger.info("ERROR: Could not write to " + TIMESTAMP_PROPERTIES + ". " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Wraps a single field and value into a map for the map overload.
     */
    static void publishReplicationTimeToEs(TransportClient client, String field, String value) throws Exception {
        Map<String, Object> map = new HashMap<>(1);
        map.put(field, value);
        publishReplicationTimeToEs(client, map);
    }

    /**
     * Upserts map into the single sync document. prepareUpdate merges the fields into an existing
     * document, and setUpsert indexes map as a new document when none exists. A null response, or
     * a response id other than "1", is turned into an exception.
     */
    static void publishReplicationTimeToEs(TransportClient client, Map<String, Object> map) throws Exception {
        logger.info(String.format("Publishing %s to ES index: %s", map.toString(), ES_SYNC_INDEX));
        IndexRequest indexRequest = client.prepareIndex(ES_SYNC_INDEX, ES_TYPE, ES_INDEX_DOC_ID).setSource(map).request();
        UpdateResponse response = client.prepareUpdate(ES_SYNC_INDEX, ES_TYPE, ES_INDEX_DOC_ID).setDoc(map).setUpsert(indexRequest).execute().actionGet();
        if (response == null || !response.getId().equals(ES_INDEX_DOC_ID)) {
            throw new Exception(String.format("Error: Could't write %s to ES index: %s", map.toString(), ES_SYNC_INDEX));
        }
    }

    /**
     * Each of these getters reads sync.properties through getCommonIntValueByKey; only
     * getParallelBatches passes a cap, 100.
     */
    public static int getBatchSize() {
        return getCommonIntValueByKey(KEY_BATCH_SIZE, BATCH_SIZE_DEF, null);
    }

    public static int getNumberToAbort() {
        return getCommonIntValueByKey(KEY_NUM_TO_ABORT, NUM_TO_ABORT_DEF, null);
    }

    public static int getStatusCheckInitialDelay() {
        return getCommonIntValueByKey(KEY_STATUS_CHECK_INITIAL_DELAY, STATUS_CHECK_INITIAL_DELAY_DEF, null);
    }

    public static int getTimeoutMinutes() {
        return getCommonIntValueByKey(KEY_TIMEOUT_MINS, TIMEOUT_MINS_DEF, null);
    }

    public static int getQuerySeconds() {
        return getCommonIntValueByKey(KEY_QUERY_SECS, QUERY_SECS_DEF, null);
    }

    public static int getParallelBatches() {
        return getCommonIntValueByKey(KEY_PARALLEL_BATCH, PARALLEL_BATCH_DEF, 100);
    }

    /**
     * An empty argument falls back to the modifiedSince key in sync.properties, and if both are
     * empty the result is null. The string is tried with colonDF and then spaceDF, and an
     * exception is thrown if neither parses it. A space-separated value fails colonDF at the space
     * and is then read by spaceDF.
     */
    public static Date getModifiedSinceDate(String modifiedSince) throws Exception {
        Date date = null;
        String modifiedSinceDateStr = modifiedSince;
        if (StringUtils.isEmpty(modifiedSinceDateStr)) {
            modifiedSinceDateStr = getSyncProperties().getProperty("modifiedSince");
        }
        if (!StringUtils.isEmpty(modifiedSinceDateStr)) {
            date = parseDate(colonDF, modifiedSinceDateStr);
            if (date == null) {
                date = parseDate(spaceDF, modifiedSinceDateStr);
            }
            if (date == null) {
                throw new Exception("Invalid date format: " + modifiedSinceDateStr);
            }
        }
        return date;
    }

    /**
     * Turns any parse failure into null so the caller can try the next format. DateFormat.parse
     * reads from the start and ignores trailing text after a match.
     */
    private static Date parseDate(SimpleDateFormat format, String strDate) {
        try {
            return format.parse(strDate);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Resolves an int setting. A blank or unparsable value uses defVal, then a value below 1 is
     * replaced by defVal and a value above maxVal, when given, by maxVal. For parallelBatches,
     * "250" becomes 100, "0" becomes 10 and "abc" becomes 10.
     */
    private static int getCommonIntValueByKey(String key, int defVal, Integer maxVal) {
        int value = defVal;
        String str = getSyncProperties().getProperty(key);
        if (StringUtils.isBlank(str)) {
            logger.warn(String.format(WARN_USE_DEFAULT_WHEN_NOT_SET, key, defVal));
        } else {
            try {
                value = Integer.parseInt(str.trim());
            } catch (Exception ex) {
                logger.warn(String.format(WARN_USE_DEFAULT_WHEN_PARSE_FAILED, key, str, key, defVal));
            }
        }
        // This check also runs after the fallbacks, but every default is at least 1, so it fires
        // only for a parsed value.
        if (value < 1) {
            logger.warn(String.format(WARN_USE_DEFAULT_WHEN_INVALID, key, str, key, defVal));
            value = defVal;
        }
        if (maxVal != null && value > maxVal) {
            logger.warn(String.format(WARN_USE_MAX_WHEN_EXCEED_MAX, key, str, key, maxVal));
            value = maxVal;
        }
        logger.info(String.format(MSG_KEY_VALUE, key, value));
        return value;
    }
}
