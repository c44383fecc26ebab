/*
 * Rebuilds the ElasticSearch index from the database. Titles are counted, split into pages of a
 * fixed size, and processed in rounds through two thread pools: one loads each page of titles and
 * the other pushes each loaded page. Each page offset joins a shared sorted set when it is queued
 * and leaves it when its push succeeds. When recording is on, each change rewrites a hidden file
 * in the user's home directory with the lowest pending offset, and a later run resumes from it.
 * initializeContext must run before any task is built, because the tasks use the services and
 * Hibernate context it sets up.
 */
package com.sysavio.cms.search.utils;

import com.ericsson.cms.search.ElasticSearchService;
import com.sysavio.metadatamanager.ITTVDataModelHandler;
import com.sysavio.metadatamanager.customfield.persistence.CustomFieldPersistenceService;
import com.sysavio.metadatamanager.customfield.persistence.ICustomFieldPersistenceService;
import com.sysavio.metadatamanager.util.DataTypeMappingReader;
import com.sysavio.watchpoint.pmm.dao.hibernate.ApplicationContextHelper;
import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.DefaultTitlePersistenceService;
import com.sysavio.watchpoint.pmm.title.TitleManager;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 *  Utility program for resynchronizing the Elastic Search index with the database by querying for existing Titles.
 *
 *  Titles are queried in batches.  Each set of titles modified since an optional provided date is submitted to Elastic
 *  Search for indexing.  Progress is recorded in a file in the user's home directory so that an interrupted run can
 *  be resumed.
 *
 */
public class ResyncTitlesToElasticSearch {

    private static final String OPTION_MAX_TITLES_TO_SYNC = "maxTitlesToSync";
    private static final String OPTION_MAX_ES_WRITE_DELAY = "maxESWriteDelay";
    private static final String OPTION_BATCHES = "batches";
    private static final String OPTION_BATCH_SIZE = "batchSize";
    private static final String OPTION_MODIFIED_SINCE = "modifiedSince";
    private final static Logger logger = LoggerFactory.getLogger(ResyncTitlesToElasticSearch.class);

    /*
     * Set up some defaults here
     */
    public static final String[] LOCAL_CONTEXT_CONFIG = new String[]{"com/sysavio/cms/search/utils/SearchHibernateContext.xml"};
    public static final int DEFAULT_BATCH_SIZE = 100;
    public static final int DEFAULT_BATCH_COUNT = 32;
    /**
     * Ten seconds; passed to each push task when -maxESWriteMillis is absent.
     */
    public static final int DEFAULT_ELASTIC_SEARCH_WRITE_TIMEOUT_MILLIS = 10 * 1000;
    /**
     * Epoch default, meaning no date filter. main compares against this exact instance.
     */
    public static final Date DEFAULT_MODIFIED_SINCE = new Date(0);
    /**
     * Names of the services started through addService, so that shutdownAllServices can stop them;
     * as a HashSet it gives no stop order.
     */
    private static Set<String> startedServiceNames = new HashSet<>();
    /**
     * Offsets of pages that are queued but not yet pushed; sorted so that first() is the resume
     * point. It is read and written only inside the synchronized record methods.
     */
    private static SortedSet<Integer> batchOffsets = new TreeSet<>();
    /**
     * Shared as a static field, but used only on the main thread.
     */
    public static final DateFormat dfModifiedSince = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
    /**
     * False under -all or -modifiedSince; the progress file is then neither read nor written.
     */
    private static boolean recordOffsets = true;
    // Cleared when a batch could not be retrieved or pushed; its offset then stays pending.
    private static boolean allBatchesPushed = true;


    private ResyncTitlesToElasticSearch() {} // enforce noninstantiability


    public static void main(String[] args) throws Exception {
        CommandLine cmd = parseCommandLine(args);

        // -help prints the usage and exits with status 0 before any context or progress file is
        // touched.
        if (cmd.hasOption("help")) {
            final HelpFormatter f = new HelpFormatter();
            f.printHelp(ResyncTitlesToElasticSearch.class.getName(), getCommandLineOptions());
            System.exit(0);
        }

        // if they say 'run all', then they mean 'at the beginning'
        boolean useRecoveryInfo = !cmd.hasOption("all");
        // A value that does not match dfModifiedSince makes parse throw ParseException out of
        // main.
        Date modifiedSince = (cmd.hasOption(OPTION_MODIFIED_SINCE)) ? dfModifiedSince.parse(cmd.getOptionValue(OPTION_MODIFIED_SINCE)) : DEFAULT_MODIFIED_SINCE;
        int titlesPerBatch = (cmd.hasOption(OPTION_BATCH_SIZE)) ? Integer.parseInt(cmd.getOptionValue(OPTION_BATCH_SIZE)) : DEFAULT_BATCH_SIZE;
        int parallelBatches = (cmd.hasOption(OPTION_BATCHES)) ? Integer.parseInt(cmd.getOptionValue(OPTION_BATCHES)) : DEFAULT_BATCH_COUNT;
        final int maxESWriteMillis = ( cmd.hasOption("maxESWriteMillis")) ? Integer.parseInt(cmd.getOptionValue("maxESWriteMillis")) : DEFAULT_ELASTIC_SEARCH_WRITE_TIMEOUT_MILLIS;
        int maxTitlesToSync = cmd.hasOption(OPTION_MAX_TITLES_TO_SYNC) ? Integer.parseInt(cmd.getOptionValue(OPTION_MAX_TITLES_TO_SYNC)) : Integer.MAX_VALUE;
        // This is a reference comparison, so any given -modifiedSince, even the epoch itself,
        // turns resuming off and the run starts from offset 0.
        if( modifiedSince != DEFAULT_MODIFIED_SINCE ) {
            useRecoveryInfo = false;
        }

        // Must be set before retrieveLowestUncompleteBatchOffset, which returns 0 without reading
        // the file when recording is off.
        recordOffsets = useRecoveryInfo;
        Integer progressOffset = retrieveLowestUncompleteBatchOffset();
        // A non-resuming run deletes the old progress file, so its offset cannot be picked up by a
        // later run.
        if( !useRecoveryInfo ) {
            progressOffset = 0;
            deletePersistentFile();
        }

        // Registers the services and the Hibernate context that TitleCountTask and the retrieval
        // tasks depend on.
        initializeContext();

        // The count runs on the main thread, with the resume offset bound to the query's lowestId
        // parameter.
        int countOfTitles = new TitleCountTask(progressOffset, modifiedSince).call();
        // Ceiling division: 1050 titles at 100 per batch give 10 full batches plus 1 partial
        // batch, so 11.
        int batches = (countOfTitles / titlesPerBatch) + ( (countOfTitles % titlesPerBatch != 0) ? 1 :0);
        // A saved offset of 300 at size 100 resumes at page 3, leaving 8 of those 11 batches.
        // Integer division rounds down, so if the batch size changed since the file was written,
        // the restart begins at or before the saved offset.
        int firstPage = progressOffset / titlesPerBatch;
        int batchesAfterRestart = batches - firstPage;

        logger.info("This application will retrieve "+ batchesAfterRestart +" title batches of size "+ titlesPerBatch +" each, modulo the "+
                "modifiedSince and maxTitlesToSync parameter values.");
        if( firstPage != 0 ) {
            logger.info("(Restarting after apparently incompletely indexing titles last time ran.)");
        }

        // Each round queues at most parallelBatches*100 pages (3200 at the default of 32). Rounds
        // run one after another, because doSeveralBatchesInParallel returns only when its round
        // has finished.
        for( int page=firstPage; (page < batches) && ((page - firstPage) * titlesPerBatch) < maxTitlesToSync; page += (parallelBatches * 100) ) {

            // don't let the number of ElasticSearch requests pending exceed maxTitlesToSync
            int titlesSyncedThusFar = (page - firstPage) * titlesPerBatch;
            int maxTitlesThisIteration = Math.max(0, maxTitlesToSync - titlesSyncedThusFar);
            // Rounded up, so the cap can be passed by less than one batch. With maxTitlesToSync
            // 250 at size 100, three batches (up to 300 titles) are queued; then 3200*100 < 250
            // fails and the loop ends.
            int maxBatchesThisIteration = (maxTitlesThisIteration / titlesPerBatch) +  ( (maxTitlesThisIteration % titlesPerBatch != 0) ? 1 :0);
            int numberOfPagesThisIteration = Math.min(
                    maxBatchesThisIteration,
                    Math.min(batches - page, parallelBatches * 100)
                 );

            doSeveralBatchesInParallel(page, parallelBatches, titlesPerBatch, modifiedSince, maxESWriteMillis, numberOfPagesThisIteration);
        }

        // allBatchesPushed is read only after each round's worker threads have been joined, so
        // their writes are visible here.
        System.out.println(allBatchesPushed ? "They've all been pushed successfully."
                : "Some title batches could not be pushed.");

        shutdownAllServices();

        // Exits with status 1 when any batch failed. With recording on, that batch's offset
        // remains in the progress file for the next run.
        System.exit(allBatchesPushed ? 0 : 1);

    }

    /**
     * Runs one round of `pages` consecutive pages starting at firstPage and blocks until every
     * load and push of the round has finished or failed. pages must be at least 1, because the
     * reporting thread waits for a first push submission before it starts counting.
     */
    private static void doSeveralBatchesInParallel(int firstPage, int parallelBatches, final int titlesPerBatch, final Date modifiedSince,
                                                   final int maxESWriteMillis, final int pages) throws Exception {
        // Both pools have parallelBatches threads, so up to that many loads and that many pushes
        // run at once. The completion services hand back results in the order they finish.
        ExecutorService executorForRetrieve = Executors.newFixedThreadPool(parallelBatches);
        final ExecutorCompletionService<Pair<Integer, List<Title>>> ecsRetrieve = new ExecutorCompletionService<>(executorForRetrieve);
        ExecutorService executorForPush = Executors.newFixedThreadPool(parallelBatches);
        final ExecutorCompletionService<Integer> ecsPushToElasticSearch = new ExecutorCompletionService<>(executorForPush);

        for (int page = firstPage; page < firstPage+pages; page++) {
            // The offset is recorded before submission, so it is already pending in the file if
            // the load fails or the process stops mid-batch.
            recordBatchOffsetSubmitted(titlesPerBatch * page);
            ecsRetrieve.submit(new TitleRetrievalTask.Identity(titlesPerBatch * page, titlesPerBatch, modifiedSince));
        }

        logger.info("Starting retrieval of " + pages + " title batches of size " + titlesPerBatch + " each with a unique set of CompletionService objects.");

        final Object threadSyncLock = new Object();
        final AtomicBoolean pushSubmitted = new AtomicBoolean();

        // Takes exactly `pages` retrieved batches in completion order, not page order. Each one is
        // handed to the push pool; a batch that could not be retrieved is handed on as a failed
        // push, so that the second thread still counts `pages` pushes.
        Thread pushSubmittingThread = new Thread() {
            @Override
            public void run() {
                try {
                    for( int ii=pages; ii > 0; ii-- ) {

                        // when ready, submit each batch of titles to ES
                        try {
                            // take() blocks for the next finished load. get() rethrows a load
                            // failure as ExecutionException, which is handled below.
                            Pair<Integer, List<Title>> pair = ecsRetrieve.take().get();
                            Integer offset = pair._1;
                            List<Title> titles = pair._2;

                            if( titles.isEmpty() ) {
                                logger.info("\tbatch at offset "+ offset +" is apparently 0-length");
                            }
                            // An empty batch is still submitted, so the reporter receives a result
                            // for it like any other batch.
                            ecsPushToElasticSearch.submit(new TitleToElasticSearchTask(offset, titles, maxESWriteMillis));
                        } catch (ExecutionException ee) {
                            ecsPushToElasticSearch.submit(() -> { throw ee; });
                        }

                        // Set after every submission, but only the first one matters: it releases
                        // the waiting reporting thread.
                        synchronized (threadSyncLock) {
                            pushSubmitted.set(true);
                            threadSyncLock.notifyAll();
                        }

                    } // and then do the next

                } catch (Exception ee) {
                    // Reached on interruption or on an exception outside the per-batch handling;
                    // the remaining loaded batches are then not handed to the push pool.
                    logger.error("Unexpected error. Cannot deal. Quiting :(", ee);
                }
            }
        };

        Thread pushReportingThread = new Thread() {
            @Override
            public void run() {

                int countSuccessfullyWritten = 0;

                /*
                 * Wait until the first batch has been submitted for pushing to ElasticSearch
                 */
                synchronized (threadSyncLock) {
                    try {
                        // The flag keeps a notification sent before this point from being lost.
                        while( !pushSubmitted.get() ) {
                            threadSyncLock.wait();
                        }
                    } catch( Exception e ) {}
                }

                try {
                    for( int ii=pages; ii > 0; ii-- ) {
                        Integer offset;
                        try {
                            // Blocks for the next finished push. Its Integer result is taken as
                            // the batch offset and marked complete below.
                            offset = ecsPushToElasticSearch.take().get();
                        } catch (ExecutionException ee) {
                            // Its offset stays pending, so a resumed run starts from it.
                            allBatchesPushed = false;
                            logger.error("A title batch could not be retrieved or pushed.", ee);
                            continue;
                        }
                        countSuccessfullyWritten++;
                        logger.info("Titles beginning at offset " + offset + " have been fully written to ElasticSearch. " + countSuccessfullyWritten + "/" + pages + " title batches complete.");
                        // Removes the offset and rewrites the file with the new lowest pending
                        // offset. With {0,100,200} pending, finishing 100 still leaves 0 in the
                        // file; finishing 0 then writes 200.
                        recordBatchOffsetCompleted(offset);
                    }

                } catch (Exception ee) {
                    logger.error("Unexpected error. Cannot deal. Quiting :(", ee);
                }

            }
        };


        pushReportingThread.start();    // start this one first
        Thread.sleep(1000);         // wait 1s for thread to settle
        pushSubmittingThread.start();    // then this one, which will soon notify the other.

        pushSubmittingThread.join();
        pushReportingThread.join();

        executorForRetrieve.shutdown();
        // Waits at most 10 seconds for each pool; the method returns even if threads have not
        // stopped by then.
        executorForRetrieve.awaitTermination(10, TimeUnit.SECONDS);
        executorForRetrieve = null;

        executorForPush.shutdown();
        executorForPush.awaitTermination(10, TimeUnit.SECONDS);
        executorForPush = null;
    }

    /**
     * An unrecognised option makes parse throw ParseException, which main lets propagate.
     */
    private static CommandLine parseCommandLine(String[] args) throws ParseException {
        final Options cliOptions = getCommandLineOptions();

        final CommandLineParser parser = new PosixParser();
        return parser.parse(cliOptions, args);
    }

    /**
     * Shared by parsing and by the -help output, so an option added here appears in both.
     */
    private static Options getCommandLineOptions() {
        final Options cliOptions = new Options();
        cliOptions.addOption("all", false, "If provided, then all titles will be indexed, even if there was a prevoius interrupted run");
        cliOptions.addOption(OPTION_MODIFIED_SINCE, true, "'yyyy-MM-dd HH:mm:ss ZZZZ' formatted date. Any and all items modified since this moment will be re-indexed. If not specified, then modifiation date of titles is ignored.");
        cliOptions.addOption(OPTION_BATCH_SIZE, true, "Number of titles in each processed batch. Defaults to 100.");
        cliOptions.addOption(OPTION_BATCHES, true, "Number of batches to process in parallel. Defaults to " + DEFAULT_BATCH_COUNT + ".");
        cliOptions.addOption("maxESWriteMillis", true, "Maximum wait time for individual ElasticSearch writes, in milliseconds");
        cliOptions.addOption(OPTION_MAX_TITLES_TO_SYNC, true, "Maxiumum number of titles to sync with ElasticSearch");
        cliOptions.addOption("help", false, "Print this command-line option message");
        return cliOptions;
    }

    /**
     * Builds the Spring context from LOCAL_CONTEXT_CONFIG and registers and starts the title
     * persistence, ElasticSearch and title manager services. Then, inside one Hibernate
     * transaction, it loads every custom-field group to refresh the data type mapping.
     */
    private static void initializeContext() {
        final ApplicationContextHelper helper = ApplicationContextHelper.getInstance(LOCAL_CONTEXT_CONFIG);
        final ApplicationContext context = helper.getContext();

        // The bean named TTVSpecHandler must be defined in the context configuration; it is handed
        // to the title persistence service.
        ITTVDataModelHandler assetDataModelHandler = (ITTVDataModelHandler) context.getBean("TTVSpecHandler");
        addService(new DefaultTitlePersistenceService(assetDataModelHandler));
        addService(new ElasticSearchService());
        addService(new TitleManager());

        /*
         * Preload into memory all of the 'Custom Field' data types.
         */
        HibernateContext.getContext().initializeContext();
        Session session = HibernateContext.getContext().getCurrentSession();
        Transaction trans = session.beginTransaction();
        try {
            DataTypeMappingReader mappingReader = DataTypeMappingReader.getInstance();
            ICustomFieldPersistenceService customFieldService = CustomFieldPersistenceService.getInstance(context);
            mappingReader.refreshCustomFieldDataTypeMap(customFieldService.getAllGroups());
        } finally {
            // Committed in finally, so the transaction is closed even when loading the groups
            // throws; the exception still propagates.
            trans.commit();
        }
    }

    /**
     * Looks each recorded name up again in the default registry and stops that service; main calls
     * this once, after the last round.
     */
    private static void shutdownAllServices() {
        for( String serviceName : startedServiceNames ) {
            ServiceRegistry.getDefault().lookup(serviceName).stop();
        }
    }

    /**
     * A name added twice is kept once in startedServiceNames, so that service is stopped once at
     * shutdown.
     */
    public static void addService(Service service) {
        String serviceName = service.getServiceName();
        startedServiceNames.add(serviceName);
        ServiceRegistry.getDefault().register(serviceName, service);
        service.start();
    }



    /**
     * Synchronized on the class together with recordBatchOffsetCompleted, so the set update and
     * the file write act as one step, even though calls come from the main thread and the
     * reporting thread.
     */
    public synchronized static void recordBatchOffsetSubmitted(Integer candidateOffset) {
        batchOffsets.add(candidateOffset);
        recordLowestUncompleteBatchOffset();
    }

    /**
     * Removing an offset that is not present leaves the set unchanged, but the file is still
     * rewritten.
     */
    public synchronized static void recordBatchOffsetCompleted(Integer candidateOffset) {
        batchOffsets.remove(candidateOffset);
        recordLowestUncompleteBatchOffset();
    }


    /**
     * Callers hold the class lock, which guards batchOffsets and the file write.
     */
    private static void recordLowestUncompleteBatchOffset() {
        if( !recordOffsets ) {
            return;
        }
        final File persist = getPersistentFile();
        if( batchOffsets.isEmpty() ) {
            persist.delete(); // no outstanding batches, so delete the progress file
        } else {
            // Overwrites the whole file, so it holds a single number: the smallest pending offset.
            try (final FileWriter fw = new FileWriter(persist)) {
                try (final PrintWriter pw = new PrintWriter(fw)) {
                    pw.println(batchOffsets.first());
                }
            } catch (FileNotFoundException fnfe) {
                System.err.println("Cannot find nor create progress file in user's home directory: " + persist.getAbsolutePath());
                // A failed write ends the whole process with status -1, from whichever thread made
                // the call.
                System.exit(-1);
            } catch( IOException ioe ) {
                System.err.println("Unexpected error opening progress file.");
                ioe.printStackTrace();
                System.exit(-1);
            }
        }
    }


    /**
     * Returns 0, meaning start from the first title, when recording is off, when the file is
     * missing or unreadable, or when its first line is empty or not a number.
     */
    private static Integer retrieveLowestUncompleteBatchOffset() {
        if( !recordOffsets ) {
            return 0;
        }
        final File persist = getPersistentFile();
        try (final FileReader fr = new FileReader(persist)) {
            try (final BufferedReader reader = new BufferedReader(fr)) {
                String line = reader.readLine();
                reader.close();
                return Integer.parseInt(line.trim());
            }
        } catch( NullPointerException npe ) {
            logger.error("File is empty.", npe);
        } catch(IOException | NumberFormatException ie ) {
            logger.error("Unexpected corruption in progress file. Ignoring. Loading all titles.", ie);
        }
        return 0;
    }


    private static void deletePersistentFile() {
        getPersistentFile().delete();
    }

    private static File getPersistentFile() {
        // Resolves to a hidden file named after the class, .ResyncTitlesToElasticSearch, in the
        // user's home directory.
        return new File(System.getProperty("user.home") + System.getProperty("file.separator") + "." + ResyncTitlesToElasticSearch.class.getSimpleName());
    }


}
