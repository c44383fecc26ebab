/*
 * Copies title records from a PostgreSQL CMS database into a search index through PersistenceUtil,
 * with an on-disk work directory that lets an interrupted run resume. The constructor sets JDBC
 * system properties and builds the persistence context; startTitlesResync then writes numbered
 * title-id files under work/, unless some already exist, and starts one thread per file. Each
 * thread first replays the failures and progress recorded by an earlier run, then reads the rest
 * of its file in batches, saving titles for positive ids and removing them for negative ones. A
 * .stat file holds the last processed id, or FINISH, and a .failed file holds the ids of failed
 * batches. The run ends the JVM with status 0 on success or 1 on abort.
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
import java.text.SimpleDateFormat;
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

	private static final Logger logger = LoggerFactory.getLogger(ResyncElasticSearchTitlesUtil.class);

	/**
	 * Spring context files handed to PersistenceUtil.initializeContext during init.
	 */
	private static final String SPRING_CONTEXT_CONFIG[] = new String[] { "com/sysavio/cms/search/utils/SyncHibernateContext.xml" };

	/**
	 * Failure limit per work file, counted over all batches of that file; once a file's count
	 * exceeds it, that file's thread stops and the run ends as aborted.
	 */
	private int numToAbort;
	private String connectionUrl;
	/**
	 * Number of ids handled per transaction; it is also passed on when the id files are generated.
	 */
	private int batchSize;
	/**
	 * Used as the number of id files to generate; the thread pool is sized by how many work files
	 * actually exist.
	 */
	private int parallelBatches; // number of concurrent threads.

	public ResyncElasticSearchTitlesUtil(String databaseHost, String databasePort) {

		connectionUrl = "jdbc:postgresql://" + databaseHost + ":" + databasePort + "/ttv";
		init();
	}

	/**
	 * Sets the JDBC system properties before initializing the context, then reads the batch
	 * settings; any failure here ends the JVM with status -1.
	 */
	private void init() {
		try {
			// use CMS database
			if (connectionUrl != null) {
				System.setProperty("cms.jdbc.connectionUrl", connectionUrl);
				// Only when the sync properties name no driver class are the username and password
				// taken from the CMS_DB_NAME and CMS_DB_PASSWORD system properties, and the
				// PostgreSQL driver chosen.
				if (StringUtils.isBlank(PropertiesUtil.getSyncProperties().getProperty("cms.jdbc.driverClassName"))) {
					System.setProperty("cms.jdbc.username", System.getProperty("CMS_DB_NAME", "wfs"));
					System.setProperty("cms.jdbc.password", System.getProperty("CMS_DB_PASSWORD", "CHANGE_ME"));
					System.setProperty("cms.jdbc.driverClassName", "org.postgresql.Driver");
				}
			}

			PersistenceUtil.initializeContext(SPRING_CONTEXT_CONFIG);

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
	 * Refuses to start while ProcessUtil lists a ResyncElasticSearchTitlesMain process. When
	 * explicit ids are given, the work files are wiped first, so only those ids are processed and
	 * no old work is resumed.
	 */
	public void startTitlesResync(Date modifiedSinceDate, String titleIds, String titleIdsFilePath) throws Exception {
		List<ProcessUtil.ProcInfo> list = getResyncElasticSearchTitlesMainProcess();
		if (!list.isEmpty()) {
			logger.info("Resync utility is running.");
			ProcessUtil.printProcessList(list);
			return;
		}

		// validate database properties
		if (!validateDatabase()) {
			logger.info("Invalid Database Properties.");
			return;
		}
		String specificTitleIds = getSpecificTitleIds(titleIds, titleIdsFilePath);
		if (StringUtils.isNotEmpty(specificTitleIds)) {
			// if specific title ids passed by parameters, then clean the whole work files.
			cleanWorkFiles();
		}
		// only generate title Id files when the work directory is empty.
		List<Integer> workFiles = getWorkFiles();

		// With files already in work/, the run resumes them, and modifiedSinceDate and the
		// explicit ids are not used for generating anything.
		if (workFiles.isEmpty()) {
			generateTitleIdFiles(modifiedSinceDate, specificTitleIds);
		} else {
			logger.info("Resuming resync...");
		}
		// Both outcomes close the context and end the JVM, so the caller never gets control back.
		boolean result = startProcessTitleIds();
		if (result) {
			logger.info("Finished, titles sync is successful.");
			close();
			System.exit(0);
		} else {
			logger.info("Finished, titles sync is aborted.");
			close();
			System.exit(1);
		}
		logger.info("Done.");
	}

	private void generateTitleIdFiles(Date modifiedSinceDate, String specificTitleIds) {
		logger.info("Generating title ID files...");
		if (modifiedSinceDate != null && StringUtils.isEmpty(specificTitleIds)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			logger.info("Will only sync titles created or modified since " + df.format(modifiedSinceDate));
		}

		saveTitleIds(parallelBatches, batchSize, modifiedSinceDate, specificTitleIds);
	}

	// Get titleIds from CMS database, then save to a disc file.
	private void saveTitleIds(final int numFiles, final int batchSize, Date fromDate, String specificTitleIds) {
		// startProcessTitleIds later reads the generated ids back from work/titleIds-N.txt, one id
		// per line.
		logger.info("Saving title IDs for " + numFiles + " concurrent threads...");

		long t1 = System.currentTimeMillis();

		PersistenceUtil.saveTitleIds(numFiles, batchSize, fromDate, specificTitleIds);

		long t2 = System.currentTimeMillis();

		logger.info("Done in " + (t2 - t1) + " ms.");
	}

	/**
	 * Waits for every per-file task before checking results; invokeAll blocks until all finish.
	 * The first false future gives false, and a task that threw makes future.get throw an
	 * ExecutionException to the caller.
	 */
	public boolean startProcessTitleIds() throws Exception {
		List<Integer> workFiles = getWorkFiles();
		if (CollectionUtils.isEmpty(workFiles)) {
			logger.info("No title need to be processed, end title sync process.");
			return true;
		}

		logger.info("Starting " + parallelBatches + " threads to process title id...");

		// One thread per work file index found.
		ExecutorService executorService = Executors.newFixedThreadPool(workFiles.size());
		List<Callable<Boolean>> taskList = new ArrayList<>();
		for (Integer workFile : workFiles) {
			final String fileName = "work/titleIds-" + workFile + ".txt"; // work/titleIds-#.txt
			final String logFileName = "work/titleIds-" + workFile + ".log";
			taskList.add(() -> processTitleIds(fileName, logFileName));
		}
		List<Future<Boolean>> futures = executorService.invokeAll(taskList);
		executorService.shutdown();
		for (Future<Boolean> future : futures) {
			if (!future.get()) { // if failed, terminate the whole thing
				return false;
			}
		}
		return true;
	}

	/**
	 * Works through one id file in two passes on the same reader: recovery reads up to the line
	 * last recorded in the .stat file, then syncTitleIds continues from the next line. FINISH is
	 * written only after both passes succeed.
	 */
	private boolean processTitleIds(String fileName, String logFileName) throws Exception {
		PrintWriter logFile = getLogPrintWriter(logFileName);

		// Accumulates database and index time per title between progress lines.
		TimeMetrics tm = new TimeMetrics();
		// Counts the failed titles of the whole file, across its batches.
		AtomicInteger numFailedTitles = new AtomicInteger();

		// Recover
		String statusFileName = fileName + ".stat";
		// Mode "rw" creates the file when it is missing, so a zero length marks a file never
		// started.
		RandomAccessFile statusFile = new RandomAccessFile(statusFileName, "rw");

		// get title Ids which have processed failed so far
		String failedTitlesFileName = fileName + ".failed";
		// The earlier failures are kept in memory and the file is deleted and recreated, so it
		// afterwards holds only this run's failures.
		File failedTitlesFile = new File(failedTitlesFileName);
		List<String> prevFailedTitleIds = new ArrayList<>();
		if (failedTitlesFile.exists()) {
			prevFailedTitleIds = getPreviousFailedTitleIds(failedTitlesFileName);
			failedTitlesFile.delete();
		}

		FileWriter failedTitleFile = new FileWriter(failedTitlesFile);// save failed titles to this file

		// Recovery must run before the sync pass, because it consumes the lines that are already
		// done.
		BufferedReader reader = new BufferedReader(new FileReader(fileName)); // all titles to be processed in this thread

		// recover Ids, which has been processed before, but failed, and skip those already processed.
		if (!recoverFailedTitleIds(fileName, reader, failedTitleFile, prevFailedTitleIds, tm, logFile, numFailedTitles, statusFile)) {
			return false;
		}

		if (!syncTitleIds(reader, failedTitleFile, tm, logFile, numFailedTitles, statusFile)) {
			return false;
		}

		reader.close();

		// Recover
		statusFile.seek(0);
		// writeUTF stores a length prefix, so readUTF later reads back exactly FINISH even if a
		// longer id was stored there before.
		statusFile.writeUTF("FINISH");
		failedTitleFile.close();
		statusFile.close();
		logFile.close();

		return true;
	}

	// To sync all titles with specific id file in each thread.
	private boolean syncTitleIds(BufferedReader reader, FileWriter failedTitleFile, TimeMetrics tm, PrintWriter logFile, AtomicInteger numFailedTitles, RandomAccessFile statusFile)
			throws Exception {
		long t1 = System.currentTimeMillis();

		List<Long> titleIdList = new ArrayList<>();
		String line = reader.readLine();

		long lineCount = 0;
		while (line != null) {
			line = line.trim();
			// skip blank lines
			if (line.length() < 1) {
				// Blank lines are neither counted nor parsed.
				line = reader.readLine();
				continue;
			}
			lineCount++;
			// A line that is not a number throws here, which fails this file's task.
			titleIdList.add(Long.parseLong(line));
			line = reader.readLine();
			// A batch is flushed when full or when the last line was read; with batch size 3 and
			// ids 1 to 7, flushes happen after 3, 6 and 7.
			if (titleIdList.size() < batchSize && line != null)
				continue;

			if (!batchProcessTitleId(titleIdList, reader, failedTitleFile, tm, logFile, numFailedTitles, statusFile)) {
				return false;
			}

			printProgress(lineCount, t1, tm, logFile);
		}
		// process ids left over when the file ends with blank lines
		if (!titleIdList.isEmpty()) {
			// When the last id is followed by blank lines, line was not null at the flush check,
			// so the partial batch is still pending here.
			if (!batchProcessTitleId(titleIdList, reader, failedTitleFile, tm, logFile, numFailedTitles, statusFile)) {
				return false;
			}
			printProgress(lineCount, t1, tm, logFile);
		}
		return true;
	}

	private boolean recoverFailedTitleIds(String fileName, BufferedReader reader, FileWriter failedTitleFile, List<String> prevFailedTitleIds, TimeMetrics tm, PrintWriter logFile,
			AtomicInteger numFailedTitles, RandomAccessFile statusFile) throws Exception {

		// The .stat file is written only after a batch, so an empty one means no batch of this
		// file ever ran.
		if (statusFile.length() == 0) {
			// new job, record later
			return true;
		}

		logFile.println("Trying to recover...");
		statusFile.seek(0);
		String lastProcessedId = statusFile.readUTF();
		// "FINISH" is written at offset 0 after the whole file succeeded, so it replaces any
		// stored id. A finished file is skipped, unless it had failed titles: then the whole file
		// is read below, since no line matches FINISH, and those titles are retried.
		if (lastProcessedId.contains("FINISH") && CollectionUtils.isEmpty(prevFailedTitleIds)) {
			// With no failures to retry, every line of a finished file is done.
			logFile.println(fileName + " already finished.");
			reader.skip(Long.MAX_VALUE); // leaves syncTitleIds no line to sync
			failedTitleFile.close();
			return true;
		}

		logFile.println("Last processed title id = " + lastProcessedId);
		long lineCount = 0;
		List<Long> titleIdList = new ArrayList<>();
		String line = reader.readLine();
		while (line != null) {
			lineCount++;
			boolean isLastProcessedId = lastProcessedId.equals(line);

			if (prevFailedTitleIds.contains(line)) {
				titleIdList.add(Long.parseLong(line));
			}
			line = reader.readLine();
			// The flush condition is evaluated first so that a batch is processed only when it is
			// full, when the recorded line is reached, or at end of file; batchProcessTitleId
			// empties the list. Lines are compared untrimmed against the trimmed failed ids.
			if ((titleIdList.size() >= batchSize || isLastProcessedId || line == null) && // order is important !!!
					!batchProcessTitleId(titleIdList, reader, failedTitleFile, tm, logFile, numFailedTitles, statusFile)) {
				return false;
			}

			// Recover, if find finished Id, break
			if (isLastProcessedId) {
				// The reader now stands just after the recorded line, which is where syncTitleIds
				// picks up.
				logFile.println("Skipped " + lineCount + " title IDs.");
				break;
			}

		}
		return true;
	}

	/**
	 * On failure it closes the reader, the failed file, the log and the status file before
	 * returning false, so nothing else may use them afterwards.
	 */
	private boolean batchProcessTitleId(List<Long> titleIdList, BufferedReader reader, FileWriter failedTitleFile, TimeMetrics tm, PrintWriter logFile, AtomicInteger numFailedTitles,
			RandomAccessFile statusFile) throws Exception {
		logFile.println("Processing titleIds = " + titleIdList);
		if (!batchSaveOrDeleteTitles(titleIdList, tm, failedTitleFile, logFile, numFailedTitles, statusFile)) { // try a graceful close

			reader.close();
			failedTitleFile.close();
			logFile.close();
			statusFile.close();
			return false;
		}
		titleIdList.clear();
		return true;
	}

	// positive id, save title
	// if negative id, delete title
	private boolean batchSaveOrDeleteTitles(List<Long> titleIdList, TimeMetrics tm, FileWriter failedTitleFile, PrintWriter logFile, AtomicInteger numFailedTitles, RandomAccessFile statusFile)
			throws Exception {
		// An id of 0 goes into neither list and is skipped. Negative ids are made positive for
		// removal, so -42 removes title 42.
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
		// The counter belongs to one file; this snapshot shows whether this batch added failures.
		int failedBefore = numFailedTitles.get();
		try {
			int numTitleSaved = 0;
			int numTitleRemoved = 0;
			if (!CollectionUtils.isEmpty(addTitleIdList)) {
				numTitleSaved = addTitle(addTitleIdList, tm, statusFile);
				// The count is the file's, so the abort threshold is checked against the failures
				// of all its batches so far.
				numFailedTitles.addAndGet(numTitleSaved);
			}

			if (!CollectionUtils.isEmpty(deleteTitleIdList)) {
				numTitleRemoved = deleteTitle(deleteTitleIdList, tm, statusFile);
				numFailedTitles.addAndGet(numTitleRemoved);
			}

			// The test is strictly greater, so with a limit of 10 the eleventh failure aborts.
			if (numFailedTitles.get() > numToAbort) {
				logger.info("Aborting - too many failures, failed title count: " + numFailedTitles);
				titleProcessed = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			titleProcessed = false;
		}

		// On failure, or when any of its titles failed, the whole batch is written to the failed
		// file, including ids that did succeed, so the next recovery reprocesses all of them.
		if (!titleProcessed || numFailedTitles.get() > failedBefore) {// log the failed titles
			// On failure, or when any title failed, the whole batch is written to the failed file,
			// including ids that did succeed, so the next recovery reprocesses all of them.
			logFile.println("Could not save titles " + titleIdList);
			failedTitleFile.write(StringUtils.join(titleIdList, "\n") + "\n");
		}
		return titleProcessed;
	}

	/**
	 * Returns the failure count reported by PersistenceUtil. Ids with no database row are dropped
	 * by getTitleList but still added to tm.count. A TransactionException is logged and rolled
	 * back here, while other exceptions pass on to batchSaveOrDeleteTitles, which marks the batch
	 * failed.
	 */
	private int addTitle(List<Long> titleIdList, TimeMetrics tm, RandomAccessFile statusFile) throws Exception {
		Session session = HibernateContext.getContext().getCurrentSession();
		Transaction trans = session.getTransaction();

		int failedTitleCount = 0;
		try {
			trans = session.beginTransaction();
			long t1 = System.currentTimeMillis();

			List<Title> titleList = getTitleList(titleIdList);

			long t2 = System.currentTimeMillis();
			long dbTime = t2 - t1;
			failedTitleCount = PersistenceUtil.saveTitleInElasticSearch(titleList);
			long t3 = System.currentTimeMillis();
			long esTime = t3 - t2;

			tm.count = tm.count + titleIdList.size();
			tm.db = tm.db + dbTime;
			tm.es = tm.es + esTime;

			statusFile.seek(0);
			// The status is written before the commit, so it is already on disk even when the
			// commit then fails.
			statusFile.writeUTF(String.valueOf(titleIdList.get(titleIdList.size() - 1)));
			trans.commit();
		} catch (TransactionException te) {
			logger.info("Fail to commit addTitle() transaction, going to rollack transaction. The commit exception:" + te.getMessage());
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
	 * Records the last id with a minus sign so it equals its line in the id file: removing 42 from
	 * line -42 stores -42. In a mixed batch this runs after addTitle, so [5, -6, 7] leaves -6, and
	 * a resume stops at that line, sending 7 through syncTitleIds again.
	 */
	private int deleteTitle(List<Long> titleIdList, TimeMetrics tm, RandomAccessFile statusFile) throws Exception {
		Session session = HibernateContext.getContext().getCurrentSession();
		Transaction trans = session.getTransaction();

		int failedTitleCount = 0;
		try {
			trans = session.beginTransaction();
			long t1 = System.currentTimeMillis();

			List<Title> titleList = getTitleList(titleIdList);

			long t2 = System.currentTimeMillis();
			long dbTime = t2 - t1;

			failedTitleCount = PersistenceUtil.removeTitleInElasticSearch(titleList);

			long t3 = System.currentTimeMillis();
			long esTime = t3 - t2;

			tm.count = tm.count + titleIdList.size();
			tm.db = tm.db + dbTime;
			tm.es = tm.es + esTime;

			// should not add minus sign to title id. Only add it in saving record file
			String strTitleId = "-" + titleIdList.get(titleIdList.size() - 1);

			statusFile.seek(0);
			statusFile.writeUTF(strTitleId);
			trans.commit();
		} catch (TransactionException te) {
			logger.info("Fail to commit deleteTitle() transaction, going to rollack transaction. The commit exception:" + te.getMessage());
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
	 * Ids with no database row are left out, so the result can be shorter than the input.
	 */
	private List<Title> getTitleList(List<Long> titleIdList) {
		List<Title> titleList = new ArrayList<>();
		for (Long titleId : titleIdList) {
			Title title = PersistenceUtil.getTitleFromDB(titleId);
			if (title != null) {
				titleList.add(title);
			}
		}
		return titleList;
	}

	/**
	 * Every line is kept trimmed, blank ones included, in file order.
	 */
	private List<String> getPreviousFailedTitleIds(String fileName) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		String line;
		List<String> prevFailedTitleIds = new ArrayList<>();
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			prevFailedTitleIds.add(line);
		}
		reader.close();
		return prevFailedTitleIds;
	}

	/**
	 * Elapsed time is from the start of the sync pass; 125 seconds print as 2 min 5 sec. DB and ES
	 * are average milliseconds per title since the previous line, by integer division.
	 */
	private void printProgress(long count, long t1, TimeMetrics tm, PrintWriter out) {
		long t2 = System.currentTimeMillis();
		long timeSec = (t2 - t1) / 1000;
		int min = (int) (timeSec / 60);
		int sec = (int) (timeSec - (min * 60));

		// Nothing is printed when no ids were counted, which avoids dividing by zero.
		if (tm.count != 0) {
			out.println("Count = " + count + ", time = " + min + " min " + sec + " sec, DB = " + (tm.db / tm.count) + " ms, ES = " + (tm.es / tm.count) + " ms");
		}

		tm.clear();
	}

	/**
	 * Appends to an existing log, and println flushes at once, so progress lines survive a crash.
	 */
	private PrintWriter getLogPrintWriter(String fileName) throws IOException {
		FileWriter fw = new FileWriter(fileName, true);
		BufferedWriter bw = new BufferedWriter(fw);
		return new PrintWriter(bw, true);
	}

	/**
	 * Creates work/ if missing and returns the distinct numbers found in names like
	 * titleIds-3.txt.stat, in the order listFiles gives them; an empty list means there is nothing
	 * to resume.
	 */
	public static List<Integer> getWorkFiles() {
		List<Integer> workFiles = new ArrayList<>();

		File dir = new File("work");
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				logger.error("Error: Cannot make directory \"work\"");
				return workFiles;
			}
		}
		if (!dir.isDirectory()) {
			logger.error("Error: \"work\" is not a directory");
			return workFiles;
		}

		File[] allFiles = dir.listFiles((File parent, String filename) -> filename.startsWith("titleIds-"));
		for (File f : allFiles) {
			String name = f.getName(); // format = "titleIds-#.*"
			// The number lies between the first '-' and the first '.'; a name without a dot or
			// with a non-numeric part throws here.
			Integer workFile = Integer.parseInt(name.substring(name.indexOf('-') + 1, name.indexOf('.')));
			if (!workFiles.contains(workFile)) {
				workFiles.add(workFile);
			}
		}

		return workFiles;
	}

	/**
	 * Refuses while a ResyncElasticSearchTitlesMain process is listed.
	 */
	public static void cleanWorkFiles() {
		List<ProcessUtil.ProcInfo> list = getResyncElasticSearchTitlesMainProcess();
		if (!list.isEmpty()) {
			logger.info("Could not clean. Resync utility is running.");
			ProcessUtil.printProcessList(list);
			return;
		}
		logger.info("Cleaning...");
		List<Integer> workFiles = getWorkFiles();
		// Deletes the four files of indexes 1 to N, where N is the count of distinct indexes
		// found; indexes {1,2,3} give 1 to 3.
		for (int i = 1; i <= workFiles.size(); i++) {
			deleteFile("work/titleIds-" + i + ".txt");
			deleteFile("work/titleIds-" + i + ".txt.stat");
			deleteFile("work/titleIds-" + i + ".txt.failed");
			deleteFile("work/titleIds-" + i + ".log");
		}
		logger.info("Done.");
	}

	/**
	 * Only checks that the sync properties loaded; it logs a header and returns true otherwise.
	 */
	public static boolean validateDatabase() {
		Properties syncProps = PropertiesUtil.getSyncProperties();

		if (syncProps == null) {
			return false;
		}

		logger.info("Database Properties:");
		return true;
	}

	public static boolean validateProperty(Properties props, String name, String label, String propFileName) {
		return validateProperty(props, name, label, propFileName, true);
	}

	/**
	 * A blank value fails only when required; an optional one logs a warning and passes. A set
	 * value is logged with its first colon turned into a space, so host:5432 shows as host 5432.
	 */
	public static boolean validateProperty(Properties props, String name, String label, String propFileName, boolean required) {
		String str = props.getProperty(name);
		if (str == null || str.trim().isEmpty()) {
			String msg = label + " is not set (" + "'" + name + "' property in '" + propFileName + "' file" + ").";
			if (required) {
				logger.info("ERROR: " + msg);
				return false;
			}
			logger.info("WARN: " + msg + " Will use default value.");
			return true;
		}
		logger.info(label + ": " + str.replaceFirst(":", " "));
		return true;
	}

	/**
	 * Matches running processes by the main class name through ProcessUtil.
	 */
	public static List<ProcessUtil.ProcInfo> getResyncElasticSearchTitlesMainProcess() {
		return ProcessUtil.getProcessList("com.ericsson.utils.title.ResyncElasticSearchTitlesMain");
	}

	/**
	 * The result of delete is ignored, so a missing file is no error.
	 */
	private static void deleteFile(String name) {
		File file = new File(name);
		file.delete();
	}

	private String getSpecificTitleIds(String titleIds, String titleIdsFilePath) {
		StringBuilder specificTitleIdBuilder = new StringBuilder();
		if (StringUtils.isNotEmpty(titleIds)) {
			specificTitleIdBuilder.append(titleIds.trim());
		}

		if (StringUtils.isNotEmpty(titleIdsFilePath)) {
			try (BufferedReader reader = new BufferedReader(new FileReader(titleIdsFilePath));) {
				String line;
				while ((line = reader.readLine()) != null) {
					specificTitleIdBuilder.append(",").append(line.trim());
				}
			} catch (Exception ex) {
				logger.info("Failed to read title ids from specific file path: " + titleIdsFilePath);
				// Going on without those ids could sync every title instead.
				System.exit(1);
			}
		}

		String specificTitleIdStr = specificTitleIdBuilder.toString();
		if (StringUtils.isNotEmpty(specificTitleIdStr) && specificTitleIdStr.startsWith(",")) {
			specificTitleIdStr = specificTitleIdStr.substring(1, specificTitleIdStr.length());
		}

		return specificTitleIdStr;
	}
}
