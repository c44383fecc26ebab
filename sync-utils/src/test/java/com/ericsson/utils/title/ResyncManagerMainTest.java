/*
 * Runs ResyncManagerMain as a separate Java process from the install folder and checks its START,
 * STOP, STATUS and CLEAN commands end to end. The checks cover the timestamp.properties and
 * workflowBookmark.txt files in WORK, the id, stat and log files, the printed commands and
 * messages, and the number of titles in the local index. Long runs are started as background Jobs
 * and polled in bounded sleep loops until a state file shows the step under test. After that the
 * job is finished or stopped, and resetAll runs before each test.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.JobTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * elasticsearch_sync (ResyncManagerMain) run from the install folder, launching the title sync
 * script and the workflow stand-in.
 */
public class ResyncManagerMainTest {
    /**
     * Fully qualified name of the main class, passed to javaCommand and runJava.
     */
    static final String MANAGER = "com.ericsson.utils.title.ResyncManagerMain";
    private final File timestamp = new File(WORK, "timestamp.properties");
    private final File bookmark = new File(WORK, "workflowBookmark.txt");

    @Before
    public void reset() throws Exception {
        resetAll();
    }

    @Test
    public void startRunsBothSyncsRecordsTheRunAndCleans() throws Exception {
        // START runs in the background so timestamp.properties can be read mid-run: the loop polls
        // every 500 ms, at most 60 times, until both pids are recorded, then waits for the job to
        // end.
        Job job = start(javaCommand(MANAGER, "START"));
        String running = "";
        for (int i = 0; i < 60 && !(running.contains("titleSyncPid") && running.contains("workflowSyncPid")); i++) {
            Thread.sleep(500);
            running = timestamp.exists() ? read(timestamp) : "";
        }
        Result result = finish(job);

        assertEquals(result.toString(), 0, result.exitCode);
        // The mid-run snapshot must hold both pids and currentRuntime, and the final output must
        // report both syncs DONE and the clean.
        assertTrue(running, running.contains("titleSyncPid") && running.contains("workflowSyncPid") && running.contains("currentRuntime"));
        assertTrue(result.output, result.output.contains("Content Resync Status: DONE")
                && result.output.contains("Workflow Resync Status: DONE") && result.output.contains("Done cleaning."));
        assertEquals(22, titleCount());
        // After the clean, all 22 titles are indexed and both the bookmark and titleIds-1.txt are
        // gone.
        assertFalse(bookmark.exists() || new File(WORK, "titleIds-1.txt").exists());
    }

    @Test
    public void startOptionsChooseTheSyncsAndTheirArgumentsAndTheNextRunStartsFromTheLast() throws Exception {
        // the earlier of the start (epoch milliseconds) and the last successful run (2000-01-01)
        Result titles = runJava(MANAGER, "START", "-t", "-s", "86400000", "-db", "dbserver", "-dp", "5432");
        // -t runs only the title sync, passes -db and -dp through, and gives the start to the
        // content script in colon format.
        assertEquals(titles.toString(), 0, titles.exitCode);
        assertTrue(titles.output, titles.output.contains("content command: ./content_elasticsearch_sync.sh start -db dbserver -dp 5432"
                + " -modifiedSince \"" + PropertiesUtil.colonDF.format(new Date(86400000L)) + "\""));
        assertFalse(titles.output.contains("Starting Workflow Resync."));
        assertEquals(22, titleCount());

        // the clean keeps the record of that run, and a later start begins from it
        Properties record = new Properties();
        record.load(new StringReader(read(timestamp)));
        Date lastRun = PropertiesUtil.colonDF.parse(record.getProperty("lastSuccessfulRun"));
        // lastSuccessfulRun must fall within the last two minutes, that is, it must have been
        // written by the run above.
        assertTrue(lastRun.toString(), lastRun.after(new Date(System.currentTimeMillis() - 120_000)));
        // -w runs only the workflow sync. Its 2999 start is later than lastRun, so lastRun is
        // passed as -starttime in space format, and -c, -q, -p and -v become -concurrency,
        // -queuelimit, -variableprocesslimit and -variableconcurrency.
        Result workflow = runJava(MANAGER, "START", "-w", "-s", "2999-01-01 00:00:00", "-c", "3", "-q", "7", "-p", "2",
                "-v", "4", "-wfdb", "wfhost", "-wfdp", "6543");
        assertEquals(workflow.toString(), 0, workflow.exitCode);
        assertTrue(workflow.output, workflow.output.contains("Workflow command: ./workflow_elasticsearch_sync.sh wfhost -port 6543"
                + " -starttime \"" + PropertiesUtil.spaceDF.format(lastRun) + "\" -concurrency 3 -queuelimit 7"
                + " -variableprocesslimit 2 -variableconcurrency 4"));
        assertFalse(workflow.output.contains("Starting Titles Resync."));

        // -a passes the epoch to both scripts, ignoring the recorded last run.
        Result all = runJava(MANAGER, "START", "-a");
        assertTrue(all.output, all.output.contains("-modifiedSince \"1970-01-01:00:00:00\"")
                && all.output.contains("-starttime \"1970-01-01 00:00:00\""));

        // A negative -s is refused with exit code 1, and the message names the space date format.
        Result negative = runJava(MANAGER, "START", "-s", "-5");
        assertEquals(1, negative.exitCode);
        assertTrue(negative.output, negative.output.contains("Invalid date format (yyyy-MM-dd HH:mm:ss): -5"));
    }

    @Test
    public void geoStartRunsOnlyAfterTheLastReplicationAndOnlyOnTheCurrentHost() throws Exception {
        // The doubled backslash writes \: into the file, which the properties format reads as a
        // colon. A geo start of January 5 precedes the January 10 replication, so nothing starts.
        writeTimestamp("lastDBReplication=2024-01-10\\:00\\:00\\:00\nlastSuccessfulRun=2024-01-15\\:00\\:00\\:00\n");
        Result early = runJava(MANAGER, "START", "-g", "-s", "2024-01-05 00:00:00");
        assertTrue(early.output, early.output.contains("Resync utility will not run."));
        assertFalse(early.output.contains("Starting Titles Resync."));

        // another host ran a moment ago: this one stops
        String otherHost = "currentHost=other-host\nlastDBReplication=2024-01-10\\:00\\:00\\:00\n"
                + "lastSuccessfulRun=2024-01-15\\:00\\:00\\:00\ncurrentRuntime=";
        // currentRuntime is set to now, with its colons escaped the same way, so the other host
        // looks active.
        writeTimestamp(otherHost + PropertiesUtil.colonDF.format(new Date()).replace(":", "\\:") + "\n");
        Result fresh = runJava(MANAGER, "START", "-g", "-s", "2024-02-01 00:00:00");
        assertTrue(fresh.output, fresh.output.contains("Resync is probably running on the other host."));
        assertFalse(fresh.output.contains("Starting Titles Resync."));
        // The refusing run leaves currentHost pointing at the other host.
        assertTrue(read(timestamp).contains("currentHost=other-host"));
        // a site that is not geo-redundant leaves it alone too
        Result plain = runJava(MANAGER, "START", "-s", "2024-02-01 00:00:00");
        assertTrue(plain.output, plain.output.contains("Resync is probably running on the other host."));
        assertFalse(plain.output.contains("Starting Titles Resync."));

        // its run is stale: this one takes over and publishes the sync
        writeTimestamp(otherHost + "2024-01-01\\:00\\:00\\:00\n");
        // A currentRuntime of 2024-01-01 is old enough for this host to take over, and the geo
        // start comes from lastDBReplication, January 10.
        Result stale = runJava(MANAGER, "START", "-g", "-s", "2024-02-01 00:00:00");
        assertEquals(stale.toString(), 0, stale.exitCode);
        assertTrue(stale.output, stale.output.contains("Switching running host to this.")
                && stale.output.contains("-modifiedSince \"2024-01-10:00:00:00\""));
        // The run records its sync as document 1 of lastsyncindex, with start and end dates and
        // status Successful.
        String doc = http("GET", LOCAL_ES + "/lastsyncindex/_doc/1", null);
        assertTrue(doc, doc.matches(".*\"startSyncDate\":\"\\d{4}-.*") && doc.matches(".*\"endSyncDate\":\"\\d{4}-.*")
                && doc.contains("\"status\":\"Successful\""));
        // titles updated since 2024-01-10: 9 to 25 less the deleted 14 and 21
        assertEquals(15, titleCount());
    }

    @Test
    public void stopKillsTheSyncsAndStartResumesThem() throws Exception {
        // 60000 extra titles make START run long enough to be stopped midway; the loop waits up to
        // 120 × 250 ms for the first stat file.
        sql("insert into pmm_title select g, 'Title ' || g, 1, timestamp '2024-06-01', 1 from generate_series(1000, 60999) g");
        Job first = start(javaCommand(MANAGER, "START"));
        File stat = new File(WORK, "titleIds-1.txt.stat");
        for (int i = 0; i < 120 && !stat.exists(); i++) {
            Thread.sleep(250);
        }

        // After STOP, the background START still exits 0 and STATUS reports stopped. A new START
        // then resumes both syncs, and 60000 + 22 titles end up indexed.
        Result stop = runJava(MANAGER, "STOP");
        assertTrue(stop.output, stop.output.contains("Titles sync stopped.") && stop.output.contains("Workflow sync stopped."));
        Result stopped = finish(first);
        assertEquals(stopped.toString(), 0, stopped.exitCode);
        Result status = runJava(MANAGER, "STATUS");
        assertTrue(status.output, status.output.contains("Resync is stopped. Please run START to resume."));

        Result resumed = runJava(MANAGER, "START");
        assertEquals(resumed.toString(), 0, resumed.exitCode);
        assertTrue(resumed.output, resumed.output.contains("Resuming titles resync.") && resumed.output.contains("Resuming workflow resync."));
        assertEquals(60022, titleCount());
    }

    @Test
    public void statusAndCleanFollowTheState() throws Exception {
        // With no state files the status is ready; one FINISH stat plus a bookmark at -1 reads as
        // completed.
        assertTrue(runJava(MANAGER, "STATUS").output.contains("Resync is ready to run."));

        writeStat(new File(WORK, "titleIds-1.txt.stat"), "FINISH");
        FileUtils.writeStringToFile(bookmark, "workorders:-1:0:10\n", StandardCharsets.UTF_8);
        assertTrue(runJava(MANAGER, "STATUS").output.contains("Resync has completed successfully! Please run CLEAN."));

        // The sleep process supplies a live pid for titleSyncPid: with stat 12 the status is
        // running, CLEAN refuses, and the bookmark stays; finally destroys the process.
        Process sleeper = new ProcessBuilder("sleep", "60").start();
        try {
            writeStat(new File(WORK, "titleIds-1.txt.stat"), "12");
            writeTimestamp("titleSyncPid=" + sleeper.pid() + "\n");
            assertTrue(runJava(MANAGER, "STATUS").output.contains("Resync is running."));
            Result refused = runJava(MANAGER, "CLEAN");
            assertTrue(refused.output, refused.output.contains("Resync is running! Please run STOP before cleaning."));
            assertTrue(bookmark.exists());
        } finally {
            sleeper.destroy();
        }

        writeTimestamp("isCleaning=true\n");
        assertTrue(runJava(MANAGER, "STATUS").output.contains("Resync is cleaning."));

        // Overwriting the whole file drops the sleeper pid and isCleaning, so CLEAN can go ahead.
        writeTimestamp("lastSuccessfulRun=2024-01-15\\:00\\:00\\:00\n");
        File log = new File(INSTALL, "log");
        FileUtils.cleanDirectory(log);
        new File(log, "titleIds-1.log").createNewFile();
        // Eight geo logs with mtimes one second apart, geo_sync_1 the oldest. The clean must
        // remove titleIds-1.log and geo_sync_2.log but keep geo_sync_3.log.
        for (int i = 1; i <= 8; i++) {
            File geoLog = new File(log, "geo_sync_" + i + ".log");
            geoLog.createNewFile();
            geoLog.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        Result clean = runJava(MANAGER, "CLEAN");
        assertTrue(clean.output, clean.output.contains("Done cleaning."));
        assertFalse(bookmark.exists() || new File(log, "titleIds-1.log").exists() || new File(log, "geo_sync_2.log").exists());
        assertTrue(new File(log, "geo_sync_3.log").exists());

        // -h prints the usage but exits 1, the same exit code as an unknown command.
        Result help = runJava(MANAGER, "-h");
        assertTrue(help.output, help.output.contains("Usage: cmscli sync-utils elasticsearch_sync"));
        assertEquals(1, help.exitCode);
        assertEquals(1, runJava(MANAGER, "BOGUS").exitCode);
    }

    private void writeTimestamp(String content) throws Exception {
        FileUtils.writeStringToFile(timestamp, content, StandardCharsets.UTF_8);
    }
}
