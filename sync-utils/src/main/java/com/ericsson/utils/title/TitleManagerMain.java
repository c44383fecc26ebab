/*
 * Command-line entry point that accepts a command word (start, stop, status, clean or resume) plus
 * options, and dispatches it. Options overwrite static defaults, which `doStart` and `doResume`
 * then pass to `ResyncElasticSearchTitlesUtil`. `stop` and `status` locate running resync
 * processes through that utility, and `stop` ends them with the system `kill` command. The process
 * always ends through `System.exit`: 0 after a handled command or usage output, 1 for a non-Linux
 * system, an unknown command or any exception.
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

public class TitleManagerMain {

    private static final String TITLE_IDS = "titleIds";
    private static final String MODIFIED_SINCE = "modifiedSince";
    private static final String TITLE_IDS_FILE_PATH = "titleIdsFilePath";
    /**
     * These static defaults hold until `main` replaces them from the parsed options. The `do*`
     * methods read them, so parsing must finish before dispatch.
     */
    private static String database = "dbserver";
    private static String databasePort = "5432";
    private static String contentClass = null;
    private static String titleIds = "";
    private static String titleIdsFilePath = "";
    private static String modifiedSince = null;
    private static final Logger logger = LoggerFactory.getLogger(TitleManagerMain.class);

    private TitleManagerMain() {

    }

    public static void main(String[] args) {
        try {
            logger.info("Running TitleManagerMain ");
            // Runs before argument parsing, so even `-h` exits with status 1 on a non-Linux
            // system.
            checkOS();

            CommandLineParser parser = new BasicParser();
            // Unrecognised options make `parse` throw, which the outer catch turns into exit
            // status 1.
            CommandLine cl = parser.parse(getOptions(), args);

            // `printUsageAndExit` never returns, which is what makes `args[0]` below safe to read.
            if (args.length == 0 || cl.hasOption("h")) {
                printUsageAndExit();
            }

            // The command is the raw first argument, so it must come before any option. A leading
            // option such as "-db" would be rejected as an unknown command.
            String cmd = args[0];

            if (cl.hasOption("db")) {
                database = cl.getOptionValue("db");
            }

            if (cl.hasOption("dp")) {
                databasePort = cl.getOptionValue("dp");
            }

            if (cl.hasOption("cc")) {
                contentClass = cl.getOptionValue("cc");
            }

            if ( cl.hasOption(TITLE_IDS)) {
                titleIds = cl.getOptionValue(TITLE_IDS);
            }

            if (cl.hasOption(TITLE_IDS_FILE_PATH)) {
                titleIdsFilePath = cl.getOptionValue(TITLE_IDS_FILE_PATH);
            }

            if (cl.hasOption(MODIFIED_SINCE)) {
                modifiedSince = cl.getOptionValue(MODIFIED_SINCE);
            }

            // Matching ignores case, so both "START" from the usage text and "start" work.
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
            logger.error("Exception happened, abort the title sync process.", e);
            System.exit(1);
        }
    }

    /**
     * Builds the same option set for both parsing and the help text. The title-id and
     * modified-since options use one name for the short and the long form.
     */
    private static Options getOptions() {
        Options options = new Options();
        options.addOption("h", "help", false, "Print Usage");
        options.addOption("db", "database", true, "Specifies database. Default is dbserver.");
        options.addOption("dp", "databaseport", true, "Specifies database port. Default is 5432.");
        options.addOption("cc", "contentClass", true, "Syncs the Titles filtered by the specified contentClass name.");
        options.addOption(TITLE_IDS, TITLE_IDS, true, "Specifies specify title id. Multiple title id should separate by ','");
        options.addOption(TITLE_IDS_FILE_PATH, TITLE_IDS_FILE_PATH, true, "Specifies File Path to store Title Ids. There is no limitation on the numbers of Title Id");
        options.addOption(MODIFIED_SINCE, MODIFIED_SINCE, true, "Syncs the Titles whose Create Dates are after the given date. format: yyyy-MM-dd:HH:mm:ss");
        return options;
    }

    private static void doStart() throws Exception {
        ResyncElasticSearchTitlesUtil resyncElasticSearchTitlesUtil = new ResyncElasticSearchTitlesUtil(database, databasePort);
        // `modifiedSince` is handed over exactly as typed and is null when the option was absent.
        // The help text describes its format as yyyy-MM-dd:HH:mm:ss.
        resyncElasticSearchTitlesUtil.startTitlesResync(PropertiesUtil.getModifiedSinceDate(modifiedSince),
                titleIds, titleIdsFilePath, contentClass);
    }

    private static void doClean() {
        ResyncElasticSearchTitlesUtil.cleanWorkFiles();
    }

    private static void doStatus() {
        List<ProcessUtil.ProcInfo> list = ResyncElasticSearchTitlesUtil.getResyncElasticSearchTitlesMainProcess();
        if (list.isEmpty()) {
            logger.info("Resync is not running.");
        }
        else {
            logger.info("The following processes are running:");
            ProcessUtil.printProcessList(list);
        }
    }

    private static void doStop() {
        logger.info("Stopping...");

        // An empty list means no matching process was found, so there is nothing to kill.
        List<ProcessUtil.ProcInfo> list = ResyncElasticSearchTitlesUtil.getResyncElasticSearchTitlesMainProcess();
        if (list.isEmpty()) {
            logger.info("Resync is not running.");
        }
        else {
            for (ProcessUtil.ProcInfo info : list) {
                // The boolean result is ignored, so a failed kill shows up only in the recheck
                // below.
                kill(info.procId);
            }

            // Gives the signalled processes one second to exit before the list is fetched again.
            // Any process still listed is reported rather than killed again.
            sleep(1);

            list = ResyncElasticSearchTitlesUtil.getResyncElasticSearchTitlesMainProcess();
            if (!list.isEmpty()) {
                logger.info("Could not stop the following processes:");
                ProcessUtil.printProcessList(list);
            }
            else {
                logger.info("Stopped.");
            }
        }
    }

    private static void doResume() throws Exception {
        ResyncElasticSearchTitlesUtil resyncElasticSearchTitlesUtil = new ResyncElasticSearchTitlesUtil(database, databasePort);
        // Unlike `doStart`, no filters or dates are passed, only the connection settings.
        resyncElasticSearchTitlesUtil.startProcessTitleIds();
    }

    private static void sleep(int seconds) {
        try {
            // An interrupted or failed sleep is logged and the caller carries on at once.
            TimeUnit.SECONDS.sleep(seconds);
        }
        catch(Exception e) {
            logger.error("Invoke sleep error:", e);
        }
    }

    private static void checkOS() {
        String osName = System.getProperty("os.name");
        // A case-insensitive substring test, so names such as "Linux" pass. A missing `os.name`
        // property counts as unsupported.
        if(osName == null || !osName.toLowerCase().contains("linux")) {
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
        help.setSyntaxPrefix("");
        // An empty syntax prefix with "Options:" as the syntax line makes the help output start
        // with that heading.
        help.printHelp("Options:", getOptions());
        System.exit(0);
    }

    private static void console(String message) {
        System.out.println(message);
    }

    private static boolean kill(int procId) {
        try {
            // `kill` is run with no signal argument, so it sends its default signal. Lines the
            // command writes to stderr, for example for an unknown pid, are copied to the log.
            Process p = Runtime.getRuntime().exec("kill " + procId);

            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line;
            while ((line = err.readLine()) != null) {
                logger.info(line);
            }
        }
        catch(Exception ex) {
            logger.error(String.format("kill process %s failed", procId), ex);
        }
        // Returns true whether or not the command or the stderr read succeeded.
        return true;
    }
}
