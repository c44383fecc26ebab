/*
 * Runs the ResyncElasticSearchTitlesMain worker as a separate Java process against one id file in
 * the work folder. It then checks what the worker leaves behind: the exit code and output, which
 * titles are in the local Elasticsearch index, and the .stat and .failed files next to the id
 * file. Each test first writes the id file and, where needed, a progress stat and a failed list,
 * so the worker starts from a known point.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.JobTestSupport.*;
import static com.ericsson.utils.title.TitleManagerMainTest.WORKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * The worker ResyncElasticSearchTitlesMain on one id file, run from the install folder.
 */
public class ResyncElasticSearchTitlesMainTest {
    /**
     * The worker is handed this same file as the relative path work/ids.txt, and its .stat and
     * .failed files are read from beside it.
     */
    private final File idFile = new File(WORK, "ids.txt");

    @Before
    public void reset() throws Exception {
        resetAll();
    }

    @Test
    public void workerAddsPositiveIdsAndDeletesNegativeOnes() throws Exception {
        // Positive ids are indexed and a negative id removes that title: after the run 3 and 5
        // must be indexed, while 14 and 99 must not.
        FileUtils.writeStringToFile(idFile, "99\n3\n5\n-14\n", StandardCharsets.UTF_8);
        // Document 14 is put in first so that -14 has something to delete; without it the check
        // that 14 is absent would prove nothing.
        http("PUT", LOCAL_ES + "/titles/_doc/14", "{\"name\":\"deleted since\"}");

        Result result = runJava(WORKER, "dbserver", "5432", "work/ids.txt");

        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.output, result.output.trim().endsWith("Ok"));
        assertTrue(titleIndexed(3) && titleIndexed(5));
        assertFalse(titleIndexed(14) || titleIndexed(99));
        assertEquals("FINISH", stat(new File(WORK, "ids.txt.stat")));

        // The host is given as null here, yet the run still exits 0 because a FINISH stat makes
        // the worker report the file as already finished.
        Result again = runJava(WORKER, "null", "5432", "work/ids.txt");
        assertEquals(0, again.exitCode);
        assertTrue(again.output, again.output.contains("work/ids.txt already finished."));

        // With only two arguments the worker prints its usage line instead of running.
        Result usage = runJava(WORKER, "dbserver", "5432");
        assertTrue(usage.output, usage.output.contains("USAGE: ResyncElasticSearchTitlesMain"));
    }

    @Test
    public void failuresPastNumberToAbortAbortAndAreRetriedOnTheNextRun() throws Exception {
        // Stat 4 with 2 in the failed list leaves this run three titles to handle: the retry of 2,
        // then 5 and 6.
        FileUtils.writeStringToFile(idFile, "1\n2\n3\n4\n5\n6\n", StandardCharsets.UTF_8);
        // An earlier run processed up to 4, title 2 failing.
        writeStat(new File(WORK, "ids.txt.stat"), "4");
        FileUtils.writeStringToFile(new File(WORK, "ids.txt.failed"), "2\n", StandardCharsets.UTF_8);
        http("PUT", LOCAL_ES + "/titles", null);
        // Title writes fail from here on, so every title this run tries counts as a failure.
        blockTitleWrites(true);

        Result aborted = runJava(WORKER, "dbserver", "5432", "work/ids.txt");

        // numberToAbort is 2: the third failure aborts
        assertEquals(aborted.toString(), 1, aborted.exitCode);
        assertTrue(aborted.output, aborted.output.trim().endsWith("Aborted"));
        // The failed list keeps the earlier 2 and adds 5 and 6, while the stat stays at 4, so the
        // next run starts again from the same point.
        assertEquals(set(2, 5, 6), ids(read(new File(WORK, "ids.txt.failed"))));
        assertEquals("4", stat(new File(WORK, "ids.txt.stat")));

        blockTitleWrites(false);
        // Once writes work again, only 2, 5 and 6 are indexed; 1, 3 and 4, which the stat marks as
        // done, are left alone, and the failed file is removed.
        Result retried = runJava(WORKER, "dbserver", "5432", "work/ids.txt");

        assertEquals(retried.toString(), 0, retried.exitCode);
        assertTrue(titleIndexed(2) && titleIndexed(5) && titleIndexed(6));
        assertFalse(titleIndexed(1) || titleIndexed(3) || titleIndexed(4));
        assertFalse(new File(WORK, "ids.txt.failed").exists());

        // A finished pass that had failures: the next run retries them.
        FileUtils.writeStringToFile(new File(WORK, "ids.txt.failed"), "3\n", StandardCharsets.UTF_8);
        Result finished = runJava(WORKER, "dbserver", "5432", "work/ids.txt");

        assertEquals(finished.toString(), 0, finished.exitCode);
        assertTrue(titleIndexed(3));
        assertFalse(titleIndexed(1) || titleIndexed(4));
        // Retrying only the failed id leaves the stat at FINISH.
        assertEquals("FINISH", stat(new File(WORK, "ids.txt.stat")));
    }
}
