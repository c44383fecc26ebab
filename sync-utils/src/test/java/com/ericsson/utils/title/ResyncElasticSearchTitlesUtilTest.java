/*
 * Checks ResyncElasticSearchTitlesUtil.getWorkFiles against the relative work folder: it returns
 * the numbers of the titleIds work files and creates the folder when it is missing. tearDown
 * deletes the folder after each test, so no folder is left over for the next test.
 */
package com.ericsson.utils.title;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class ResyncElasticSearchTitlesUtilTest {
    private final File work = new File("work");

    @After
    public void tearDown() throws Exception {
        FileUtils.deleteDirectory(work);
    }

    @Test
    public void workFilesAreNumberedByTheTextBetweenDashAndDot() throws Exception {
        work.mkdir();
        // Only the titleIds names carry a number between dash and dot; the three files of 2 must
        // give 2, and the comparison through sets ignores order and repeats.
        for (String name : new String[] {"titleIds-2.txt", "titleIds-2.txt.stat", "titleIds-2.txt.failed", "titleIds-11.log",
                "workflowBookmark.txt", "timestamp.properties"}) {
            new File(work, name).createNewFile();
        }

        assertEquals(new HashSet<>(Arrays.asList(2, 11)), new HashSet<>(ResyncElasticSearchTitlesUtil.getWorkFiles()));
    }

    @Test
    public void aMissingWorkFolderIsMadeAndHoldsNoWork() {
        assertEquals(0, ResyncElasticSearchTitlesUtil.getWorkFiles().size());
        assertEquals(true, work.isDirectory());
    }
}
