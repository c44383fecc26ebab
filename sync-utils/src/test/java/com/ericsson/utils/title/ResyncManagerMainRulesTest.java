/*
 * Reaches the private static status and start-time methods of ResyncManagerMain through reflection
 * and drives them by writing the bookmark file, .stat files under the relative work folder, and
 * keys in the time properties. setUp and tearDown empty WORK and remove the relative work and log
 * folders, so each test starts with no state files. Status results are compared through their
 * string form, so the tests need only the names of the states.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.JobTestSupport.WORK;
import static com.ericsson.utils.title.JobTestSupport.writeStat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules START, STATUS and CLEAN rest on: how the title and workflow states combine, the
 * bookmark and the start time. The title work files are read from the relative work/ folder.
 */
public class ResyncManagerMainRulesTest {
    private final File localWork = new File("work");
    private final File bookmark = new File(ResyncManagerMain.WORKFLOW_BOOKMARK_TXT);

    @Before
    public void setUp() throws Exception {
        // WORK is cleaned both before and after each test, so state left there by this or another
        // test class cannot change a result.
        FileUtils.cleanDirectory(WORK);
        localWork.mkdir();
    }

    @After
    public void tearDown() throws Exception {
        FileUtils.deleteDirectory(localWork);
        FileUtils.deleteDirectory(new File("log"));
        FileUtils.cleanDirectory(WORK);
    }

    /**
     * The method is found by its exact parameter types and invoked with a null receiver, so only
     * static methods with a matching types array can be called; the InvocationTargetException
     * wrapper is removed so a test sees the method's own exception.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = ResyncManagerMain.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * String.valueOf turns the no-argument result into its name, or into "null" when the method
     * returns null.
     */
    private static String status(String name) throws Exception {
        return String.valueOf(call(name, new Class<?>[0]));
    }

    private void writeBookmark(String content) throws Exception {
        FileUtils.writeStringToFile(bookmark, content, StandardCharsets.UTF_8);
    }

    @Test
    public void theWorkflowStateComesFromTheFirstFourFieldBookmarkLine() throws Exception {
        // With no bookmark the state is READY, and a first four-field line whose second field is
        // -1 gives DONE even after a comment line.
        assertEquals("READY", status("checkWorkflowResyncStatus"));
        writeBookmark("# started\nworkorders:-1:0:15\n");
        assertEquals("DONE", status("checkWorkflowResyncStatus"));
        // The three-field line a:b:c: is passed over, so workorders:42:0:15 decides STOPPED and
        // the later -1 line is never reached.
        writeBookmark("a:b:c:\nworkorders:42:0:15\nworkorders:-1:0:15\n");
        assertEquals("STOPPED", status("checkWorkflowResyncStatus"));
        // When no line has four fields, the state is READY as if no bookmark existed.
        writeBookmark("a:b:c:\n");
        assertEquals("READY", status("checkWorkflowResyncStatus"));
    }

    @Test
    public void stoppedOutranksRunningWhichOutranksDone() throws Exception {
        // Nothing written gives READY; a single FINISH stat gives DONE.
        assertEquals("READY", status("checkResyncStatus"));

        writeStat(new File(localWork, "titleIds-1.txt.stat"), "FINISH");
        assertEquals("DONE", status("checkResyncStatus"));

        // a title file not finished, its process alive: running, whatever the workflow says
        writeStat(new File(localWork, "titleIds-2.txt.stat"), "17");
        // The pid of this JVM is always alive, so file 2 at 17 reads as RUNNING even though the
        // bookmark says the workflow is DONE.
        PropertiesUtil.updateTimeProperties("titleSyncPid", ProcessHandle.current().pid());
        writeBookmark("workorders:-1:0:15\n");
        assertEquals("RUNNING", status("checkResyncStatus"));

        // A workflow stopped at 3 outranks the running titles.
        writeBookmark("workorders:3:0:15\n");
        assertEquals("STOPPED", status("checkResyncStatus"));

        // a dead title process leaves its file stopped, and its pid is forgotten
        bookmark.delete();
        // Integer.MAX_VALUE is used as a pid expected to belong to no live process.
        PropertiesUtil.updateTimeProperties("titleSyncPid", Integer.MAX_VALUE);
        assertEquals("STOPPED", status("checkResyncStatus"));
        // The status check removes the dead pid from the time properties as a side effect.
        assertNull(PropertiesUtil.getStringFromTimeProperties("titleSyncPid"));

        // isCleaning=true gives CLEANING even though file 2 is still stopped, and a currentHost
        // naming another host gives NOT_CURRENT_HOST.
        PropertiesUtil.updateTimeProperties("isCleaning", "true");
        assertEquals("CLEANING", status("checkResyncStatus"));
        PropertiesUtil.removeKeyInTimeProperties("isCleaning");
        PropertiesUtil.updateTimeProperties("currentHost", "other-host");
        assertEquals("NOT_CURRENT_HOST", status("checkResyncStatus"));
    }

    @Test
    public void aWorkPathThatIsNotAFolderStaysAnError() throws Exception {
        // A plain file named work makes the check report ERROR; the finally block deletes it so
        // the next setUp can make the folder again.
        FileUtils.deleteDirectory(localWork);
        localWork.createNewFile();
        try {
            assertEquals("ERROR", status("checkResyncStatus"));
        } finally {
            localWork.delete();
        }
    }

    @Test
    public void theStartTimeIsTheEarlierRunTimeAndGeoNeedsANewReplication() throws Exception {
        // Without geo, the given time wins only when it is earlier: January 1 is returned as is,
        // but February 1 falls back to the last run on January 15. With geo, the start is
        // lastDBReplication: January 5 is before the January 10 replication and gives null, while
        // February 1 gives January 10.
        PropertiesUtil.updateTimeProperties("lastSuccessfulRun", "2024-01-15:00:00:00");
        PropertiesUtil.updateTimeProperties("lastDBReplication", "2024-01-10:00:00:00");
        Class<?>[] types = {Date.class, boolean.class};
        Date jan1 = PropertiesUtil.spaceDF.parse("2024-01-01 00:00:00");
        Date jan5 = PropertiesUtil.spaceDF.parse("2024-01-05 00:00:00");
        Date feb1 = PropertiesUtil.spaceDF.parse("2024-02-01 00:00:00");

        assertEquals(jan1, call("determineModifiedSince", types, jan1, false));
        assertEquals(PropertiesUtil.spaceDF.parse("2024-01-15 00:00:00"), call("determineModifiedSince", types, feb1, false));
        assertNull(call("determineModifiedSince", types, jan5, true));
        assertEquals(PropertiesUtil.spaceDF.parse("2024-01-10 00:00:00"), call("determineModifiedSince", types, feb1, true));
        // no time given: sync.properties' modifiedSince, empty there
        assertNull(call("determineModifiedSince", types, null, false));
    }
}
