/*
 * Exercises the title resync tool end to end by launching it as a separate JVM from the install
 * folder, with user.home pointed at a per-test temporary directory so its progress file lands
 * there. command builds the java invocation, resync runs it through the shared job test support
 * and requires a zero exit code. Each test then checks the printed output, how many titles reached
 * the local search index, and whether the progress file is still there. One test instead calls the
 * progress bookkeeping methods in-process, swapping user.home around them.
 */
package com.sysavio.cms.search.utils;

import static com.ericsson.utils.title.JobTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ResyncTitlesToElasticSearch run from the install folder, with its progress file in a home
 * folder of its own.
 */
public class ResyncTitlesToElasticSearchTest {
    private static final String RESYNC = "com.sysavio.cms.search.utils.ResyncTitlesToElasticSearch";
    private File home;
    private File progress;

    @Before
    public void setUp() throws Exception {
        resetAll();
        home = Files.createTempDirectory("home").toFile();
        // This is the path the tool uses under the overridden user.home, so tests can pre-seed it
        // or check whether it still exists.
        progress = new File(home, ".ResyncTitlesToElasticSearch");
    }

    @After
    public void tearDown() throws Exception {
        FileUtils.deleteDirectory(home);
    }

    private String[] command(String... args) {
        String[] command = new String[args.length + 5];
        // The first five slots are always the JVM, the home override, a classpath relative to the
        // working directory and the main class; the caller's arguments start at index 5.
        System.arraycopy(new String[] {"java", "-Duser.home=" + home, "-cp", "conf:lib/*", RESYNC}, 0, command, 0, 5);
        System.arraycopy(args, 0, command, 5, args.length);
        return command;
    }

    private Result resync(String... args) throws Exception {
        Result result = run(command(args));
        // The result object is the failure message, so a non-zero exit reports what the run
        // produced.
        assertEquals(result.toString(), 0, result.exitCode);
        return result;
    }

    @Test
    public void pushesEveryTitleInParallelBatches() throws Exception {
        // 25 seeded titles in pages of 3 give ceil(25/3) = 9 batches.
        Result result = resync("-all", "-batchSize", "3", "-batches", "2");

        assertTrue(result.output, result.output.contains("9/9 title batches complete.")
                && result.output.contains("They've all been pushed successfully."));
        assertEquals(25, titleCount());
        // A fully successful run deletes the progress file.
        assertFalse(progress.exists());

        Result help = resync("-help");
        assertTrue(help.output, help.output.contains("-maxTitlesToSync"));
    }

    @Test
    public void modifiedSinceAndMaxTitlesLimitWhatIsPushed() throws Exception {
        resync("-modifiedSince", "2024-01-20 00:00:00 +0000", "-batchSize", "3", "-batches", "2");
        assertEquals(7, titleCount());

        // Dropping the index makes the next count reflect only the limited run.
        http("DELETE", LOCAL_ES + "/titles", null);
        // With a limit of 5 and pages of 3, two batches run and 6 titles land, so the limit is met
        // in whole pages.
        Result limited = resync("-all", "-batchSize", "3", "-batches", "2", "-maxTitlesToSync", "5");
        assertTrue(limited.output, limited.output.contains("2/2 title batches complete."));
        assertEquals(6, titleCount());
    }

    @Test
    public void anInterruptedRunRestartsFromItsLowestPendingOffset() throws Exception {
        // ids far above the row offsets, as in a real database
        sql("update pmm_title set id_ = id_ + 1000");
        // With a batch size of 3, offset 6 is page 2, so pages 0 and 1 count as already done.
        FileUtils.writeStringToFile(progress, "6\n", StandardCharsets.UTF_8);
        Result resumed = resync("-batchSize", "3", "-batches", "2");

        // 25 titles make 9 pages; pages 2 to 8 are left after restarting at page 2
        assertTrue(resumed.output, resumed.output.contains("7/7 title batches complete."));
        // Completion is reported for both the first and the last remaining page.
        for (int offset : new int[] {6, 24}) {
            assertTrue(resumed.output, resumed.output.contains("Titles beginning at offset " + offset + " have been fully written"));
        }
        // That is 25 titles minus the 6 rows before offset 6.
        assertEquals(19, titleCount());
        assertFalse(progress.exists());

        // Unparseable contents are reported as corruption, and the run starts over and pushes all
        // 9 pages.
        FileUtils.writeStringToFile(progress, "six\n", StandardCharsets.UTF_8);
        Result corrupt = resync("-batchSize", "3", "-batches", "2");
        assertTrue(corrupt.output, corrupt.output.contains("Unexpected corruption in progress file.")
                && corrupt.output.contains("9/9 title batches complete."));
    }

    @Test
    public void batchesThatCannotBePushedFailTheRunAndStayPending() throws Exception {
        http("PUT", LOCAL_ES + "/titles", null);
        blockTitleWrites(true);
        Result blocked = run(command("-batchSize", "3", "-batches", "2"));

        // This run goes through run rather than resync because exit code 1 is expected here.
        assertEquals(blocked.toString(), 1, blocked.exitCode);
        assertTrue(blocked.output, blocked.output.contains("Some title batches could not be pushed"));
        // The first pending page, offset 0, stays recorded, so a rerun covers everything.
        assertEquals("0", read(progress).trim());

        blockTitleWrites(false);
        resync("-batchSize", "3", "-batches", "2");
        assertEquals(25, titleCount());
        assertFalse(progress.exists());
    }

    @Test
    public void theProgressFileHoldsTheLowestPendingOffset() throws Exception {
        String userHome = System.getProperty("user.home");
        // user.home is JVM-wide, so it is swapped only for these in-process calls and restored in
        // finally.
        System.setProperty("user.home", home.getPath());
        try {
            ResyncTitlesToElasticSearch.recordBatchOffsetSubmitted(0);
            ResyncTitlesToElasticSearch.recordBatchOffsetSubmitted(3);
            ResyncTitlesToElasticSearch.recordBatchOffsetSubmitted(6);
            // With 0, 3 and 6 all submitted, the lowest pending offset is 0.
            assertEquals(0, retrieve());
            ResyncTitlesToElasticSearch.recordBatchOffsetCompleted(0);
            ResyncTitlesToElasticSearch.recordBatchOffsetCompleted(6);
            // Completing 0 and 6 out of order leaves 3, the only pending offset, in the file.
            assertEquals("3", read(progress).trim());
            ResyncTitlesToElasticSearch.recordBatchOffsetCompleted(3);
            // Once nothing is pending, the file is deleted.
            assertFalse(progress.exists());

            // An empty file reads as offset 0.
            FileUtils.writeStringToFile(progress, "", StandardCharsets.UTF_8);
            assertEquals(0, retrieve());
            FileUtils.writeStringToFile(progress, "12\n", StandardCharsets.UTF_8);
            assertEquals(12, retrieve());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private static int retrieve() throws Exception {
        // The reader is private, so it is reached by reflection; the receiver is null because the
        // method is static.
        Method method = ResyncTitlesToElasticSearch.class.getDeclaredMethod("retrieveLowestUncompleteBatchOffset");
        method.setAccessible(true);
        return (Integer) method.invoke(null);
    }
}
