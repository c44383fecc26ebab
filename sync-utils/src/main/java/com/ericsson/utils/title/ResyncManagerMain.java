/*
 * Controls a resync of title and workflow data into Elasticsearch by launching shell scripts as
 * child processes, then reporting on, stopping or cleaning up after them. main parses the options,
 * requires Linux, and passes the first argument to doStatus, doStop, doStart or doClean;
 * afterwards it closes the Elasticsearch client if one was made and waits for any launched child
 * that is still alive. State is shared through static fields (parsed command line, database names,
 * geo flag, lazily built client, launched processes) and through the timestamp properties handled
 * by PropertiesUtil, which carry the current host, last runtime, process ids and a cleaning flag
 * from one run to the next. checkResyncStatus merges the title state (stat files in the work
 * folder) and the workflow state (bookmark file) into one ResyncStatus, and every command decides
 * what to do from that value.
 */
package com.ericsson.utils.title;

import com.ericsson.neptune.es.CmsTransportClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.client.transport.TransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResyncManagerMain {

    /**
     * Prefix of the title work files that checkTitlesResyncStatus inspects, and of the log files
     * that clean deletes.
     */
    private static final String TITLE_IDS = "titleIds-";
    /**
     * Absolute bookmark path read by checkWorkflowResyncStatus; the work and log folders used
     * elsewhere are relative to the working directory instead.
     */
    public static final String WORKFLOW_BOOKMARK_TXT = "/opt/sysavio/cms/scripts/sync_utils/work/workflowBookmark.txt";
    /**
     * Key published to Elasticsearch together with STATUS_FAILED when corrupted work files force a
     * reset on a geo site.
     */
    public static final String STATUS = "status";
    public static final String STATUS_FAILED = "Failed";
    public static final String STATUS_SUCCESSFUL = "Successful";
    /**
     * Passed to CmsTransportClient the first time getTransportClient needs a client.
     */
    public static final String ELASTIC_SEARCH_PROPERTIES = "/opt/sysavio/cms/conf/contentMgmt/ElasticSearch.properties";
    private static final String LOG_RESYNC_ERROR = "Resync Status Error!";
    /**
     * Set in main before any command runs; if parsing fails printUsageAndExit ends the JVM, so the
     * command methods never see it unset.
     */
    private static CommandLine cl;
    /**
     * These four connection defaults are replaced only in doStart, from -db, -dp, -wfdb and -wfdp,
     * and only the start and resume methods put them into script commands.
     */
    private static String database = "dbserver";
    private static String databasePort = "5432";
    private static String wfdatabase = "dbserver-workflow";
    private static String wfdatabasePort = "5432";
    /**
     * Built lazily by getTransportClient and closed at the end of main, so runs that never publish
     * or update through Elasticsearch never connect.
     */
    private static CmsTransportClient esClient;
    /**
     * Only doStart sets this, from -g, so status and clean runs treat the site as non-geo and
     * never publish a failed status.
     */
    private static boolean isGeoRedundantSite = false;
    private static final Logger logger = LoggerFactory.getLogger(ResyncManagerMain.class);
    /**
     * Every launched script process is added here so main can wait for the ones still alive before
     * calling System.exit.
     */
    private static final List<Process> cachedProcess = new ArrayList<>(4);

    /**
     * Combined states returned by checkResyncStatus; the title and workflow checks each return a
     * subset of them that checkResyncStatus then merges.
     */
    private enum ResyncStatus {
        READY, RUNNING, STOPPED, NOT_CURRENT_HOST, DONE, CLEANING, ERROR
    }

    /**
     * The command word must be the first argument: with "start -a" cmd is start, while "-a start"
     * reaches the invalid-command branch because args[0] is "-a".
     */
    public static void main(String[] args) throws Exception {
        logger.info("Running ResyncManagerMain ");
        for (String arg : args) {
            logger.info(" < {} >", arg);
        }
        CommandLineParser parser = new BasicParser();
        try {
            cl = parser.parse(getOptions(), args);
        } catch (ParseException e) {
            printUsageAndExit();
        }

        // Checked after parsing so that a bare call or -h prints usage and exits with code 1
        // before the OS check.
        if (args.length == 0 || cl.hasOption("h")) {
            printUsageAndExit();
        }

        checkOS();

        String cmd = args[0];
        if ("status".equalsIgnoreCase(cmd)) {
            doStatus();
        } else if ("stop".equalsIgnoreCase(cmd)) {
            doStop();
        } else if ("start".equalsIgnoreCase(cmd)) {
            doStart();
        } else if ("clean".equalsIgnoreCase(cmd)) {
            doClean();
        } else {
            logger.info("Invalid command: {}", cmd);
            printUsageAndExit();
        }
        // The client exists only if some step called getTransportClient, so the null check skips
        // closing on runs that never connected.
        if (esClient != null) {
            esClient.close();
        }
        // Blocks until each still-running child ends; a child launched by this run therefore keeps
        // the command from returning until the script finishes.
        for (Process process : cachedProcess) {
            if (process.isAlive()) {
                process.waitFor();
            }
        }
        // Exit code 0 is also used when a command returned early after only logging a problem.
        System.exit(0);
    }

    /**
     * -a, -t, -w, -g and -h are plain flags; every other option takes a value, read later with
     * getOptionValue.
     */
    private static Options getOptions() {
        Options options = new Options();

        options.addOption("a", "all", false, "Resyncs all titles and all work orders.");
        options.addOption("s", "starttime", true,
                "All entries that were updated later than starttime are selected for synchronization. Expected format is yyyy-MM-dd HH:mm:ss.");
        options.addOption("t", "titles", false, "Sync titles only.");
        options.addOption("w", "workflow", false, "Sync workflow only.");
        options.addOption("c", "concurrency", true,
                "Sets the number of parallel threads or writing to ElasticSearch. Defaults is 5.");
        options.addOption("q", "queuelimit", true,
                "Sets the internal queue size and intern the SQL query batch size. Defaults is 100.");
        options.addOption("p", "variableprocesslimit", true,
                "Sets max number of process Ids to use in variable instance query, defaults is 50");
        options.addOption("v", "variableconcurrency", true,
                "Sets the number of parallel connections to DB while gathering VARIABLE INSTANCE information. Defaults is 20.");
        options.addOption("g", "geo", false,
                "Only use when running on georedundant site. Keeps ElasticSearch in sync with last database streaming.");
        options.addOption("db", "database", true, "Specifies cms database. Default is dbserver");
        options.addOption("dp", "databaseport", true, "Specifies cms database port. Default is 5432");
        options.addOption("wfdb", "wfdatabase", true, "Specifies workflow database. Default is dbserver-workflow");
        options.addOption("wfdp", "wfdatabaseport", true, "Specifies workflow database port. Default is 5432");
        options.addOption("h", "help", false, "Show help.");
        return options;
    }

    /**
     * Synchronized lazy creation of the one wrapper; every call returns the transport client held
     * by that same wrapper.
     */
    private static synchronized TransportClient getTransportClient() {
        if (esClient == null) {
            esClient = new CmsTransportClient(ELASTIC_SEARCH_PROPERTIES);
        }
        return esClient.getTransportClient();
    }

    /**
     * Only reports, but checkResyncStatus can itself reset the timestamp properties and run clean
     * when it finds corrupted work files, so even STATUS may change files.
     */
    private static void doStatus() throws Exception {
        ResyncStatus status = checkResyncStatus();

        if (status == null) {
            logger.info("Resync status is null, Something went wrong.");
            return;
        }

        switch (status) {
        case NOT_CURRENT_HOST:
            logger.info("Resync is probably running on the other host.");
            break;
        case STOPPED:
            logger.info("Resync is stopped. Please run START to resume.");
            break;
        case RUNNING:
            logger.info("Resync is running.");
            printProcessesList();
            break;
        case DONE:
            logger.info("Resync has completed successfully! Please run CLEAN.");
            break;
        case READY:
            logger.info("Resync is ready to run.");
            break;
        case CLEANING:
            logger.info("Resync is cleaning.");
            break;
        default:
            logger.info(LOG_RESYNC_ERROR);
            break;
        }

    }

    /**
     * Reads the connection overrides, then loops on the status: NOT_CURRENT_HOST (geo), DONE and
     * CLEANING update or re-check state and go round again, READY leaves the switch to launch a
     * fresh resync, STOPPED resumes and waits, RUNNING just reports.
     */
    private static void doStart() throws Exception {
        // -1 means the option was not given; startWorkflowResync adds a tuning flag only for
        // values above zero, so the script's own defaults apply otherwise.
        int concurrency = -1, queueLimit = -1, variableProcessLimit = -1, variableConcurrency = -1;
        Date currentRuntime;
        String hostname = "";
        try {
            // If the lookup fails the name stays empty, and that empty name is what a geo run
            // writes as the current host.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("unKnown Host:{}", hostname);
        }
        // A blank database name aborts the start before any status check or file change.
        if (cl.hasOption("db")) {
            String db = cl.getOptionValue("db");
            if (StringUtils.isBlank(db)) {
                logger.info("Invalid cms database service name, it should not be empty.");
                return;
            }
            database = db;
        }
        if (cl.hasOption("dp")) {
            databasePort = cl.getOptionValue("dp");
        }
        if (cl.hasOption("wfdb")) {
            String db = cl.getOptionValue("wfdb");
            if (StringUtils.isBlank(db)) {
                logger.info("Invalid cms database service name, it should not be empty.");
                return;
            }
            wfdatabase = db;
        }
        if (cl.hasOption("wfdp")) {
            wfdatabasePort = cl.getOptionValue("wfdp");
        }
        if (cl.hasOption("g")) {
            logger.info("GEOREDUNDANCY = TRUE");
            isGeoRedundantSite = true;
        }

        ResyncStatus status = checkResyncStatus();

        // ERROR at this point means checkResyncStatus already reset and cleaned, yet the work
        // folder is still unusable.
        if (status == ResyncStatus.ERROR) {
            logger.info("Resync status is ERROR, Something went wrong.");
            return;
        }

        // One retry counter serves every branch that continues; the fourth increment returns, so
        // at most three re-checks happen in total, whichever branches they came from.
        int i = 0;
        final String logFormatCurrentHost = "Setting currentHost: {}", logFormatCurrentTime = "Setting currentRuntime: {}";
        while (true) {
            switch (status) {
            case NOT_CURRENT_HOST:
                logger.info("Resync is probably running on the other host.");
                // Takeover check: if the recorded runtime is younger than the timeout the other
                // host is treated as active, local syncs are stopped and the start ends. Example
                // with a 30 minute timeout: a runtime 10 minutes old stops here, one 40 minutes
                // old is taken over.
                if (isGeoRedundantSite) {
                    currentRuntime = null;
                    Properties timeProps = PropertiesUtil.readTimeProperties();
                    String currentRun = timeProps.getProperty(PropertiesUtil.KEY_CURRENT_RUNTIME);
                    if (currentRun != null) {
                        try {
                            // Backslashes are removed from the stored text before it is parsed
                            // with colonDF; a parse failure leaves currentRuntime null, which
                            // counts as stale and allows the takeover.
                            currentRuntime = PropertiesUtil.colonDF.parse(currentRun.replaceAll("\\\\", ""));
                        } catch (java.text.ParseException e) {
                            logger.error("parse date time error:", e);
                        }

                    }
                    if (currentRuntime != null && (System.currentTimeMillis() - currentRuntime.getTime()) < TimeUnit.MINUTES
                            .toMillis(PropertiesUtil.getTimeoutMinutes())) {
                        doStop();
                        return;
                    }
                    logger.info("Switching running host to this.");
                    // The host is saved before the re-check so that checkResyncStatus reads this
                    // host as current; if it still does not, the loop retries until the counter
                    // runs out.
                    timeProps.setProperty(PropertiesUtil.KEY_CURRENT_HOST, hostname);
                    PropertiesUtil.saveTimeProperties(timeProps);
                    status = checkResyncStatus();
                    if (++i > 3) {
                        logger.info("Problem switching currentHost! Check timestamp.properties");
                        return;
                    }
                    continue;
                }
                // Only a geo site takes over from the other host.
                return;
            // A resume ignores -a and -s: it stamps host and runtime, restarts only the side whose
            // own status is STOPPED, then blocks polling until the resync ends or stops again.
            case STOPPED:
                logger.info("Last resync was incomplete.");
                Properties timeProps = PropertiesUtil.readTimeProperties();
                if (isGeoRedundantSite) {
                    logger.info(logFormatCurrentHost, hostname);
                    timeProps.setProperty(PropertiesUtil.KEY_CURRENT_HOST, hostname);
                }
                logger.info(logFormatCurrentTime, PropertiesUtil.spaceDF.format(new Date()));
                timeProps.setProperty(PropertiesUtil.KEY_CURRENT_RUNTIME, PropertiesUtil.colonDF.format(new Date()));
                PropertiesUtil.saveTimeProperties(timeProps);
                if (checkTitlesResyncStatus() == ResyncStatus.STOPPED) {
                    logger.info("Resuming titles resync.");
                    resumeTitlesResync();
                }
                // Resuming the workflow depends on the workflow runtime saved when it was first
                // started; without it resumeWorkflowResync logs and skips.
                if (checkWorkflowResyncStatus() == ResyncStatus.STOPPED) {
                    logger.info("Resuming workflow resync.");
                    resumeWorkflowResync();
                }
                waitForCompletion();
                return;
            case RUNNING:
                logger.info("Resync utility is running.");
                printProcessesList();
                return;
            case DONE:
                // On a geo site a fresh runtime means the other host may still be working, so
                // local syncs are stopped; otherwise the finished run is recorded, cleaned, and
                // the status re-checked, normally coming back READY.
                if (isGeoRedundantSite) {
                    String currentRun;
                    currentRuntime = null;
                    currentRun = PropertiesUtil.getStringFromTimeProperties(PropertiesUtil.KEY_CURRENT_RUNTIME);
                    if (currentRun != null) {
                        try {
                            currentRuntime = PropertiesUtil.colonDF.parse(currentRun.replaceAll("\\\\", ""));
                        } catch (java.text.ParseException e) {
                            logger.error("parse data time error:", e);
                        }
                    }
                    if (currentRuntime != null && (System.currentTimeMillis() - currentRuntime.getTime()) < TimeUnit.MINUTES
                            .toMillis(PropertiesUtil.getTimeoutMinutes())) {
                        doStop();
                        return;
                    }
                    PropertiesUtil.updateTimeProperties(getTransportClient());
                    clean();
                    status = checkResyncStatus();

                    if (++i > 3) {
                        logger.info("Problem switching currentHost! Check timestamp.properties");
                        return;
                    }
                    continue;
                }
                logger.info("Previous resync had completed successfully! Running CLEAN.");
                PropertiesUtil.updateTimeProperties(getTransportClient());
                clean();
                status = checkResyncStatus();

                if (++i > 3) {
                    logger.info("Couldn't clean properly! Check file permissions.");
                    return;
                }
                continue;
            // READY is the only case that breaks out of the switch into the launch code below;
            // every other case returns or continues.
            case READY:
                logger.info("Resync utility is ready.");
                break;
            // Nothing is done here besides re-checking, and there is no pause, so the three
            // allowed re-checks follow one another straight away.
            case CLEANING:
                logger.info("Currently cleaning...");
                status = checkResyncStatus();
                if (++i > 3) {
                    logger.info("Couldn't clean properly! Check file permissions.");
                    return;
                }
                continue;
            default:
                logger.info(LOG_RESYNC_ERROR);
                return;
            }

            Date modifiedSince;
            // Resyncs everything.
            if (cl.hasOption("a")) {
                logger.info("ALL = TRUE");

                logger.info("Resyncing from: 1970-01-01:00:00:00");
                // Trace: epoch 0 is never after lastSuccessfulRun, which itself defaults to epoch
                // 0, so this returns epoch 0 and everything is resynced; with the geo flag forced
                // false the result is never null on this path.
                modifiedSince = determineModifiedSince(new Date(0), false);
                final Properties timeProps = PropertiesUtil.readTimeProperties();
                if (isGeoRedundantSite) {
                    logger.info(logFormatCurrentHost, hostname);
                    timeProps.setProperty(PropertiesUtil.KEY_CURRENT_HOST, hostname);
                }

                if (modifiedSince != null) {
                    logger.info(logFormatCurrentTime, PropertiesUtil.spaceDF.format(new Date()));
                    timeProps.setProperty(PropertiesUtil.KEY_CURRENT_RUNTIME, PropertiesUtil.colonDF.format(new Date()));
                }
                PropertiesUtil.saveTimeProperties(timeProps);

                logger.info("Starting Titles Resync.");
                // Both syncs start; the workflow script gets no tuning flags here because the four
                // counters still hold -1 when -a is used.
                startTitleResync(modifiedSince);
                logger.info("Starting Workflow Resync.");
                startWorkflowResync(modifiedSince, concurrency, queueLimit, variableProcessLimit, variableConcurrency);

            }
            // Resyncs modified titles or work orders
            else {
                Date startTime;
                // The value is first parsed as yyyy-MM-dd HH:mm:ss and, failing that, as epoch
                // milliseconds; for example "-s 86400000" gives one day after the epoch, and a
                // negative number exits with code 1.
                if (cl.hasOption("s")) {

                    try {
                        startTime = PropertiesUtil.spaceDF.parse(cl.getOptionValue("s"));
                        logger.info("STARTTIME = {}", PropertiesUtil.spaceDF.format(startTime));
                    } catch (java.text.ParseException e) {
                        long epoch = Long.parseLong(cl.getOptionValue("s"));
                        if (epoch < 0) {
                            logger.info("Invalid date format (yyyy-MM-dd HH:mm:ss): {}", cl.getOptionValue("s"));
                            System.exit(1);
                        }
                        startTime = new Date(epoch);
                        logger.info("STARTTIME = {}", PropertiesUtil.spaceDF.format(startTime));
                    }
                    // For a non-geo run the earlier of the start time and the last successful run
                    // wins, so data changed after a successful run is not skipped.
                    modifiedSince = determineModifiedSince(startTime, isGeoRedundantSite);
                } else {
                    logger.info("Resyncing from: 1970-01-01 00:00:00");
                    modifiedSince = determineModifiedSince(new Date(0), isGeoRedundantSite);
                }
                // Null comes only from the geo path when no database replication is newer than the
                // requested time; then nothing is launched, though the delay and polling below
                // still run.
                if (modifiedSince != null) {
                    Properties timeProps = PropertiesUtil.readTimeProperties();
                    if (isGeoRedundantSite) {
                        logger.info(logFormatCurrentHost, hostname);
                        timeProps.setProperty(PropertiesUtil.KEY_CURRENT_HOST, hostname);
                    }
                    logger.info("MODIFIEDSINCE = {}", PropertiesUtil.spaceDF.format(modifiedSince));
                    logger.info(logFormatCurrentTime, PropertiesUtil.spaceDF.format(new Date()));
                    timeProps.setProperty(PropertiesUtil.KEY_CURRENT_RUNTIME, PropertiesUtil.colonDF.format(new Date()));
                    if (isGeoRedundantSite) {
                        recordStartSyncDate(timeProps);
                    }
                    PropertiesUtil.saveTimeProperties(timeProps);

                    // Part selection: no -t or -w starts both, -t alone only titles, -w alone only
                    // workflow, and both flags start both.
                    if (cl.hasOption("t") || !cl.hasOption("w")) {
                        logger.info("Starting Titles Resync.");
                        startTitleResync(modifiedSince);
                    }
                    if (cl.hasOption("w") || !cl.hasOption("t")) {
                        if (cl.hasOption("c")) {
                            concurrency = Integer.parseInt(cl.getOptionValue("c"));
                        }
                        if (cl.hasOption("q")) {
                            queueLimit = Integer.parseInt(cl.getOptionValue("q"));
                        }
                        if (cl.hasOption("p")) {
                            variableProcessLimit = Integer.parseInt(cl.getOptionValue("p"));
                        }
                        if (cl.hasOption("v")) {
                            variableConcurrency = Integer.parseInt(cl.getOptionValue("v"));
                        }
                        logger.info("Starting Workflow Resync.");
                        startWorkflowResync(modifiedSince, concurrency, queueLimit, variableProcessLimit, variableConcurrency);
                    }
                }
            }
            // Gives the scripts time to begin; a poll before either has created stat files or a
            // running process would read READY and end the wait at once.
            TimeUnit.SECONDS.sleep(PropertiesUtil.getStatusCheckInitialDelay());
            waitForCompletion();
            // Leaves the outer loop after a single launch-and-wait pass.
            break;
        }

    }

    /**
     * Stores the start time in colonDF form in the passed properties, which the caller then saves,
     * and publishes the start time in spaceDF form to Elasticsearch with an empty end date and
     * status.
     */
    private static void recordStartSyncDate(Properties timeProps) throws Exception {
        logger.info("Setting startSyncDate: {}", PropertiesUtil.spaceDF.format(new Date()));
        timeProps.setProperty(PropertiesUtil.START_SYNC_DATE, PropertiesUtil.colonDF.format(new Date()));
        final Map<String, Object> kv = new HashMap<>(3);
        kv.put(PropertiesUtil.START_SYNC_DATE, PropertiesUtil.spaceDF.format(new Date()));
        kv.put(PropertiesUtil.END_SYNC_DATE, "");
        kv.put(STATUS, "");
        PropertiesUtil.publishReplicationTimeToEs(getTransportClient(), kv);
    }

    /**
     * The date is passed in colonDF form and the script runs through bash from the scripts folder;
     * its pid is stored under the title key for stop, status and liveness checks. Failures are
     * only logged, so the workflow start that follows still runs.
     */
    private static void startTitleResync(Date modifiedSince) {

        String contentCommand = "./content_elasticsearch_sync.sh start -db " + database + " -dp " + databasePort + " -modifiedSince \""
                + PropertiesUtil.colonDF.format(modifiedSince) + "\"";
        logger.info("content command: {}", contentCommand);
        Process process;
        try {
            process = Runtime.getRuntime().exec(getCommandArray(contentCommand));
            int processId = ProcessUtil.getProcessId(process);
            PropertiesUtil.updateTimeProperties(PropertiesUtil.KEY_TITLE_SYNC_PID, processId);
            ProcessUtil.printProcessLog("StartTitleRsync", process);
            cachedProcess.add(process);
        } catch (Exception e) {
            logger.error("Error in executing content_elasticsearch_sync.sh script to start title sync!", e);
        }
    }

    /**
     * Runs the command through bash -c after changing into the scripts folder, so the relative ./
     * script paths resolve wherever this program was started.
     */
    private static String[] getCommandArray(String command) {
        return new String[] { "/bin/bash", "-c", "cd /opt/sysavio/cms/scripts/sync_utils/bin; " + command };
    }

    /**
     * Polls until the resync ends: READY or DONE records the finished run and falls through to
     * clean, STOPPED returns without cleaning so START can resume later, and NOT_CURRENT_HOST
     * stops the local syncs and returns, also without cleaning.
     */
    private static void waitForCompletion() throws Exception {
        while (true) {
            logger.info("\n\n--------------------------------------\n\n");
            logger.info("Query time: {}", PropertiesUtil.spaceDF.format(new Date()));
            ResyncStatus resyncStatus = checkResyncStatus();
            if (resyncStatus == ResyncStatus.READY || resyncStatus == ResyncStatus.DONE) {
                PropertiesUtil.updateTimeProperties(getTransportClient());
                break;
            } else if (resyncStatus == ResyncStatus.STOPPED) {
                return;
            } else if (resyncStatus == ResyncStatus.NOT_CURRENT_HOST) {
                doStop();
                return;
            }
            logger.info("\n");
            printProcessesList();

            // Refreshing the runtime on every poll acts as a heartbeat; the other host's takeover
            // check in doStart compares this timestamp against the timeout.
            if (isGeoRedundantSite) {
                Properties timeProps = PropertiesUtil.readTimeProperties();
                logger.info("Setting currentRuntime: {}", PropertiesUtil.spaceDF.format(new Date()));
                timeProps.setProperty(PropertiesUtil.KEY_CURRENT_RUNTIME, PropertiesUtil.colonDF.format(new Date()));
                PropertiesUtil.saveTimeProperties(timeProps);
            }
            try {
                TimeUnit.SECONDS.sleep(PropertiesUtil.getQuerySeconds());
            } catch (InterruptedException e) {
                logger.error("wait fro complete interrupted", e);
                // The interrupt flag is restored, and the loop break still leads to clean.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Resync is done. So we can clean it now.
        clean();
    }

    /**
     * Refuses while RUNNING or CLEANING; every other status, including STOPPED and
     * NOT_CURRENT_HOST, ends in clean, which discards the work files a resume would need. A DONE
     * run is first recorded through updateTimeProperties.
     */
    private static void doClean() throws Exception {
        ResyncStatus status = checkResyncStatus();
        if (status == null) {
            logger.info("Resync status is null, Something went wrong.");
            return;
        }
        switch (status) {
        case NOT_CURRENT_HOST:
            logger.info("Resync utility is probably running on the other host.");
            break;
        case STOPPED:
            logger.info("Previous resync was incomplete.");
            break;
        case RUNNING:
            logger.info("Resync is running! Please run STOP before cleaning.");
            printProcessesList();
            return;
        case DONE:
            logger.info("Resync has completed successfully!");
            PropertiesUtil.updateTimeProperties(getTransportClient());
            break;
        case READY:
            logger.info("Resync utility is ready.");
            break;
        case CLEANING:
            logger.info("Resync utility is currently cleaning.");
            return;
        default:
            logger.info(LOG_RESYNC_ERROR);
            break;
        }
        clean();
    }

    /**
     * Kills both syncs by their stored pids and leaves the work files in place, so a later check
     * can report STOPPED and START can resume.
     */
    private static void doStop() {
        killTitleSyncProcess();
        killWorkflowSyncProcess();
    }

    /**
     * A missing stored pid skips the kill and still logs "stopped"; only a kill that reports
     * failure logs the failure message.
     */
    private static void killWorkflowSyncProcess() {
        logger.info("Stopping workflow resync...");
        Integer workflowSyncPid = PropertiesUtil.getIntFromTimeProperties(PropertiesUtil.KEY_WORKFLOW_SYNC_PID);
        if (workflowSyncPid != null && !ProcessUtil.kill(workflowSyncPid)) {
            logger.info("Workflow sync stop failed.");
        } else {
            logger.info("Workflow sync stopped.");
        }
    }

    private static void killTitleSyncProcess() {
        logger.info("Stopping titles resync...");
        Integer titleSyncPid = PropertiesUtil.getIntFromTimeProperties(PropertiesUtil.KEY_TITLE_SYNC_PID);
        if (titleSyncPid != null && !ProcessUtil.kill(titleSyncPid)) {
            logger.info("Titles sync stopped failed.");
        } else {
            logger.info("Titles sync stopped.");
        }
    }

    /**
     * Kills the title sync, sets the cleaning flag so concurrent status checks report CLEANING,
     * then repeats deletion passes three seconds apart until one pass deletes every selected file.
     * The loop ends only when every deletion in a pass succeeded, so the returned value is true
     * whenever this method returns.
     */
    private static boolean clean() throws Exception {
        boolean cleanStatus = false;
        killTitleSyncProcess();

        logger.info("Cleaning...");
        Properties timeProps = PropertiesUtil.readTimeProperties();
        logger.info("Setting isCleaning: true");
        timeProps.setProperty(PropertiesUtil.KEY_IS_CLEANING, "true");
        PropertiesUtil.saveTimeProperties(timeProps);

        // Resolved against the working directory, the same folders that checkTitlesResyncStatus
        // creates and reads.
        File workDir = new File("work");
        File logDir = new File("log");
        while (!cleanStatus) {
            cleanStatus = true;
            // timestamp.properties is kept because it holds the host, runtime, pid and
            // cleaning-flag state that this method and the status checks read and write.
            File[] allWorkFiles = workDir.listFiles((dir, name) -> !"timestamp.properties".equals(name));
            if (allWorkFiles != null) {
                for (File file : allWorkFiles) {
                    cleanStatus &= deleteFile(file);
                }
            }

            // Removes title id logs and logs whose names start with "work"; other log files stay.
            File[] allLogFiles = logDir.listFiles((dir, name) -> name.startsWith(TITLE_IDS) || name.startsWith("work"));
            if (allLogFiles != null) {
                for (File file : allLogFiles) {
                    cleanStatus &= deleteFile(file);
                }
            }
            File[] allGeoLogFiles = logDir.listFiles((dir, name) -> name.startsWith("geo_sync_"));
            if (allGeoLogFiles != null) {
                // Sorted oldest first so the loop keeps the six newest geo_sync_ logs. Example:
                // nine files give indexes 0 to 2 deleted and six kept; six or fewer files delete
                // nothing.
                Arrays.sort(allGeoLogFiles, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < allGeoLogFiles.length - 6; i++) {
                    cleanStatus &= deleteFile(allGeoLogFiles[i]);
                }
            }
            // A file that can never be deleted keeps this loop running, pausing three seconds
            // between passes.
            if (!cleanStatus) {
                TimeUnit.SECONDS.sleep(3);
            }

        }
        logger.info("Done cleaning.");
        // Re-read before saving so values written by other calls since the flag was set are kept;
        // only the cleaning flag is removed.
        timeProps = PropertiesUtil.readTimeProperties();
        logger.info("Removing isCleaning");
        timeProps.remove(PropertiesUtil.KEY_IS_CLEANING);
        PropertiesUtil.saveTimeProperties(timeProps);
        return cleanStatus;
    }

    /**
     * deleteIfExists returns false when the file is already gone, so such a file fails this pass;
     * the next pass no longer lists it. IOExceptions are swallowed and also count as failure.
     */
    private static boolean deleteFile(File file) {
        logger.info("Deleting {} ...", file.getName());
        try {
            if (Files.deleteIfExists(file.toPath())) {
                return true;
            } else {
                logger.info("Could not delete {} !!!", file.getName());
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Chooses the date a resync starts from. Non-geo example: requested day 10 and last successful
     * run day 7 gives day 7, while requested day 3 gives day 3. On a geo site the requested date
     * only gates the run, and the earlier of last replication and last successful run is returned.
     */
    private static Date determineModifiedSince(Date newModifiedSince, boolean isGeoredundantSite) throws Exception {

        // Every call in this file passes a non-null date, so the delegation to
        // getModifiedSinceDate is not reached from here.
        if (newModifiedSince == null) {
            try {
                return PropertiesUtil.getModifiedSinceDate(null);
            } catch (Exception ex) {
                logger.info(ex.getMessage());
                return null;
            }
        } else {
            Properties timeProps = PropertiesUtil.readTimeProperties();
            Date lastSuccessfulRun, lastDBReplication;

            lastSuccessfulRun = parseDate(timeProps, PropertiesUtil.KEY_LAST_SUCCESSFUL_RUN, "Last modification time");
            if (lastSuccessfulRun == null) {
                logger.info("No lastSuccessfulRun. Defaulting to: 1970-01-01 00:00:00");
                // set a default date if null
                lastSuccessfulRun = new Date(0);
            }

            if (isGeoredundantSite) {
                lastDBReplication = parseDate(timeProps, PropertiesUtil.KEY_LAST_DB_REPLICATION, "Last database replication time");
                if (lastDBReplication == null) {
                    logger.info("No lastDBReplication. Defaulting to: 1970-01-01 00:00:00");
                    // set a default date if null
                    lastDBReplication = new Date(0);
                }
                // Geo gate: a requested date at or before the last recorded replication means
                // there is nothing new to sync, and null tells doStart to launch nothing.
                if (!newModifiedSince.after(lastDBReplication)) {
                    logger.info("Old replication date: {}", PropertiesUtil.spaceDF.format(lastDBReplication));
                    logger.info("New replication date: {}", PropertiesUtil.spaceDF.format(newModifiedSince));
                    logger.info("No database replication since {}", PropertiesUtil.spaceDF.format(lastDBReplication));
                    logger.info("Resync utility will not run.");
                    return null;
                }
                logger.info("Old replication date: {}", PropertiesUtil.spaceDF.format(lastDBReplication));
                logger.info("New replication date: {}", PropertiesUtil.spaceDF.format(newModifiedSince));
                logger.info("Last successful run: {}", PropertiesUtil.spaceDF.format(lastSuccessfulRun));
                // Example: last replication day 5 and last successful run day 8 gives day 5;
                // replication day 9 and run day 8 gives day 8.
                return (lastDBReplication.after(lastSuccessfulRun)) ? lastSuccessfulRun : lastDBReplication;
            } else {
                logger.info("Last successful run: {}", PropertiesUtil.spaceDF.format(lastSuccessfulRun));
                logger.info("New run: {}", PropertiesUtil.spaceDF.format(newModifiedSince));
                return (newModifiedSince.after(lastSuccessfulRun)) ? lastSuccessfulRun : newModifiedSince;
            }
        }
    }

    /**
     * Needs valid database properties first; the script is started directly rather than through
     * getCommandArray, so ./bin resolves against the working directory, and its pid replaces the
     * stored title pid.
     */
    private static void resumeTitlesResync() {
        if (!ResyncElasticSearchTitlesUtil.validateDatabase()) {
            logger.info("Invalid Database Properties.");
            return;
        }
        logger.info("Resuming title resync...");
        Process process;
        try {
            process = Runtime.getRuntime().exec("./bin/content_elasticsearch_sync.sh resume -db " + database + " -dp " + databasePort);
            int processId = ProcessUtil.getProcessId(process);
            PropertiesUtil.updateTimeProperties(PropertiesUtil.KEY_TITLE_SYNC_PID, processId);
            ProcessUtil.printProcessLog("ResumeTitleRsync", process);
            cachedProcess.add(process);
        } catch (Exception e) {
            logger.error("Error in executing content_elasticsearch_sync.sh script to resume title sync!", e);
        }

    }

    /**
     * The start time goes to the workflow script in spaceDF form, unlike the colonDF form used for
     * titles; an IOException while launching returns before the runtime is recorded, while other
     * exceptions propagate to the caller.
     */
    private static void startWorkflowResync(Date date, int concurrency, int queueLimit, int variableProcessLimit, int variableConcurrency)
            throws Exception {
        String workflowCommand = "./workflow_elasticsearch_sync.sh " + wfdatabase + " -port " + wfdatabasePort;
        workflowCommand += " -starttime \"" + PropertiesUtil.spaceDF.format(date) + "\"";
        if (concurrency > 0) {
            workflowCommand += " -concurrency " + concurrency;
        }
        if (queueLimit > 0) {
            workflowCommand += " -queuelimit " + queueLimit;
        }
        if (variableProcessLimit > 0) {
            workflowCommand += " -variableprocesslimit " + variableProcessLimit;
        }
        if (variableConcurrency > 0) {
            workflowCommand += " -variableconcurrency " + variableConcurrency;
        }
        logger.info("Workflow command: {}", workflowCommand);

        Process process;
        try {
            process = Runtime.getRuntime().exec(getCommandArray(workflowCommand));

            int processId = ProcessUtil.getProcessId(process);
            PropertiesUtil.updateTimeProperties(PropertiesUtil.KEY_WORKFLOW_SYNC_PID, processId);
            ProcessUtil.printProcessLog("StartWorkflowRsync", process);
            cachedProcess.add(process);
        } catch (IOException e) {
            logger.info("Error in executing workflow script!", e);
            return;
        }

        Properties timeProps = PropertiesUtil.readTimeProperties();
        // This saved start time is what getWorkflowRuntime reads back when a STOPPED workflow is
        // resumed.
        timeProps.setProperty(PropertiesUtil.KEY_WORKFLOW_RUNTIME, PropertiesUtil.spaceDF.format(date));
        PropertiesUtil.saveTimeProperties(timeProps);
        logger.info("Workflow resync started running.");
    }

    /**
     * Restarts the workflow script with the originally saved start time and no tuning flags, reads
     * its output until a start marker appears, then checks the process list for the synchronizer
     * to decide what to log.
     */
    private static void resumeWorkflowResync() throws Exception {
        Date date = getWorkflowRuntime();
        if (date == null) {
            logger.info("Can't resume workflow! Property was deleted.");
            return;
        }

        String workflowCommand = "./workflow_elasticsearch_sync.sh " + wfdatabase + " -port " + wfdatabasePort;
        workflowCommand += " -starttime \"" + PropertiesUtil.spaceDF.format(date) + "\"";
        logger.info("Workflow command: {}", workflowCommand);

        Process process = Runtime.getRuntime().exec(getCommandArray(workflowCommand));
        int processId = ProcessUtil.getProcessId(process);
        PropertiesUtil.updateTimeProperties(PropertiesUtil.KEY_WORKFLOW_SYNC_PID, processId);
        ProcessUtil.printProcessLog("ResumeWorkflowRsync", process);
        cachedProcess.add(process);

        try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;

            // Reading stops at the marker line; if the script never prints it, the loop ends only
            // when the process closes its output.
            while ((line = input.readLine()) != null) {
                logger.info(line);
                if (line.contains("WFSElasticSearchService.start()")) {
                    break;
                }
            }
        } catch (IOException e) {
            logger.error("Error in executing workflow script!", e);
            return;
        }

        if (ProcessUtil.getProcessList("WoRdbmsToEsSynchronizer").isEmpty()) {
            logger.info("Workflow resync did not run!");
        } else {
            logger.info("Workflow resync started running.");
        }

    }

    /**
     * Any failure, including a missing property or unparseable text, is logged and returns null,
     * which determineModifiedSince replaces with epoch 0.
     */
    private static Date parseDate(Properties props, String name, String label) {
        ResyncElasticSearchTitlesUtil.validateProperty(props, name, label, "timestamp.properties", false);
        try {
            Date date = PropertiesUtil.colonDF.parse(props.getProperty(name));
            if (date == null) {
                throw new InvalidParameterException();
            }
            return date;
        } catch (Exception e) {
            logger.info("Date unparseable: {}", props.getProperty(name));
            return null;
        }
    }

    /**
     * Called after the usage check, so -h and a bare call print help on any OS, while every
     * command requires Linux.
     */
    private static void checkOS() {
        if (!ProcessUtil.isLinux()) {
            logger.info("Unsupported operating system, Can only run on Linux");
            System.exit(1);
        }
    }

    /**
     * Prints the command list and option help to standard output, then ends the JVM with code 1,
     * so callers never continue after it.
     */
    private static void printUsageAndExit() {
        console("elasticsearch_sync");
        console("Usage: cmscli sync-utils elasticsearch_sync");
        console("Commands:");
        console("  START");
        console("  STOP");
        console("  STATUS");
        console("  CLEAN");
        HelpFormatter help = new HelpFormatter();
        help.setSyntaxPrefix("");
        help.printHelp("Options:", getOptions());
        System.exit(1);
    }

    private static void console(String str) {
        System.out.println(str);
    }

    /**
     * Checks in priority order: cleaning flag, then current host, then the two part statuses.
     * Merge examples: READY with READY gives READY; any STOPPED gives STOPPED; otherwise any
     * RUNNING gives RUNNING; title DONE with workflow READY gives DONE.
     */
    private static ResyncStatus checkResyncStatus() throws Exception {

        if (PropertiesUtil.isCleaning()) {
            logger.info("Resync Status: {}", ResyncStatus.CLEANING);
            logger.info("Resync is currently cleaning.");
            return ResyncStatus.CLEANING;
        }

        if (!PropertiesUtil.isCurrentHost()) {
            logger.info("Resync Status: {}", ResyncStatus.NOT_CURRENT_HOST);
            logger.info("Resync is probably still running on other host.");
            return ResyncStatus.NOT_CURRENT_HOST;
        }

        ResyncStatus titleStatus = checkTitlesResyncStatus();
        ResyncStatus workflowStatus = checkWorkflowResyncStatus();

        // Corrupted state resets the timestamp properties, publishes Failed on a geo site, cleans,
        // then evaluates the status again from scratch.
        if (titleStatus == ResyncStatus.ERROR || workflowStatus == ResyncStatus.ERROR) {
            logger.info("Resync Status: Corrupted work files!");
            logger.info("Resetting timestamp.properties.");
            PropertiesUtil.resetTimeProperties();
            if (isGeoRedundantSite) {
                PropertiesUtil.publishReplicationTimeToEs(getTransportClient(), STATUS, STATUS_FAILED);
            }
            clean();
            // Cleaning cannot mend the work folder itself, e.g. a plain file named work: that
            // stays ERROR instead of being cleaned again.
            if (checkTitlesResyncStatus() == ResyncStatus.ERROR) {
                return ResyncStatus.ERROR;
            }
            return checkResyncStatus();
        }

        logger.info("Content Resync Status: {}", titleStatus);
        logger.info("Workflow Resync Status: {}", workflowStatus);

        // Both parts must be READY for READY; a single finished part with the other READY counts
        // as DONE, which leads START and CLEAN into cleaning.
        if (titleStatus == ResyncStatus.READY && workflowStatus == ResyncStatus.READY) {
            return titleStatus;
        } else if (titleStatus == ResyncStatus.STOPPED || workflowStatus == ResyncStatus.STOPPED) {
            return ResyncStatus.STOPPED;
        } else if (titleStatus == ResyncStatus.RUNNING || workflowStatus == ResyncStatus.RUNNING) {
            return ResyncStatus.RUNNING;
        } else if (titleStatus == ResyncStatus.DONE || workflowStatus == ResyncStatus.DONE) {
            return ResyncStatus.DONE;
        }
        return ResyncStatus.ERROR;
    }

    /**
     * Logs the stored pids only; it does not check whether those processes are alive.
     */
    private static void printProcessesList() {
        String titleSyncPid = PropertiesUtil.getStringFromTimeProperties(PropertiesUtil.KEY_TITLE_SYNC_PID);
        if (titleSyncPid != null) {
            logger.info("titleSyncProcess status:{}", titleSyncPid);
        }
        String workflowSyncPid = PropertiesUtil.getStringFromTimeProperties(PropertiesUtil.KEY_WORKFLOW_SYNC_PID);
        if (workflowSyncPid != null) {
            logger.info("workflowSyncProcess status:{}", workflowSyncPid);
        }
    }

    // Creates the work and log folders if they are missing. If there are no title work files, returns
    // ResyncStatus.READY. Every ".stat" file is checked for "FINISH"; if one lacks it, the resync is RUNNING
    // while the title sync process is alive and STOPPED otherwise. If all are finished, returns DONE.
    private static ResyncStatus checkTitlesResyncStatus() {

        File workDir = new File("work");
        // Missing folders are created here, so a status check on a fresh install ends in READY
        // rather than an error.
        if (!workDir.exists()) {
            if (!workDir.mkdir()) {
                logger.info("Error: Cannot make directory \"work\"");
                return ResyncStatus.ERROR;
            }
        }

        File logDir = new File("log");
        if (!logDir.exists()) {
            if (!logDir.mkdir()) {
                logger.info("Error: Cannot make directory \"log\"");
                return ResyncStatus.ERROR;
            }
        }

        // Covers the case where "work" exists but is a plain file, which the mkdir step above
        // would not notice.
        if (!workDir.isDirectory()) {
            logger.info("Error: \"work\" is not a directory");
            return ResyncStatus.ERROR;
        }

        // Only names with the title prefix are listed; of those, only names containing ".stat" are
        // read, the rest are ignored.
        File[] allFiles = workDir.listFiles(pathname -> pathname.getName().startsWith(TITLE_IDS));
        if (allFiles.length == 0) {
            return ResyncStatus.READY;
        }

        for (File file : allFiles) {
            String statusFileContent;
            if (file.getName().contains(".stat")) {
                try (InputStream in = new FileInputStream(file)) {
                    statusFileContent = IOUtils.toString(in, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    logger.info(String.format("ERROR: reading stat file [%s] error: %s", file.getAbsolutePath(), e.getMessage()));
                    // An unreadable stat file is handled like an unfinished one: RUNNING while the
                    // stored title process is alive, otherwise STOPPED.
                    return isProcessRunning(PropertiesUtil.KEY_TITLE_SYNC_PID) ? ResyncStatus.RUNNING : ResyncStatus.STOPPED;
                }
                if (!statusFileContent.contains("FINISH")) {
                    return isProcessRunning(PropertiesUtil.KEY_TITLE_SYNC_PID) ? ResyncStatus.RUNNING : ResyncStatus.STOPPED;
                }
            }
        }
        return ResyncStatus.DONE;
    }

    /**
     * Besides answering, this removes the stored pid key when the process is not running, so later
     * stop and status calls no longer see a stale pid.
     */
    private static boolean isProcessRunning(String key) {
        if (ProcessUtil.isProcessRunning(PropertiesUtil.getIntFromTimeProperties(key))) {
            return true;
        }
        try {
            PropertiesUtil.removeKeyInTimeProperties(key);
        } catch (Exception ex) {
            logger.error(String.format("remove %s from time.properties error:", key), ex);
        }
        return false;
    }

    // The first non-comment bookmark line with four colon-separated fields decides the status: a second
    // field of "-1" means the resync is complete, anything else means work orders are left. A missing
    // bookmark file, or one without such a line, means the work has not started yet.
    private static ResyncStatus checkWorkflowResyncStatus() {
        // A live workflow process means RUNNING before the bookmark is looked at; a missing
        // bookmark file with no live process means READY.
        if (isProcessRunning(PropertiesUtil.KEY_WORKFLOW_SYNC_PID)) {
            return ResyncStatus.RUNNING;
        }

        String bookMark = null;
        File f = new File(WORKFLOW_BOOKMARK_TXT);

        if (!f.exists()) {
            return ResyncStatus.READY;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
            for (String line; (line = reader.readLine()) != null;) {
                // Example: a non-comment line "x:-1:y:z" selects DONE below, "x:42:y:z" selects
                // STOPPED, and a line with three or five fields is skipped.
                if (!line.trim().startsWith("#") && line.trim().split(":").length == 4) {
                    bookMark = line;
                    break;
                }
            }
        } catch (Exception e) {
            // A read error is only logged; with no bookmark line found the method falls through to
            // READY.
            logger.error("Encountered exception during bookmark initialization: ", e);
        }

        if (StringUtils.isNotBlank(bookMark)) {
            String[] arr = bookMark.split(":");
            if (arr.length == 4) {
                return ("-1".equals(arr[1])) ? ResyncStatus.DONE : ResyncStatus.STOPPED;
            } else {
                logger.info("Error!");
                return ResyncStatus.ERROR;
            }
        }
        return ResyncStatus.READY;
    }

    /**
     * The runtime is stored in spaceDF form by startWorkflowResync; a missing key or text that
     * does not parse gives null, and resumeWorkflowResync then skips the resume.
     */
    private static Date getWorkflowRuntime() throws Exception {
        Properties props = PropertiesUtil.readTimeProperties();
        Date date;
        if (props.containsKey(PropertiesUtil.KEY_WORKFLOW_RUNTIME)) {
            String runtime = props.getProperty(PropertiesUtil.KEY_WORKFLOW_RUNTIME);
            try {
                date = PropertiesUtil.spaceDF.parse(runtime);
            } catch (java.text.ParseException e) {
                logger.info("Wrong format (yyyy-mm-dd HH:mm:ss): {}", runtime);
                return null;
            }
        } else {
            return null;
        }
        return date;
    }
}
