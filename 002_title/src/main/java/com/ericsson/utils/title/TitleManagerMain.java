/*
 * Parses the command line of the title resync utility and dispatches the first argument to one of
 * five commands: start, stop, status, clean or resume. Database host and port, title ids, an ids
 * file path and a modified-since date are copied into static fields before dispatch, and the
 * do-methods read them from there. Start and resume build a ResyncElasticSearchTitlesUtil from
 * host and port; status and stop query it for running resync processes, and stop ends them with
 * the system kill command. Every path ends in System.exit, with status 0 only after a known
 * command returns normally.
 */
package com.ericsson.utils.title;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line entry point for the title resync utility.
 *
 */
public class TitleManagerMain {
    private static final String TITLE_IDS = "titleIds";

    private static final String MODIFIED_SINCE = "modifiedSince";

    private static final String TITLE_IDS_FILE_PATH = "titleIdsFilePath";

    /**
     * Defaults for when -db or -dp is absent; main overwrites them before any command runs.
     */
    private static String database = "dbserver";

    private static String databasePort = "5432";

    /**
     * Stays empty when no ids are given and is passed that way to startTitlesResync; the
     * comma-separated list is not split here.
     */
    private static String titleIds = "";

    private static String titleIdsFilePath = "";

    /**
     * Stays null without the option and reaches PropertiesUtil.getModifiedSinceDate as null.
     */
    private static String modifiedSince = null;

    private static final Logger logger = LoggerFactory.getLogger(TitleManagerMain.class);

    private TitleManagerMain() {
    }

    /**
     * @param args parameters for Title Resync
     * @throws Exception
     */
    public static void main(final String[] args) throws Exception {
        try {
            logger.info("Running TitleManagerMain ");

            // Runs before parsing, so even -h exits with status 1 on a non-Linux system.
            checkOS();

            CommandLineParser parser = new BasicParser();
            CommandLine cl = parser.parse(getOptions(), args);
            // printUsageAndExit ends the JVM, so args[0] below is read only when at least one
            // argument exists.
            if (args.length == 0 || cl.hasOption("h")) {
                printUsageAndExit();
            }
            // The command is taken by position, not from the parser's leftover arguments: "start
            // -db host1" gives "start", but "-db host1 start" gives "-db", which falls to the
            // unknown-command branch and exits 1.
            String cmd = args[0];
            if (cl.hasOption("db")) {
                database = cl.getOptionValue("db");
            }
            if (cl.hasOption("dp")) {
                databasePort = cl.getOptionValue("dp");
            }

            if (cl.hasOption(TITLE_IDS)) {
                titleIds = cl.getOptionValue(TITLE_IDS);
            }
            if (cl.hasOption(TITLE_IDS_FILE_PATH)) {
                titleIdsFilePath = cl.getOptionValue(TITLE_IDS_FILE_PATH);
            }

            if (cl.hasOption(MODIFIED_SINCE)) {
                modifiedSince = cl.getOptionValue(MODIFIED_SINCE);
            }

            // Case-insensitive, so "START" from the usage text and "start" both match.
            if (cmd.equalsIgnoreCase("status")) {
                doStatus();
            } else if (cmd.equalsIgnoreCase("stop")) {
                doStop();
            } else if (cmd.equalsIgnoreCase("start")) {
                doStart();
            } else if (cmd.equalsIgnoreCase("clean")) {
                doClean();
            } else if (cmd.equalsIgnoreCase("resume")) {
                doResume();
            } else {
                logger.info("Unknown command: {}", cmd);
                System.exit(1);
            }

            System.exit(0);
        } catch (Exception e) {
            // Parse errors such as an unrecognized option land here too, as do failures thrown by
            // a command, and end with status 1.
            logger.error("Exception happened, abort the title sync process.", e);
            System.exit(1);
        }
    }

    private static Options getOptions() {
        Options options = new Options();
        options.addOption("h", "help", false, "Print Usage");
        options.addOption("db", "database", true, "Specifies database. Default is dbserver.");
        options.addOption("dp", "databaseport", true, "Specifies database port. Default is 5432.");
        options.addOption(TITLE_IDS, TITLE_IDS, true, "Specifies specify title id. Multiple title id should separate by ','");
        options.addOption(TITLE_IDS_FILE_PATH, "titleids file path", true, "Specifies File Path to store Title Ids. There is no limitation on the numbers of Title Id");
        options.addOption(MODIFIED_SINCE, MODIFIED_SINCE, true, "Syncs the Titles whose Create Dates are after the given date.");
        return options;
    }

    private static void doStart() throws Exception {
        ResyncElasticSearchTitlesUtil resyncElasticSearchTitlesUtil = new ResyncElasticSearchTitlesUtil(database,
                databasePort);
        // The modified-since text is converted only on start; resume uses none of the title ids,
        // file path or date.
        resyncElasticSearchTitlesUtil.startTitlesResync(PropertiesUtil.getModifiedSinceDate(modifiedSince), titleIds, titleIdsFilePath);
    }

    private static void doClean() {
        ResyncElasticSearchTitlesUtil.cleanWorkFiles();
    }

    private static void doStatus() {
        List<ProcessUtil.ProcInfo> list = ResyncElasticSearchTitlesUtil.getResyncElasticSearchTitlesMainProcess();
        if (list.isEmpty()) {
            logger.info("Resync is not running.");
            return;
        }
        logger.info("The following processes are running:");
        ProcessUtil.printProcessList(list);
    }

    private static void doStop() {
        logger.info("Stopping...");
        List<ProcessUtil.ProcInfo> list = ResyncElasticSearchTitlesUtil.getResyncElasticSearchTitlesMainProcess();

        if (list.isEmpty()) {
            logger.info("Resync is not running.");
            return;
        }

        // Each running process gets a plain kill; the return value of kill is ignored.
        for (ProcessUtil.ProcInfo info : list) {
            kill(info.procId);
        }

        // Gives the processes a second to exit before the list is fetched again; anything still
        // listed is reported as not stopped.
        sleep(1);
        list = ResyncElasticSearchTitlesUtil.getResyncElasticSearchTitlesMainProcess();
        if (!list.isEmpty()) {
            logger.info("Could not stop the following processes:");
            ProcessUtil.printProcessList(list);
        } else {
            logger.info("Stopped.");
        }
    }

    private static void doResume() throws Exception {
        ResyncElasticSearchTitlesUtil resyncElasticSearchTitlesUtil = new ResyncElasticSearchTitlesUtil(database,
                databasePort);
        resyncElasticSearchTitlesUtil.startProcessTitleIds();
    }

    /**
     * Sleep for the given number of seconds.
     *
     * @param seconds Sleep seconds
     */
    private static void sleep(final int seconds) {
        try {
            // An interruption is logged and swallowed, so doStop still goes on to re-check the
            // process list.
            TimeUnit.SECONDS.sleep(seconds);
        } catch (Exception e) {
            logger.error("Invoke sleep error:", e);
        }
    }

    private static void checkOS() {
        String osName = System.getProperty("os.name");
        // A null property or any name that lacks "linux" in any letter case is rejected; the match
        // is a substring test.
        if (osName == null || !osName.toLowerCase().contains("linux")) {
            logger.info("Unsupported operating system: {}", osName);
            logger.info("Can only run on Linux");
            System.exit(1);
        }
    }

    private static void printUsageAndExit() {
        console("content_elasticsearch_sync");
        console("Usage: cmscli sync-utils content_elasticsearch_sync");
        console("Commands:");
        console("  START");
        console("  STOP");
        console("  STATUS");
        console("  CLEAN");
        console("  RESUME");
        HelpFormatter help = new HelpFormatter();
        // Without the prefix, the header would be printed after the formatter's default "usage: "
        // text.
        help.setSyntaxPrefix("");
        help.printHelp("Options:", getOptions());
        // Exits with status 1 even when help was asked for explicitly.
        System.exit(1);
    }

    /**
     * print message to console.
     */
    private static void console(final String message) {
        System.out.println(message);
    }

    /**
     * Execute the runtime 'kill' command.
     *
     * @param procId The process ID which you want to stop.
     * @return always true
     */
    private static boolean kill(final int procId) {
        try {
            // Only the error stream of the kill command is read and logged line by line, so
            // messages such as a missing process appear in the log; its standard output is not
            // read.
            Process p = Runtime.getRuntime().exec("kill " + procId);
            BufferedReader err = new BufferedReader(
                    new InputStreamReader(p.getErrorStream()));
            String line;
            while ((line = err.readLine()) != null) {
                logger.info(line);
            }
            err.close();
        } catch (Exception ex) {
            logger.error(String.format("kill process %s " + "failed", procId), ex);
        }
        return true;
    }
}
