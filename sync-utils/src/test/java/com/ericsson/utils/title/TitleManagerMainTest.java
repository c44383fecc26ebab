/*
 * Runs the content_elasticsearch_sync.sh script from the install folder against the seeded
 * database and the local index. It checks how titles are split into titleIds-N.txt files, their
 * .stat and .failed files, what ends up indexed, and the script's output and exit code. The tests
 * cover start by date, ids, content class and resume, abort on failures, then status, stop and
 * clean against a worker started directly. resetAll runs before each test.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.JobTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * content_elasticsearch_sync (TitleManagerMain) run by its script from the install folder.
 */
public class TitleManagerMainTest {
    static final String SYNC = "bin/content_elasticsearch_sync.sh";
    /**
     * Class name of the worker, which ResyncElasticSearchTitlesMainTest also uses.
     */
    static final String WORKER = "com.ericsson.utils.title.ResyncElasticSearchTitlesMain";

    @Before
    public void reset() throws Exception {
        resetAll();
    }

    @Test
    public void startIndexesEveryTitleAndRemovesTheDeletedOnes() throws Exception {
        // The 300 new titles plus the 25 seeded give 325 ids across the files. Deleted 7, 14 and
        // 21 appear negated, leaving 322 indexed and document 14 removed.
        sql("insert into pmm_title select g, 'Title ' || g, 1, timestamp '2024-06-01', 1 from generate_series(100, 399) g");
        http("PUT", LOCAL_ES + "/titles/_doc/14", "{\"name\":\"deleted since\"}");

        Result result = run(SYNC, "start", "-db", "dbserver", "-dp", "5432");

        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.output, result.output.contains("Finished, titles sync is successful."));
        // parallelBatches id files, every one finished
        for (int i = 1; i <= 4; i++) {
            assertEquals("FINISH", stat(new File(WORK, "titleIds-" + i + ".txt.stat")));
        }
        assertFalse(new File(WORK, "titleIds-5.txt").exists());
        Set<Long> ids = idsInWorkFiles();
        assertEquals(325, ids.size());
        assertTrue(ids.containsAll(Arrays.asList(-7L, -14L, -21L, 1L, 399L)));
        assertEquals(322, titleCount());
        assertFalse(titleIndexed(14));
    }

    @Test
    public void startSyncsOnlyTheTitlesItIsGiven() throws Exception {
        // Titles modified since January 20 are 19 to 25; 21 is deleted, so 6 are indexed.
        Result since = run(SYNC, "start", "-modifiedSince", "2024-01-20:00:00:00");
        assertEquals(since.toString(), 0, since.exitCode);
        assertEquals(set(19, 20, -21, 22, 23, 24, 25), idsInWorkFiles());
        assertEquals(6, titleCount());

        // Given ids discard the earlier work files; -titleIds and the file's ids join.
        File idFile = File.createTempFile("ids", ".txt");
        FileUtils.writeStringToFile(idFile, "5\n7\n", StandardCharsets.UTF_8);
        Result ids = run(SYNC, "start", "-titleIds", "3", "-titleIdsFilePath", idFile.getPath());
        assertEquals(ids.toString(), 0, ids.exitCode);
        assertEquals(set(3, 5, -7), idsInWorkFiles());

        run(SYNC, "clean");
        // After the clean, an unknown content class is refused before any work file is written.
        Result unknownClass = run(SYNC, "start", "-cc", "Nope");
        assertTrue(unknownClass.output, unknownClass.output.contains("ContentClass Nope is invalid."));
        assertTrue(idsInWorkFiles().isEmpty());

        // Only Series titles from the same range remain; this time the date is given in the space
        // format.
        Result series = run(SYNC, "start", "-cc", "Series", "-modifiedSince", "2024-01-20 00:00:00");
        assertEquals(series.toString(), 0, series.exitCode);
        assertEquals(set(19, -21, 23, 25), idsInWorkFiles());
    }

    @Test
    public void startResumesFromTheStatusAndFailedFiles() throws Exception {
        // File 1 stopped at 3 with 2 failed: 2 is retried, 1 and 3 are skipped, 4 and 5 are
        // indexed and 14 is deleted.
        FileUtils.writeStringToFile(new File(WORK, "titleIds-1.txt"), "1\n2\n3\n4\n5\n-14\n", StandardCharsets.UTF_8);
        writeStat(new File(WORK, "titleIds-1.txt.stat"), "3");
        FileUtils.writeStringToFile(new File(WORK, "titleIds-1.txt.failed"), "2\n", StandardCharsets.UTF_8);
        http("PUT", LOCAL_ES + "/titles/_doc/14", "{\"name\":\"deleted since\"}");
        // without failed ids: a finished file is skipped, a stopped one goes on after its last id
        FileUtils.writeStringToFile(new File(WORK, "titleIds-2.txt"), "6\n8\n", StandardCharsets.UTF_8);
        writeStat(new File(WORK, "titleIds-2.txt.stat"), "FINISH");
        FileUtils.writeStringToFile(new File(WORK, "titleIds-3.txt"), "9\n10\n11\n", StandardCharsets.UTF_8);
        // File 3 stopped at 9, so only 10 and 11 remain; file 2 at FINISH is not touched.
        writeStat(new File(WORK, "titleIds-3.txt.stat"), "9");

        Result result = run(SYNC, "start");

        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.output, result.output.contains("Resuming resync..."));
        // 2 failed before, 1 and 3 were done: retried up to the last processed id, then the rest
        assertTrue(titleIndexed(2) && titleIndexed(4) && titleIndexed(5));
        assertFalse(titleIndexed(1) || titleIndexed(3) || titleIndexed(14));
        assertTrue(titleIndexed(10) && titleIndexed(11));
        assertFalse(titleIndexed(6) || titleIndexed(8) || titleIndexed(9));
        for (int i = 1; i <= 3; i++) {
            assertEquals("FINISH", stat(new File(WORK, "titleIds-" + i + ".txt.stat")));
        }
    }

    @Test
    public void failuresAddUpAcrossTheBatchesOfAFile() throws Exception {
        // three batches of 100 ids, one title of each failing: its name is not the number the index asks
        sql("insert into pmm_title select g, g::text, 1, timestamp '2024-06-01', 1 from generate_series(100, 399) g",
            "update pmm_title set name = 'not a number' where id_ in (150, 250, 350)");
        // Mapping name as long makes the three titles whose name is not a number fail to index.
        http("PUT", LOCAL_ES + "/titles", "{\"mappings\":{\"_doc\":{\"properties\":{\"name\":{\"type\":\"long\"}}}}}");
        StringBuilder lines = new StringBuilder();
        for (int id = 100; id < 400; id++) {
            lines.append(id).append('\n');
        }
        // 300 ids go into the single file, so the three failures fall into different batches.
        FileUtils.writeStringToFile(new File(WORK, "titleIds-1.txt"), lines.toString(), StandardCharsets.UTF_8);

        Result result = run(SYNC, "start");

        // numberToAbort is 2: the third failed title aborts, and every failed batch is kept
        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.output, result.output.contains("Finished, titles sync is aborted."));
        assertTrue(ids(read(new File(WORK, "titleIds-1.txt.failed"))).containsAll(set(150, 250, 350)));
    }

    @Test
    public void aFailingBatchAbortsAndResumeFinishesIt() throws Exception {
        // A null body creates the index before its writes are blocked.
        http("PUT", LOCAL_ES + "/titles", null);
        blockTitleWrites(true);

        Result aborted = run(SYNC, "start");

        assertEquals(aborted.toString(), 1, aborted.exitCode);
        assertTrue(aborted.output, aborted.output.contains("Finished, titles sync is aborted."));
        // With every write failing, each id from the work files ends up in the failed list.
        assertEquals(idsInWorkFiles(), ids(read(new File(WORK, "titleIds-1.txt.failed"))));

        blockTitleWrites(false);
        Result resumed = run(SYNC, "resume");

        assertEquals(resumed.toString(), 0, resumed.exitCode);
        assertEquals("FINISH", stat(new File(WORK, "titleIds-1.txt.stat")));
        assertEquals(22, titleCount());
    }

    @Test
    public void statusStopAndCleanActOnRunningWorkers() throws Exception {
        // 2000 repeats of ten ids keep the worker busy long enough to be caught running; the loop
        // waits up to 120 × 500 ms for its first progress line.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            many.append("1\n2\n3\n4\n5\n6\n8\n9\n10\n11\n");
        }
        File idFile = new File(WORK, "titleIds-1.txt");
        FileUtils.writeStringToFile(idFile, many.toString(), StandardCharsets.UTF_8);
        Job worker = start(javaCommand(WORKER, "dbserver", "5432", "work/titleIds-1.txt"));
        for (int i = 0; i < 120 && !worker.output().contains("Processing titleID"); i++) {
            Thread.sleep(500);
        }

        Result status = run(SYNC, "status");
        // The status output must list the worker's pid followed by its id file path.
        assertTrue(status.output, status.output.matches("(?s).*\\s" + worker.process.pid() + "\\s+work/titleIds-1.txt.*"));
        Result refused = run(SYNC, "clean");
        assertTrue(refused.output, refused.output.contains("Could not clean. Resync utility is running."));
        assertTrue(idFile.exists());

        // Stop must kill the worker; only then does clean remove the id and stat files.
        Result stop = run(SYNC, "stop");
        assertTrue(stop.output, stop.output.contains("Stopped."));
        assertFalse(worker.process.isAlive());
        assertTrue(run(SYNC, "status").output.contains("Resync is not running."));
        run(SYNC, "clean");
        assertFalse(idFile.exists() || new File(WORK, "titleIds-1.txt.stat").exists());

        // Unlike the manager, the script's -h exits 0, and an unknown command exits 1.
        Result help = run(SYNC, "-h");
        assertEquals(0, help.exitCode);
        assertTrue(help.output, help.output.contains("Usage: cmscli sync-utils content_elasticsearch_sync"));
        assertEquals(1, run(SYNC, "bogus").exitCode);
    }

    /**
     * Only titleIds-N.txt files are read, not their .stat or .failed files, and the ids are joined
     * into one sorted set.
     */
    static Set<Long> idsInWorkFiles() throws IOException {
        Set<Long> ids = new TreeSet<>();
        File[] files = WORK.listFiles((dir, name) -> name.matches("titleIds-\\d+\\.txt"));
        for (File file : files) {
            ids.addAll(ids(read(file)));
        }
        return ids;
    }
}
