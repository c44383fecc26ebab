/*
 * Drives GeoElasticSearchSyncMain inside the test JVM instead of as a child process. One instance
 * is built once, with a temp work folder set through the work_folder property before the class is
 * first used. It gets clients to both nodes and has real exit switched off before any test calls
 * it. Each test starts from an empty work folder, no lastsyncindex on either node, and one local
 * record with a known last success. The tests run syncMonitor on its own thread to check the stuck
 * rule, and runSync twice with overridden resync utilities to check the start, success and failure
 * records.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.GeoElasticSearchSyncMainTest.field;
import static com.ericsson.utils.title.GeoElasticSearchSyncMainTest.syncDoc;
import static com.ericsson.utils.title.JobTestSupport.LOCAL_ES;
import static com.ericsson.utils.title.JobTestSupport.REMOTE_ES;
import static com.ericsson.utils.title.JobTestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.client.transport.TransportClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor's stuck check and the start, success and failure records, driven through the
 * class's own setters, with clients to both TLS nodes.
 */
public class GeoElasticSearchSyncMainRulesTest {
    private static File workFolder;
    private static GeoElasticSearchSyncMain geo;
    private static TransportClient primary;
    private static TransportClient secondary;

    @BeforeClass
    public static void setUpClass() throws Exception {
        workFolder = Files.createTempDirectory("geo-work").toFile();
        // Set before the next line first touches the class; setUp then checks that WORK_FOLDER
        // resolved to this folder.
        System.setProperty("work_folder", workFolder.getPath());
        geo = new GeoElasticSearchSyncMain();
        // The primary client goes to the local port 9301 and the secondary to the remote host on
        // 9300. Both stay open for the whole class and are closed in tearDownClass.
        primary = geo.getTransportClient("127.0.0.1", 9301, GeoElasticSearchSyncMain.CLUSTER_ROLE_PRIMARY);
        secondary = geo.getTransportClient("cms-es", 9300, GeoElasticSearchSyncMain.CLUSTER_ROLE_SECONDARY);
        geo.setPrimaryClient(primary);
        geo.setSecondaryClient(secondary);
        geo.setRealExit(false);
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        primary.close();
        secondary.close();
        FileUtils.deleteDirectory(workFolder);
    }

    @Before
    public void setUp() throws Exception {
        // Fails fast if WORK_FOLDER does not point at this class's temp folder, since the .stat
        // files the monitor watches are written here.
        assertEquals(workFolder, GeoElasticSearchSyncMain.WORK_FOLDER);
        FileUtils.cleanDirectory(workFolder);
        for (String es : new String[] {LOCAL_ES, REMOTE_ES}) {
            http("DELETE", es + "/lastsyncindex?ignore_unavailable=true", null);
        }
        // Only the local node gets a prior record, so its lastSucceededDate is both the date a run
        // must resync from and the value a failed run must carry over.
        http("PUT", LOCAL_ES + "/lastsyncindex/_doc/title?refresh=true", "{\"lastSucceededDate\":\"2024-01-01 00:00:00\"}");
    }

    @Test
    public void theMonitorFailsTheRunOnlyWhenNoStatFileChanges() throws Exception {
        // With a stuck limit of 1, eight writes 500 ms apart (about 4 seconds) keep the .stat
        // content changing, so the monitor must not record anything yet.
        geo.setStuckTimeLimit(1);
        File stat = new File(workFolder, "titleIds-1.txt.stat");
        Thread monitor = new Thread(geo::syncMonitor);
        monitor.start();
        try {
            for (int i = 0; i < 8; i++) {
                FileUtils.writeStringToFile(stat, "id " + i, StandardCharsets.UTF_8);
                Thread.sleep(500);
            }
            // While writes continued, no record reached the remote node, so it must not report a
            // found document.
            assertFalse(syncDoc(REMOTE_ES).contains("\"found\":true"));

            // Writes have stopped; poll up to 20 times, 500 ms apart (about 10 seconds), until the
            // remote record reads Failed.
            String doc = "";
            for (int i = 0; i < 20 && !doc.contains("Failed"); i++) {
                Thread.sleep(500);
                doc = syncDoc(REMOTE_ES);
            }
            assertEquals(doc, "Failed", field(doc, "status"));
            // The failure record keeps the last success carried over from the local record seeded
            // in setUp.
            assertEquals("2024-01-01 00:00:00", field(doc, "lastSucceededDate"));
        } finally {
            // The monitor may still be looping; interrupt and join it so it cannot outlive this
            // test and touch the next one's files.
            monitor.interrupt();
            monitor.join();
        }
    }

    @Test
    public void aRunRecordsItsStartThenItsSuccessOrItsFailure() throws Exception {
        // A limit of 600 keeps the monitor from calling the run stuck while runSync works.
        geo.setStuckTimeLimit(600);
        // Truncated to whole seconds because the stored dates have second precision; a success
        // date parsed back must not fall before this.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Replaces the real resync. It checks that the run asked for titles modified since the
        // seeded last success, and that by then the local record already shows a started run with
        // empty status and end date.
        geo.setResyncElasticSearchTitlesUtil(new ResyncElasticSearchTitlesUtil("dbserver", "5432") {
            @Override
            public void startGeoTitlesResync(Date modifiedSinceDate) throws Exception {
                assertEquals(PropertiesUtil.spaceDF.format(modifiedSinceDate), "2024-01-01 00:00:00");
                String started = http("GET", LOCAL_ES + "/lastsyncindex/_doc/title", null);
                assertTrue(started, started.contains("\"status\":\"\"") && started.contains("\"endSyncDate\":\"\""));
            }
        });
        geo.runSync();

        for (String es : new String[] {LOCAL_ES, REMOTE_ES}) {
            String doc = syncDoc(es);
            assertEquals(doc, "Succeed", field(doc, "status"));
            assertFalse(PropertiesUtil.spaceDF.parse(field(doc, "lastSucceededDate")).before(before));
        }
        // Kept so the failing run below can be checked to leave it unchanged.
        String succeeded = field(syncDoc(LOCAL_ES), "lastSucceededDate");
        // the last success is read by a search: let it see the new document
        http("POST", LOCAL_ES + "/lastsyncindex/_refresh", null);

        // This override throws, so the second run must record Failed on both nodes while keeping
        // the earlier success date.
        geo.setResyncElasticSearchTitlesUtil(new ResyncElasticSearchTitlesUtil("dbserver", "5432") {
            @Override
            public void startGeoTitlesResync(Date modifiedSinceDate) {
                throw new IllegalStateException("The titles sync is failed.");
            }
        });
        geo.runSync();

        for (String es : new String[] {LOCAL_ES, REMOTE_ES}) {
            String doc = syncDoc(es);
            assertEquals(doc, "Failed", field(doc, "status"));
            assertEquals(succeeded, field(doc, "lastSucceededDate"));
        }
    }
}
