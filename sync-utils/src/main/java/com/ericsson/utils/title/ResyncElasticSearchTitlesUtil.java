/*
 * Resyncs titles from a PostgreSQL database into Elasticsearch, either all of them or filtered by
 * modified date, content class or an explicit ID list. The constructor sets JDBC system properties
 * and builds the persistence context. A run then writes numbered title ID files under work/ and
 * processes each file in its own thread: positive IDs are saved to Elasticsearch and negative IDs
 * are removed. Each file records its last processed ID in a .stat file and its failed batches in a
 * .failed file. A later run that finds those files resumes after the recorded ID and retries the
 * failed IDs.
 */
package com.ericsson.utils.title;

import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ResyncElasticSearchTitlesUtil {

    //Logger
    private static final Logger logger = LoggerFactory.getLogger(ResyncElasticSearchTitlesUtil.class);

    /**
     * Classpath resource for the Spring context that PersistenceUtil.initializeContext builds
     * during init.
     */
    private static final String[] SPRING_CONTEXT_CONFIG = {"com/sysavio/cms/search/utils/SyncHibernateContext.xml"};
    /**
     * Relative to the working directory: file N holds its IDs in work/titleIds-N.txt, with
     * siblings .txt.stat, .txt.failed and its log in work/titleIds-N.log.
     */
    private static final String PREFIX_TITLE_IDS_TXT = "work/titleIds-";
    private final String connectionUrl;
    /**
     * Failure limit for a single file, since the counter is created per file in processTitleIds;
     * the file aborts once its failures exceed this value.
     */
    private int numToAbort;
    /**
     * Largest number of IDs sent in one batch, and so in one transaction.
     */
    private int batchSize;
    /**
     * Number of ID files requested at generation; the thread pool, though, is sized by how many
     * work files actually exist.
     */
    private int parallelBatches;

    public ResyncElasticSearchTitlesUtil(String databaseHost, String databasePort) {
        connectionUrl = "jdbc:postgresql://" + databaseHost + ":" + databasePort + "/ttv";
        init();
    }

    /**
     * The JDBC system properties are set before the context is initialized; any exception here
     * ends the JVM with status -1, so a constructed instance always has a context and tuning
     * values.
     */
    private void init() {
        try {
            if (connectionUrl != null) {
                System.setProperty("cms.jdbc.connectionUrl", connectionUrl);
                // Username, password and driver are filled in only when the sync properties give
                // no driver class; username and password come from system properties, each with a
                // default.
                if (StringUtils.isBlank(PropertiesUtil.getSyncProperties().getProperty("cms.jdbc.driverClassName"))) {
                    System.setProperty("cms.jdbc.username", System.getProperty("CMS_DB_NAME", "wfs"));
                    System.setProperty("cms.jdbc.password", System.getProperty("CMS_DB_PASSWORD", "CHANGE_ME"));
                    System.setProperty("cms.jdbc.driverClassName", "org.postgresql.Driver");
                }
            }

            PersistenceUtil.initializeContext(SPRING_CONTEXT_CONFIG);

            // Read after the context is up; these three values drive generation, batching and
            // aborting.
            numToAbort = PropertiesUtil.getNumberToAbort();
            batchSize = PropertiesUtil.getBatchSize();
            parallelBatches = PropertiesUtil.getParallelBatches();
        } catch (Exception e) {
            logger.error("init error:", e);
            System.exit(-1);
        }
    }

    public void close() {
        PersistenceUtil.closeContext();
    }

    /**
     * Checks run in order (no other instance running, database properties, content class) and any
     * failure returns without touching work files; otherwise the JVM exits with status 0 on
     * success or 1 on abort.
     */
    public void startTitlesResync(Date modifiedSinceDate, String titleIds, String titleIdsFilePath, String contentClass) throws Exception {

        // A non-empty list of processes running the main class means a resync is in progress, so
        // this call only prints them.
        List<ProcessUtil.ProcInfo> list = getResyncElasticSearchTitlesMainProcess();
        if (!list.isEmpty()) {
            logger.info("Resync utility is running.");
            ProcessUtil.printProcessList(list);
            return;
        }

        if (!validateDatabase()) {
            logger.info("Invalid Database Properties.");
            return;
        }

        if (!validateContentClass(contentClass)) {
            logger.error("ContentClass {} is invalid.", contentClass);
            return;
        }
        String specificTitleIds = getSpecificTitleIds(titleIds, titleIdsFilePath);
        // With explicit IDs, leftover work files are deleted so new files are generated for just
        // these IDs instead of resuming an older run.
        if (StringUtils.isNotEmpty(specificTitleIds)) {
            ResyncElasticSearchTitlesUtil.cleanWorkFiles();
        }
        // Existing work files mean an earlier run stopped; they are reused as they are, so the
        // date, ID and content class arguments have no effect on a resumed run.
        List<Integer> workFiles = getWorkFiles();
        if (workFiles.isEmpty()) {
            generateTitleIdFiles(modifiedSinceDate, specificTitleIds, contentClass);
        } else {
            logger.info("Resuming resync...");
        }

        boolean result = startProcessTitleIds();

        if (result) {
            logger.info("Finished, titles sync is successful.");
            this.close();
            System.exit(0);
        } else {
            logger.info("Finished, titles sync is aborted.");
            this.close();
            System.exit(1);
        }
        logger.info("Done.");
    }

    /**
     * A blank class means no filter and passes; any other value must resolve to a content class
     * ID.
     */
    private boolean validateContentClass(String contentClass) {
        if (StringUtils.isBlank(contentClass)) {
            return true;
        }

        return PersistenceUtil.getContentClassId(contentClass) != null;
    }

    private void generateTitleIdFiles(Date modifiedSinceDate, String specificTitleIds, String contentClass) {
        logger.info("Generating title ID files...");
        saveTitleIds(parallelBatches, batchSize, modifiedSinceDate, specificTitleIds, contentClass);
    }

    /**
     * Only times and logs the generation; PersistenceUtil writes the ID files that getWorkFiles
     * later finds.
     */
    private void saveTitleIds(int numFiles, int batchSize, Date fromDate, String specificTitleIds, String contentClass) {
        logger.info("Saving title IDs for {} concurrent threads...", numFiles);

        long t1 = System.currentTimeMillis();

        PersistenceUtil.saveTitleIds(numFiles, batchSize, fromDate, specificTitleIds, contentClass);

        long t2 = System.currentTimeMillis();
        logger.info("Done in {} ms.", t2 - t1);
    }

    /**
     * One task per work file, with the pool sized to the file count so all files run at once;
     * returns true when there are no files.
     */
    public boolean startProcessTitleIds() throws Exception {
        List<Integer> workFiles = getWorkFiles();

        if (CollectionUtils.isEmpty(workFiles)) {
            logger.info("No title need to be processed, end title sync process.");
            return true;
        }

        logger.info("Starting {} threads to process title id...", parallelBatches);

        ExecutorService executorService = Executors.newFixedThreadPool(workFiles.size());
        List<Callable<Boolean>> taskList = new ArrayList<>();

        for (Integer workFile : workFiles) {
            String fileName = PREFIX_TITLE_IDS_TXT + workFile + ".txt";
            String logFileName = PREFIX_TITLE_IDS_TXT + workFile + ".log";

            taskList.add(() -> this.processTitleIds(fileName, logFileName));
        }

        // invokeAll blocks until every task has ended, so shutdown afterwards only releases the
        // threads.
        List<Future<Boolean>> futures = executorService.invokeAll(taskList);
        executorService.shutdown();

        // Futures are checked in submission order and the first false result decides; a task that
        // threw makes get rethrow its exception wrapped in an ExecutionException.
        for (Future<Boolean> future : futures) {
            if (Boolean.FALSE.equals(future.get())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Recovery and sync share one reader, so sync starts on the line after the last ID that
     * recovery reached; FINISH is written to the status file only if both succeed.
     */
    private boolean processTitleIds(String fileName, String logFileName) throws Exception {
        PrintWriter logFileWriter = getLogPrintWriter(logFileName);

        TimeMetrics tm = new TimeMetrics();

        // Counts the failed titles of the whole file, across its batches.
        AtomicInteger numFailedTitles = new AtomicInteger();

        // Holds the last processed ID at offset 0 in writeUTF form; opening in rw mode creates it
        // empty, and an empty file marks a fresh start.
        String statusFileName = fileName + ".stat";

        try (RandomAccessFile statusFile = new RandomAccessFile(statusFileName, "rw")) {
            String failedTitlesFileName = fileName + ".failed";
            File failedTitlesFile = new File(failedTitlesFileName);

            List<String> prevFailedTitleIds = new ArrayList<>();

            // The old failed IDs are read before the file is deleted, because this run writes its
            // own failures into a new file of the same name.
            if (failedTitlesFile.exists()) {
                prevFailedTitleIds = getPreviousFailedTitleIds(failedTitlesFileName);
                Files.delete(failedTitlesFile.toPath());
            }

            try (FileWriter failedTitleFileWriter = new FileWriter(failedTitlesFile)) {
                try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
                    boolean recoverStatus = recoverFailedTitleIds(fileName, reader, failedTitleFileWriter,
                        prevFailedTitleIds, tm, logFileWriter, numFailedTitles, statusFile);
                    if (!recoverStatus) {
                        return false;
                    }
                    boolean syncStatus = syncTitleIds(reader, failedTitleFileWriter, tm, logFileWriter, numFailedTitles,
                        statusFile);
                    if (!syncStatus) {
                        return false;
                    }
                    // Writing a shorter string at offset 0 can leave bytes of an older, longer ID
                    // behind, but readUTF only reads as many bytes as the length prefix gives.
                    statusFile.seek(0);
                    statusFile.writeUTF("FINISH");
                    logFileWriter.close();
                }
            }
        }

        return true;
    }

    /**
     * Groups non-blank lines into batches of batchSize and flushes the remainder at end of file,
     * e.g. batchSize 3 and 7 IDs give batches of 3, 3 and 1; lineCount covers only lines read
     * here, so after a resume progress counts from the resume point.
     */
    private boolean syncTitleIds(BufferedReader reader, FileWriter failedTitleFileWriter, TimeMetrics tm,
        PrintWriter logFileWriter, AtomicInteger numFailedTitles, RandomAccessFile statusFile)
        throws Exception {
        long t1 = System.currentTimeMillis();

        List<Long> titleIdList = new ArrayList<>();

        String line = reader.readLine();
        long lineCount = 0;
        while (line != null) {
            line = line.trim();
            if (line.length() < 1) {
                // Skip blank lines
                line = reader.readLine();
                continue;
            }

            lineCount++;
            // A line that is not a whole number throws NumberFormatException, which ends this
            // file's task.
            titleIdList.add(Long.parseLong(line));
            line = reader.readLine();

            // line has already been advanced, so null here means the ID just added was the file's
            // last non-blank line.
            if (titleIdList.size() >= batchSize || line == null) {
                boolean brc = batchProcessTitleId(titleIdList, reader, failedTitleFileWriter, tm, logFileWriter,
                    numFailedTitles, statusFile);

                if (!brc) {
                    return false;
                }

                printProgress(lineCount, t1, tm, logFileWriter);
            }
        }

        // Ids left over when the file ends with blank lines
        if (!titleIdList.isEmpty()) {
            if (!batchProcessTitleId(titleIdList, reader, failedTitleFileWriter, tm, logFileWriter,
                numFailedTitles, statusFile)) {
                return false;
            }
            printProgress(lineCount, t1, tm, logFileWriter);
        }
        return true;
    }

    private boolean recoverFailedTitleIds(String fileName, BufferedReader reader, FileWriter failedTitleFileWriter,
        List<String> prevFailedTitleIds, TimeMetrics tm, PrintWriter logFileWriter, AtomicInteger numFailedTitles,
        RandomAccessFile statusFile) throws Exception {

        if (statusFile.length() == 0) {
            return true;
        }

        logFileWriter.println("Trying to recover...");
        statusFile.seek(0);
        // readUTF reads the length-prefixed string written by writeUTF in addTitle, deleteTitle or
        // processTitleIds.
        String lastProcessedId = statusFile.readUTF();
        // A finished file is skipped, unless it had failed titles: then the whole file is read
        // below, since no line matches FINISH, and those titles are retried.
        if (lastProcessedId.contains("FINISH") && CollectionUtils.isEmpty(prevFailedTitleIds)) {
            logFileWriter.println(fileName + " already finished.");
            reader.skip(Long.MAX_VALUE); // leaves syncTitleIds no line to sync
            failedTitleFileWriter.close();
            return true;
        }

        logFileWriter.println("Last processed title id = " + lastProcessedId);

        long lineCount = 0;
        List<Long> titleIdList = new ArrayList<>();

        String line = reader.readLine();
        while (line != null) {
            lineCount++;
            // Compares the raw, untrimmed line with the stored value, so the match depends on the
            // line having exactly that text.
            boolean isLastProcessedId = lastProcessedId.equals(line);

            if (prevFailedTitleIds.contains(line)) {
                titleIdList.add(Long.parseLong(line));
            }

            // No look-ahead at the last processed ID: the line after it is left for syncTitleIds.
            line = isLastProcessedId ? null : reader.readLine();
            // The batch may be empty when the stored ID is reached; batchSaveOrDeleteTitles then
            // sends nothing. If the stored ID never matches, the whole file is read here and sync
            // gets no lines.
            if (titleIdList.size() >= batchSize || isLastProcessedId || line == null) {
                boolean brc = batchProcessTitleId(titleIdList, reader, failedTitleFileWriter, tm,
                    logFileWriter, numFailedTitles, statusFile);
                if (!brc) {
                    return false;
                }
            }

            if (isLastProcessedId) {
                logFileWriter.println("Skipped " + lineCount + " title IDs.");
                break;
            }
        }
        return true;
    }

    /**
     * On failure it closes the reader, both writers and the status file, so the callers return
     * false at once; on success it clears the list, which the callers reuse for the next batch.
     */
    private boolean batchProcessTitleId(List<Long> titleIdList, BufferedReader reader, FileWriter failedTitleFileWriter,
        TimeMetrics tm, PrintWriter logFileWriter, AtomicInteger numFailedTitles, RandomAccessFile statusFile) throws Exception {
        logFileWriter.println("Processing titleIds = " + titleIdList);

        boolean brc = batchSaveOrDeleteTitles(titleIdList, tm,
            failedTitleFileWriter, logFileWriter, numFailedTitles, statusFile);
        if (!brc) {
            reader.close();
            failedTitleFileWriter.close();
            logFileWriter.close();
            statusFile.close();
            return false;
        }

        titleIdList.clear();
        return true;
    }

    /**
     * Splits by sign: positive IDs are saved, negative ones removed by absolute value, and zero is
     * ignored, e.g. [5, -7, 0] gives add [5] and delete [7].
     */
    private boolean batchSaveOrDeleteTitles(List<Long> titleIdList,
        TimeMetrics tm, FileWriter failedTitleFileWriter, PrintWriter logFileWriter, AtomicInteger numFailedTitles,
        RandomAccessFile statusFile) throws Exception {
        boolean titleProcessed = true;

        List<Long> addTitleIdList = new ArrayList<>();
        List<Long> deleteTitleIdList = new ArrayList<>();
        titleIdList.forEach(titleId -> {
            if (titleId > 0) {
                addTitleIdList.add(titleId);
            }
            if (titleId < 0) {
                deleteTitleIdList.add(Math.abs(titleId));
            }
        });

        // The counter value before this batch shows whether this batch added any failures.
        int failedBefore = numFailedTitles.get();
        try {
            if (!CollectionUtils.isEmpty(addTitleIdList)) {
                numFailedTitles.addAndGet(addTitle(addTitleIdList, tm, statusFile));
            }
            if (!CollectionUtils.isEmpty(deleteTitleIdList)) {
                numFailedTitles.addAndGet(deleteTitle(deleteTitleIdList, tm, statusFile));
            }
            // With numToAbort 10, the file aborts at its 11th failed title.
            if (numFailedTitles.get() > numToAbort) {
                logger.info("Aborting - too many failures, failed title count: {}", numFailedTitles);
                titleProcessed = false;
            }

        } catch (Exception ex) {
            logger.error("process title failed:", ex);
            titleProcessed = false;
        }

        // On failure, or when any of its titles failed, the whole batch is written to the failed
        // file, including IDs that may have succeeded, so that recovery retries every one of them.
        if (!titleProcessed || numFailedTitles.get() > failedBefore) {
            logFileWriter.println("Could not save titles " + titleIdList);
            failedTitleFileWriter.write(StringUtils.join(titleIdList, "\n") + "\n");
        }

        return titleProcessed;
    }

    /**
     * Loads the titles and sends them to Elasticsearch in one transaction, adds the timings to tm
     * and returns the failure count reported by the save.
     */
    private int addTitle(List<Long> titleIdList, TimeMetrics tm, RandomAccessFile statusFile)
        throws Exception {
        Session session = HibernateContext.getContext().getCurrentSession();
        // Taken before beginTransaction so that trans is never null in the finally block, even if
        // beginTransaction throws.
        Transaction trans = session.getTransaction();
        int failedTitleCount = 0;
        try {
            trans = session.beginTransaction();
            long t1 = System.currentTimeMillis();

            List<Title> titleList = PersistenceUtil.getTitleList(titleIdList);

            long t2 = System.currentTimeMillis();
            long dbTime = (t2 - t1);

            failedTitleCount += PersistenceUtil.saveTitleInElasticSearch(titleList);

            long t3 = System.currentTimeMillis();
            long esTime = (t3 - t2);
            tm.count += titleIdList.size();
            tm.db += dbTime;
            tm.es += esTime;
            statusFile.seek(0);
            // The last ID of the batch is stored before commit; a commit failure leaves it
            // recorded, and that is logged and rolled back without raising the returned count.
            statusFile.writeUTF(String.valueOf(titleIdList.get(titleIdList.size() - 1)));

            trans.commit();
        } catch (TransactionException te) {
            logger.info("Fail to commit addTitle() transaction, going to rollack transaction. The commit exception: {}", te.getMessage());
            trans.rollback();
        } finally {
            // Any other exception ends the transaction too, before it reaches the caller.
            if (trans.isActive()) {
                trans.rollback();
            }
        }
        return failedTitleCount;
    }

    /**
     * Mirrors addTitle, but removes the titles and returns the removal failure count.
     */
    private int deleteTitle(List<Long> titleIdList, TimeMetrics tm, RandomAccessFile statusFile)
        throws Exception {
        Session session = HibernateContext.getContext().getCurrentSession();
        Transaction trans = session.getTransaction();
        int failedTitleCount = 0;
        try {
            trans = session.beginTransaction();
            long t1 = System.currentTimeMillis();

            List<Title> titleList = PersistenceUtil.getTitleList(titleIdList);

            long t2 = System.currentTimeMillis();
            long dbTime = (t2 - t1);

            failedTitleCount += PersistenceUtil.removeTitleInElasticSearch(titleList);

            long t3 = System.currentTimeMillis();
            long esTime = (t3 - t2);
            tm.count += titleIdList.size();
            tm.db += dbTime;
            tm.es += esTime;
            // The minus sign makes the stored value match the negative line in the ID file, e.g. a
            // batch from lines -7 and -9 stores "-9".
            String strTitleId = "-" + titleIdList.get(titleIdList.size() - 1);
            statusFile.seek(0);
            statusFile.writeUTF(strTitleId);

            trans.commit();
        } catch (TransactionException te) {
            logger.info("Fail to commit deleteTitle() transaction, going to rollack transaction. The commit exception: {}", te.getMessage());
            trans.rollback();
        } finally {
            // Any other exception ends the transaction too, before it reaches the caller.
            if (trans.isActive()) {
                trans.rollback();
            }
        }
        return failedTitleCount;
    }

    /**
     * Lines are trimmed, and a blank line becomes an empty string that matches no ID line.
     */
    private List<String> getPreviousFailedTitleIds(String fileName) throws IOException {
        List<String> prevFailedTitleIds;
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            prevFailedTitleIds = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                prevFailedTitleIds.add(line);
            }
        }
        return prevFailedTitleIds;
    }

    /**
     * Elapsed time is whole seconds split into minutes and seconds, e.g. 125 s prints 2 min 5 sec;
     * DB and ES are mean milliseconds per title in integer division.
     */
    private void printProgress(long count, long t1, TimeMetrics tm, PrintWriter out) {
        long t2 = System.currentTimeMillis();
        long timeSec = (t2 - t1) / 1000;
        int min = (int) (timeSec / 60);
        int sec = (int) (timeSec - min * 60);

        // With no titles timed since the last reset, nothing is printed and no division by zero
        // occurs.
        if (tm.count != 0) {
            out.println("Count = " + count
                + ", time = " + min + " min " + sec + " sec"
                + ", DB = " + tm.db / tm.count
                + " ms, ES = " + tm.es / tm.count + " ms");
        }
        // Resetting means each printed average covers only the batches since the previous print.
        tm.clear();
    }

    /*
        Writing to a log file rather than sysout or syserr because this is multi-thread app and
        we want to take messages from different threads separately.
     */
    private PrintWriter getLogPrintWriter(String fileName) throws IOException {
        FileWriter fw = new FileWriter(fileName, true); //the true will append the new data
        BufferedWriter bw = new BufferedWriter(fw);
        // Autoflush on println writes each message out as it is logged; append mode keeps the logs
        // of earlier runs.
        return new PrintWriter(bw, true);
    }

    // Find all files named "work/titleIds-XXX.*".
    // Extract "XXX" from names, put all found numbers into a List<Integer>, and return the List<Integer>.
    public static List<Integer> getWorkFiles() {
        List<Integer> workFiles = new ArrayList<>();

        File dir = new File("work");
        if (!dir.exists() && !dir.mkdir()) {
            logger.error("Error: Cannot make directory \"work\"");
            return workFiles;
        }
        if (!dir.isDirectory()) {
            logger.error("Error: \"work\" is not a directory");
            return workFiles;
        }

        File[] allFiles = dir.listFiles((parent, fileName) -> fileName.startsWith("titleIds-"));
        String name;
        Integer workFile;
        for (File f : allFiles) {
            name = f.getName();
            workFile = Integer.parseInt(name.substring(name.indexOf('-') + 1, name.indexOf('.')));
            if (!workFiles.contains(workFile)) {
                workFiles.add(workFile);
            }
        }

        return workFiles;
    }

    /**
     * Refuses to delete while a resync process is found; otherwise deletes the four files for
     * numbers 1 through the count of distinct numbers found, e.g. numbers {1,2,3} remove files 1
     * to 3.
     */
    public static void cleanWorkFiles() {
        List<ProcessUtil.ProcInfo> list = ProcessUtil.getProcessList("com.ericsson.utils.title.ResyncElasticSearchTitlesMain");
        if (!list.isEmpty()) {
            logger.info("Could not clean. Resync utility is running.");
            ProcessUtil.printProcessList(list);
            return;
        }

        logger.info("Cleaning...");
        List<Integer> workFiles = getWorkFiles();
        for (int i = 1; i <= workFiles.size(); i++) {
            deleteFile(ResyncElasticSearchTitlesUtil.PREFIX_TITLE_IDS_TXT + i + ".txt");
            deleteFile(ResyncElasticSearchTitlesUtil.PREFIX_TITLE_IDS_TXT + i + ".txt.stat");
            deleteFile(ResyncElasticSearchTitlesUtil.PREFIX_TITLE_IDS_TXT + i + ".txt.failed");
            deleteFile(ResyncElasticSearchTitlesUtil.PREFIX_TITLE_IDS_TXT + i + ".log");
        }
        logger.info("Done.");
    }

    /**
     * Passes whenever the sync properties load, whatever they contain.
     */
    public static boolean validateDatabase() {
        Properties p = PropertiesUtil.getSyncProperties();
        if (p == null) {
            return false;
        }

        logger.info("Database Properties:");

        return true;
    }

    /**
     * Treats the property as required.
     */
    public static boolean validateProperty(Properties props, String name, String label, String propFileName) {
        return validateProperty(props, name, label, propFileName, true);
    }

    /**
     * A set value is logged with its first colon replaced by a space, e.g. host:5432 logs as host
     * 5432; a missing or blank value fails only when required and otherwise logs a warning and
     * passes.
     */
    public static boolean validateProperty(Properties props, String name, String label, String propFileName,
        boolean required) {
        String str = props.getProperty(name);
        if (str != null && !str.trim().isEmpty()) {
            logger.info("{}: {}", label, str.replaceFirst(":", " "));
            return true;
        }

        String msg = label + " is not set ('" + name + "' property in '" + propFileName + "' file).";
        if (required) {
            logger.info("ERROR: {}", msg);
            return false;
        } else {
            logger.info("WARN: {} Will use default value.", msg);
            return true;
        }
    }

    public static List<ProcessUtil.ProcInfo> getResyncElasticSearchTitlesMainProcess() {
        return ProcessUtil.getProcessList("com.ericsson.utils.title.ResyncElasticSearchTitlesMain");
    }

    private static void deleteFile(String name) {
        File file = new File(name);
        // The delete result is ignored, so a missing file is skipped silently.
        file.delete();
    }

    private String getSpecificTitleIds(String titleIds, String titleIdsFilePath) {
        StringBuilder specificTitleIdBuilder = new StringBuilder();
        if (StringUtils.isNotBlank(titleIds)) {
            specificTitleIdBuilder.append(titleIds.trim());
        }
        if (StringUtils.isNotBlank(titleIdsFilePath)) {
            try (BufferedReader reader = new BufferedReader(new FileReader(titleIdsFilePath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    specificTitleIdBuilder.append(",").append(line.trim());
                }
            } catch (Exception e) {
                logger.error("Failed to read title ids from specific file path: {}", titleIdsFilePath);
                System.exit(1);
            }
        }
        String specificTitleIdStr = specificTitleIdBuilder.toString();
        // With no argument, the file lines begin with a comma, e.g. ",3,4", which is dropped here.
        if (StringUtils.isNotEmpty(specificTitleIdStr) && specificTitleIdStr.startsWith(",")) {
            specificTitleIdStr = specificTitleIdStr.substring(1);
        }
        return specificTitleIdStr;
    }

    /**
     * Geo Titles Re-Sync by last modified date.
     *
     */
    public void startGeoTitlesResync(Date modifiedSinceDate) throws Exception {
        if (!validateDatabase()) {
            throw new IllegalStateException("Invalid Database Properties.");
        }
        try {
            // The last run's work files go first, so its status and failed ids do not carry over
            // to the fresh id files.
            ResyncElasticSearchTitlesUtil.cleanWorkFiles();
            generateTitleIdFiles(modifiedSinceDate, null, null);

            boolean result = startProcessTitleIds();
            logger.info("Finished, titles sync result is {}", result);
            if (!result) {
                throw new IllegalStateException("The titles sync is failed.");
            }
        } finally {
            this.close();
        }
    }

}
