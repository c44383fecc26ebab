/*
 * Reads the configuration and run state of the Elasticsearch resync tool. Tuning values such as
 * batch size, abort count, parallel batches and the modified-since date come from sync.properties
 * on the classpath, which is loaded once and cached; each getter falls back to a default when a
 * value is missing or out of range. Run state, meaning the last successful run, the last
 * replication time, the current host and the cleaning flag, lives in timestamp.properties, which
 * is read from the classpath but written to a fixed path under /opt. updateTimeProperties promotes
 * the pending times, publishes the replication time to Elasticsearch and drops the per-run keys.
 */
package com.ericsson.utils.title;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.transport.TransportClient;

public class PropertiesUtil {

   /**
    * Main form for stored and configured times, with a colon between date and time, as in the
    * defaults below.
    */
   public static final SimpleDateFormat colonDF =
      new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");

   /**
    * Second form accepted for modifiedSince, and the form sent to Elasticsearch.
    */
   public static final SimpleDateFormat spaceDF =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   private static final String LAST_SUCCESSFUL_RUN = "lastSuccessfulRun";
   private static final String LAST_DB_REPLICATION = "lastDBReplication";
   private static final String LAST_SUCCESSFUL_RUN_DEF = "2000-01-01:00:00:00";
   private static final String LAST_DB_REPLICATION_DEF = "2000-01-01:00:00:00";

   private static final int PARALLEL_BATCH_DEF = 10;
   private static final int BATCH_SIZE_DEF = 1000;
   private static final int NUM_TO_ABORT_DEF = 2;

   /**
    * Once this cache is set it is returned as it is, even when loading failed and it stayed empty,
    * so the file is not read again in this process.
    */
   private static Properties props;

   private PropertiesUtil() {
   }

   public static Properties getSyncProperties() {
      if (props != null) {
         return props;
      }

      props = new Properties();

      // The resource is looked up through the class loader of ResyncManagerMain, so it has to sit
      // at the root of that loader's classpath.
      try (InputStream is =
         ResyncManagerMain.class.getClassLoader().getResourceAsStream("sync.properties");) {
         if (is == null) {
            ResyncElasticSearchTitlesUtil.printConsoleLog("Could not load 'sync.properties' from classpath.");
         } else {
            props.load(is);
         }
      } catch (Exception ex) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("Could not load 'sync.properties' from classpath. "
            + ex.getMessage());
      }

      return props;
   }

   /**
    * Determine if this is the designated host for resync
    *
    * @return
    */
   public static boolean isCurrentHost() {
      String hostname = "";
      Properties timeProps;
      try {
         timeProps = readTimeProperties();
         hostname = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
         // A failure to read the run state or to resolve the local host name counts as being the
         // designated host.
         return true;
      }

      String currentHost = timeProps.getProperty("currentHost");
      // Only a currentHost that is set to a different name gives false; for example
      // currentHost=nodeA on host nodeB returns false, and a missing key returns true.
      if (currentHost != null && !currentHost.equals(hostname)) {
         return false;
      }

      return true;
   }

   /**
    * Check if there is an ongoing cleanup process that makes it not safe to run
    * the resync job
    *
    * @return
    */
   public static boolean isCleaning() {
      Properties timeProps;
      try {
         timeProps = readTimeProperties();
      } catch (Exception e) {
         // Run state that cannot be read is treated as not cleaning.
         return false;
      }

      String isCleaning = timeProps.getProperty("isCleaning");
      // Any non-empty value counts as cleaning, so isCleaning=false also returns true.
      if (isCleaning != null && !isCleaning.isEmpty()) {
         return true;
      }

      return false;
   }

   /**
    * When the classpath has no timestamp.properties, both last-time keys are set to their
    * defaults, written to the fixed path and returned. Any failure, including that write, is
    * logged and rethrown.
    */
   public static Properties readTimeProperties() throws Exception {

      try (InputStream is =
         ResyncManagerMain.class.getClassLoader().getResourceAsStream("timestamp.properties");) {

         Properties props = new Properties();
         if (is == null) {
            ResyncElasticSearchTitlesUtil.printConsoleLog("Could not load 'timestamp.properties' from classpath. Will create a new timestamp.properties ");
            props.setProperty(LAST_SUCCESSFUL_RUN, LAST_SUCCESSFUL_RUN_DEF);
            props.setProperty(LAST_DB_REPLICATION, LAST_DB_REPLICATION_DEF);

            saveTimeProperties(props);
         } else {
            props.load(is);
         }
         return props;
      } catch (Exception ex) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("Could not load 'timestamp.properties' from classpath. "
            + ex.getMessage());
         throw ex;
      }
   }

   /**
    * When newDBReplication is set, it becomes both lastSuccessfulRun and lastDBReplication, but
    * only after it has been published to Elasticsearch; otherwise currentRuntime, if set, advances
    * only lastSuccessfulRun.
    */
   public static void updateTimeProperties(TransportClient client) throws Exception {
      Properties props = readTimeProperties();
      String newRep = props.getProperty("newDBReplication");
      String currentRun = props.getProperty("currentRuntime");
      if (newRep != null) {
         props.setProperty(LAST_SUCCESSFUL_RUN, newRep);
         props.setProperty(LAST_DB_REPLICATION, newRep);
         // Update replication time to ES
         try {
            // Backslashes are removed, the value is parsed in the colon form and then reformatted
            // in the space form, so yyyy-MM-dd:HH:mm:ss is sent as yyyy-MM-dd HH:mm:ss.
            publishReplicationTimeToES(client, spaceDF.format(colonDF.parse(newRep.replaceAll("\\\\", ""))));
         } catch (Exception e) {
            ResyncElasticSearchTitlesUtil.printConsoleLog("ERROR: Failed to publish replication time to ES: "
               + e.getMessage());
            // The promoted values were only set in memory, so the pending keys stay in the file
            // and a later call can try again.
            return; // Leave the property file unchanged  
         }
      } else if (currentRun != null) {
         props.setProperty(LAST_SUCCESSFUL_RUN, currentRun);
      }

      // These per-run keys are removed even when neither time was present.
      props.remove("currentHost");
      props.remove("currentRuntime");
      props.remove("newDBReplication");
      props.remove("workflowRuntime");
      saveTimeProperties(props);
   }

   /**
    * Keeps only lastSuccessfulRun and lastDBReplication, each carried over or set to its default;
    * every other key, such as currentHost or isCleaning, is dropped.
    */
   public static void resetTimeProperties() throws Exception {
      Properties props = PropertiesUtil.readTimeProperties();
      String lastRun = props.getProperty(LAST_SUCCESSFUL_RUN);
      String lastRep = props.getProperty(LAST_DB_REPLICATION);

      props = new Properties();
      if (lastRun == null) {
         props.setProperty(LAST_SUCCESSFUL_RUN, LAST_SUCCESSFUL_RUN_DEF);
      } else {
         props.setProperty(LAST_SUCCESSFUL_RUN, lastRun);
      }
      if (lastRep == null) {
         props.setProperty(LAST_DB_REPLICATION, LAST_DB_REPLICATION_DEF);
      } else {
         props.setProperty(LAST_DB_REPLICATION, lastRep);
      }
      PropertiesUtil.saveTimeProperties(props);
   }

   public static void saveTimeProperties(Properties props) throws Exception {
      // Always this absolute path, wherever readTimeProperties found the file on the classpath.
      String propFile = "/opt/sysavio/cms/scripts/sync_utils/conf/timestamp.properties";
      File file = new File(propFile);
      if (!file.exists()) {
         try {
            file.createNewFile();
         } catch (IOException e) {
            ResyncElasticSearchTitlesUtil.printConsoleLog("Could not create 'timestamp.properties'.");
            // The properties are not saved, so the caller gets the exception.
            throw e;
         }
      }

      // FileWriter truncates the file, so the stored set replaces all earlier content; store still
      // writes a timestamp comment line even though no header is given.
      try (FileWriter writer = new FileWriter(file);) {
         props.store(writer, null);
      } catch (Exception ex) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("ERROR: Could not write to timestamp.properties. "
            + ex.getMessage());
         throw ex;
      }
   }

   private static void publishReplicationTimeToES(TransportClient client, String newRep)
      throws Exception {
      String timeIndex = "lastsyncindex";
      ResyncElasticSearchTitlesUtil.printConsoleLog("Publishing replication time to ES: " + timeIndex);
      // Writes field lastSyncDate into document 1 of index lastsyncindex with type _doc, so each
      // publish overwrites the same document; actionGet blocks until Elasticsearch answers.
      IndexResponse response =
         client.prepareIndex(timeIndex, "_doc", "1").setSource("lastSyncDate",
            newRep).execute().actionGet();
      // A null response or a different document id becomes an exception, which
      // updateTimeProperties treats as a failed publish.
      if (response == null || !response.getId().equals("1")) {
         throw new Exception("ERROR: ES did not write lastsyncindex.");
      }
   }

   /**
    * A batchSize that is missing, blank, unparsable or below 1 falls back to 1000; "abc", "0" and
    * " 500" with its leading space all give 1000, because only the emptiness check trims.
    */
   public static int getBatchSize() {
      int batchSize = BATCH_SIZE_DEF;
      String str = PropertiesUtil.getSyncProperties().getProperty("batchSize");
      if (str == null || str.trim().isEmpty()) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: batchSize is not set in sync.properties"
            + ", will use default batchSize " + BATCH_SIZE_DEF);
      } else {
         try {
            batchSize = Integer.parseInt(str);
         } catch (Exception ex) {
            ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: Failed to parse batchSize " + str
               + ", will use default batchSize " + BATCH_SIZE_DEF);
         }
      }

      if (batchSize < 1) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: Invalid batchSize " + batchSize
            + ", will use default batchSize " + BATCH_SIZE_DEF);
         batchSize = BATCH_SIZE_DEF;
      }

      ResyncElasticSearchTitlesUtil.printConsoleLog("Batch Size : " + batchSize);
      return batchSize;
   }

   /**
    * Follows the same rules as getBatchSize for numberToAbort, with default 2; the log messages
    * call it numToAbort.
    */
   public static int getNumberToAbort() {
      int numToAbort = NUM_TO_ABORT_DEF;
      String str = PropertiesUtil.getSyncProperties().getProperty("numberToAbort");
      if (str == null || str.trim().isEmpty()) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: numToAbort is not set in sync.properties"
            + ", will use default numToAbort " + NUM_TO_ABORT_DEF);
      } else {
         try {
            numToAbort = Integer.parseInt(str);
         } catch (Exception ex) {
            ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: Failed to parse numToAbort " + str
               + ", will use default numToAbort " + NUM_TO_ABORT_DEF);
         }
      }

      if (numToAbort < 1) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: Invalid numToAbort " + numToAbort
            + ", will use default numToAbort " + NUM_TO_ABORT_DEF);
         numToAbort = NUM_TO_ABORT_DEF;
      }

      ResyncElasticSearchTitlesUtil.printConsoleLog("Number to Abort : " + numToAbort);
      return numToAbort;
   }

   /**
    * Follows the same fallback for parallelBatches, with default 10, and adds an upper cap: 250
    * becomes 100 and 0 becomes 10.
    */
   public static int getParallelBatches() {
      int parallelBatches = PARALLEL_BATCH_DEF;
      String str = PropertiesUtil.getSyncProperties().getProperty("parallelBatches");
      if (str == null || str.trim().isEmpty()) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: parallelBatches is not set in sync.properties"
            + ", will use default parallelBatches " + PARALLEL_BATCH_DEF);
      } else {
         try {
            parallelBatches = Integer.parseInt(str);
         } catch (Exception ex) {
            ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: Failed to parse parallelBatches " + str
               + ", will use default parallelBatches " + PARALLEL_BATCH_DEF);
         }
      }

      if (parallelBatches < 1) {
         ResyncElasticSearchTitlesUtil.printConsoleLog("WARN: Invalid parallelBatches " + parallelBatches
            + ", will use default parallelBatches " + PARALLEL_BATCH_DEF);
         parallelBatches = PARALLEL_BATCH_DEF;
      }

      if (parallelBatches > 100) {
         parallelBatches = 100;
      }

      ResyncElasticSearchTitlesUtil.printConsoleLog("Parallel Batches : " + parallelBatches);
      return parallelBatches;
   }

   /**
    * A non-empty argument takes precedence over modifiedSince from sync.properties. The colon form
    * is tried before the space form; null is returned when both sources are empty, and a value
    * matching neither form throws.
    */
   public static Date getModifiedSinceDate(String modifiedSince) throws Exception {
      Date date = null;

      String modifiedSinceDateStr = modifiedSince;
      if (StringUtils.isEmpty(modifiedSinceDateStr)) {
         modifiedSinceDateStr =
            PropertiesUtil.getSyncProperties().getProperty("modifiedSince");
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
    * Turns a parse failure into null, so the caller can try the next format.
    */
   private static Date parseDate(SimpleDateFormat format, String strDate) {
      try {
         return format.parse(strDate);
      } catch (Exception ex) {
         return null;
      }
   }
}
