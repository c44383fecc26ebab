/*
 * Runs GeoElasticSearchSyncMain as a separate java process from the install folder, passing the
 * remote node's address, a port and a third argument. It then reads the outcome back over HTTP and
 * SQL. Before each test, resetAll empties the work folder, drops both indices on both nodes and
 * reseeds 25 titles. syncDoc and field are also used by GeoElasticSearchSyncMainRulesTest.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.JobTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * GeoElasticSearchSyncMain run from the install folder against both TLS nodes.
 */
public class GeoElasticSearchSyncMainTest {
    static final String GEO = "com.ericsson.utils.title.GeoElasticSearchSyncMain";

    @Before
    public void reset() throws Exception {
        resetAll();
    }

    static String syncDoc(String es) throws Exception {
        return http("GET", es + "/lastsyncindex/_doc/title", null);
    }

    static String field(String doc, String name) {
        // Extracts a quoted string value by regex over the whole text, and the greedy leading .*
        // makes it take the last occurrence. If the field is absent or not a quoted string, for
        // example null, nothing matches and the whole document comes back unchanged.
        return doc.replaceAll(".*\"" + name + "\":\"([^\"]*)\".*", "$1");
    }

    @Test
    public void syncsTheTitlesModifiedSinceTheLastSuccessAndRecordsTheRunOnBothClusters() throws Exception {
        Result first = runJava(GEO, "127.0.0.1", "9301", "30");

        assertEquals(first.toString(), 0, first.exitCode);
        // 25 seeded titles less the three deleted ones (ids 7, 14 and 21) gives 22.
        assertEquals(22, titleCount());
        String local = syncDoc(LOCAL_ES);
        assertEquals(local, "Succeed", field(local, "status"));
        assertTrue(local, field(local, "lastSucceededDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // On a first run with no earlier record, the success date equals the start date.
        assertEquals(field(local, "startSyncDate"), field(local, "lastSucceededDate"));
        // Everything after _source must match, so the remote record is a copy of the local one
        // apart from index metadata.
        assertEquals(local.replaceAll(".*\"_source\":", ""), syncDoc(REMOTE_ES).replaceAll(".*\"_source\":", ""));

        // A one-second pause so the next run's second-precision dates differ from the first run's.
        Thread.sleep(1000);
        // Update dates are pushed a minute ahead so both rows count as modified after the first
        // success; id 3 becomes deleted with status 5.
        sql("update pmm_title set name = 'Renamed', updatedate = now() + interval '1 minute' where id_ = 2",
            "update pmm_title set titlestatusid = 5, updatedate = now() + interval '1 minute' where id_ = 3");
        Result second = runJava(GEO, "127.0.0.1", "9301", "30");

        assertEquals(second.toString(), 0, second.exitCode);
        // The id file lists the renamed title as 2 and the deleted one as -3.
        assertEquals(set(2, -3), ids(read(new File(WORK, "titleIds-1.txt"))));
        assertTrue(http("GET", LOCAL_ES + "/titles/_doc/2", null).contains("\"name\":\"Renamed\""));
        assertFalse(titleIndexed(3));
        String after = syncDoc(LOCAL_ES);
        assertNotEquals(field(local, "lastSucceededDate"), field(after, "lastSucceededDate"));
        assertEquals(after.replaceAll(".*\"_source\":", ""), syncDoc(REMOTE_ES).replaceAll(".*\"_source\":", ""));
    }

    @Test
    public void anAbortedSyncIsRecordedAsFailedAndWrongArgumentsFail() throws Exception {
        http("PUT", LOCAL_ES + "/titles", null);
        blockTitleWrites(true);
        Result aborted = runJava(GEO, "127.0.0.1", "9301", "30");

        assertEquals(aborted.toString(), 1, aborted.exitCode);
        for (String es : new String[] {LOCAL_ES, REMOTE_ES}) {
            String doc = syncDoc(es);
            assertEquals(doc, "Failed", field(doc, "status"));
            assertTrue(doc, doc.contains("\"lastSucceededDate\":null"));
        }

        Result tooFew = runJava(GEO, "127.0.0.1", "9301");
        assertNotEquals(0, tooFew.exitCode);
        assertTrue(tooFew.output, tooFew.output.contains("IllegalArgumentException: argurment list must have remoteClusterIp and port"));
        Result badPort = runJava(GEO, "127.0.0.1", "port", "30");
        assertNotEquals(0, badPort.exitCode);
        assertTrue(badPort.output, badPort.output.contains("NumberFormatException"));
    }
}
