/*
 * Runs SaveTitleIdsWork directly on a JDBC connection to the seeded database and checks the
 * titleIds-N.txt files it writes into the relative work folder. The arguments give the file count,
 * the batch size, a modified-since date and an id list. Deleted titles are written with a minus
 * sign.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.JobTestSupport.read;
import static com.ericsson.utils.title.JobTestSupport.seedTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SaveTitleIdsWorkTest {
    private final File work = new File("work");

    @Before
    public void setUp() throws Exception {
        seedTitles();
        work.mkdir();
    }

    @After
    public void tearDown() throws Exception {
        FileUtils.deleteDirectory(work);
    }

    /**
     * Each call opens its own connection and closes it after execute; the result is isSuccess, so
     * refused input shows as false.
     */
    private boolean execute(SaveTitleIdsWork saveWork) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://dbserver:5432/ttv", "wfs", "CHANGE_ME")) {
            saveWork.execute(con);
        }
        return saveWork.isSuccess();
    }

    @Test
    public void eachFileTakesOnePlusBatchSizeRowsThenTheRestGoRoundRobin() throws Exception {
        // since 2024-01-01 is every title, in update order, which is id order
        assertTrue(execute(new SaveTitleIdsWork(3, 2, new Date(0), null, null)));

        // With 3 files and batch size 2, each file first takes 1 + 2 rows (1–3, 4–6, -7–9), and
        // then 10 goes to file 1, 11 to file 2, 12 to file 3, 13 to file 1 again, and so on.
        assertEquals("1\n2\n3\n10\n13\n16\n19\n22\n25\n", read(new File(work, "titleIds-1.txt")));
        assertEquals("4\n5\n6\n11\n-14\n17\n20\n23\n", read(new File(work, "titleIds-2.txt")));
        assertEquals("-7\n8\n9\n12\n15\n18\n-21\n24\n", read(new File(work, "titleIds-3.txt")));
        // The stat file of the last file exists but is left empty.
        assertEquals(0, new File(work, "titleIds-3.txt.stat").length());
    }

    @Test
    public void fewerRowsThanFilesWriteFewerFilesAndIdsThatAreNotNumbersAreRefused() throws Exception {
        // Four files are asked for but only ids 3 and 7 match, so just two files are written, one
        // id each, with 7 written as -7.
        assertTrue(execute(new SaveTitleIdsWork(4, 0, null, "3, 7", null)));
        assertEquals("3\n", read(new File(work, "titleIds-1.txt")));
        assertEquals("-7\n", read(new File(work, "titleIds-2.txt")));
        assertFalse(new File(work, "titleIds-3.txt").exists());

        FileUtils.cleanDirectory(work);
        // An id list that is not a list of numbers makes execute fail, and no file is written.
        assertFalse(execute(new SaveTitleIdsWork(2, 1, null, "1) or (1=1", null)));
        assertEquals(0, work.list().length);
    }
}
