/*
 * Checks PropertiesUtil's shared sync settings and its time-properties file. The sync properties
 * are cloned before each test and restored after, so tests can overwrite keys without leaking them
 * into later ones. The tests cover the two accepted date forms and the fallback to the
 * modifiedSince setting, and integer settings with their defaults and bounds. They also cover the
 * time properties being read, saved, updated with or without a client, and reset.
 */
package com.ericsson.utils.title;

import static com.ericsson.utils.title.JobTestSupport.LOCAL_ES;
import static com.ericsson.utils.title.JobTestSupport.WORK;
import static com.ericsson.utils.title.JobTestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.neptune.es.CmsTransportClient;

import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PropertiesUtilTest {
    private Properties saved;

    @Before
    public void save() {
        // Cloned because the tests change the very object getSyncProperties returns, and restore
        // puts the saved keys back into it.
        saved = (Properties) PropertiesUtil.getSyncProperties().clone();
    }

    @After
    public void restore() {
        PropertiesUtil.getSyncProperties().clear();
        PropertiesUtil.getSyncProperties().putAll(saved);
    }

    @Test
    public void modifiedSinceTakesBothFormsAndFallsBackToSyncProperties() throws Exception {
        // The colon form and the space form parse to the same instant; any other form is refused
        // with the message checked below.
        assertEquals(PropertiesUtil.spaceDF.parse("2024-05-01 10:00:00"), PropertiesUtil.getModifiedSinceDate("2024-05-01:10:00:00"));
        assertEquals(PropertiesUtil.spaceDF.parse("2024-05-01 10:00:00"), PropertiesUtil.getModifiedSinceDate("2024-05-01 10:00:00"));
        try {
            PropertiesUtil.getModifiedSinceDate("01/05/2024");
            fail("an unknown form is refused");
        } catch (Exception expected) {
            assertEquals("Invalid date format: 01/05/2024", expected.getMessage());
        }

        // A null or empty argument falls back to the modifiedSince setting. An empty setting
        // yields null, while a set one is parsed.
        PropertiesUtil.getSyncProperties().setProperty("modifiedSince", "");
        assertNull(PropertiesUtil.getModifiedSinceDate(null));
        PropertiesUtil.getSyncProperties().setProperty("modifiedSince", "2023-02-03:04:05:06");
        assertEquals(PropertiesUtil.spaceDF.parse("2023-02-03 04:05:06"), PropertiesUtil.getModifiedSinceDate(""));
    }

    @Test
    public void intSettingsFallBackToTheirDefaultsAndParallelBatchesIsCapped() {
        Properties props = PropertiesUtil.getSyncProperties();
        // Worked cases: missing batchSize gives 1000, non-numeric numberToAbort gives 2, 0 for
        // statusCheckInitialDelay gives 6, " 7 " is trimmed to 7, parallelBatches 250 is capped at
        // 100, and -3 falls back to 10.
        props.remove("batchSize");
        props.setProperty("numberToAbort", "abc");
        props.setProperty("statusCheckInitialDelay", "0");
        props.setProperty("querySeconds", " 7 ");
        props.setProperty("parallelBatches", "250");

        assertEquals(1000, PropertiesUtil.getBatchSize());
        assertEquals(2, PropertiesUtil.getNumberToAbort());
        assertEquals(6, PropertiesUtil.getStatusCheckInitialDelay());
        assertEquals(7, PropertiesUtil.getQuerySeconds());
        assertEquals(100, PropertiesUtil.getParallelBatches());
        props.setProperty("parallelBatches", "-3");
        assertEquals(10, PropertiesUtil.getParallelBatches());
    }

    @Test
    public void timePropertiesUpdatesKeepTheRunTimesAndDropThePerRunKeys() throws Exception {
        // With an empty work folder, readTimeProperties supplies default run times.
        FileUtils.cleanDirectory(WORK);
        Properties props = PropertiesUtil.readTimeProperties();
        assertEquals("2000-01-01:00:00:00", props.getProperty("lastSuccessfulRun"));
        props.setProperty("currentRuntime", "2024-03-04:05:06:07");
        props.setProperty("currentHost", "here");
        props.setProperty("titleSyncPid", "123");
        props.setProperty("workflowRuntime", "2024-03-04 05:06:07");
        // currentHost, titleSyncPid and workflowRuntime are per-run keys; after the update only
        // the two run times remain, hence a size of 2.
        PropertiesUtil.saveTimeProperties(props);

        // no new sync date: the current run becomes the last successful one, nothing is published
        PropertiesUtil.updateTimeProperties(null);
        props = PropertiesUtil.readTimeProperties();
        assertEquals("2024-03-04:05:06:07", props.getProperty("lastSuccessfulRun"));
        assertEquals("2000-01-01:00:00:00", props.getProperty("lastDBReplication"));
        assertEquals(2, props.size());

        // a sync date moves both times and publishes the end of the sync
        http("DELETE", LOCAL_ES + "/lastsyncindex?ignore_unavailable=true", null);
        // The two-argument form stores startSyncDate in the file. The client form then moves both
        // run times to it, drops the key and writes the record.
        PropertiesUtil.updateTimeProperties("startSyncDate", "2024-04-01:00:00:00");
        CmsTransportClient client = new CmsTransportClient(ResyncManagerMain.ELASTIC_SEARCH_PROPERTIES);
        try {
            PropertiesUtil.updateTimeProperties(client.getTransportClient());
        } finally {
            client.close();
        }
        props = PropertiesUtil.readTimeProperties();
        assertEquals("2024-04-01:00:00:00", props.getProperty("lastSuccessfulRun"));
        assertEquals("2024-04-01:00:00:00", props.getProperty("lastDBReplication"));
        assertFalse(props.containsKey("startSyncDate"));
        String doc = http("GET", LOCAL_ES + "/lastsyncindex/_doc/1", null);
        // This record has id 1 and status Successful, unlike the title record with status Succeed
        // that the geo sync writes.
        assertTrue(doc, doc.contains("\"status\":\"Successful\"") && doc.contains("\"endSyncDate\":\""));

        // reset keeps only the two run times
        PropertiesUtil.resetTimeProperties();
        props = PropertiesUtil.readTimeProperties();
        assertEquals(2, props.size());
        assertEquals("2024-04-01:00:00:00", props.getProperty("lastSuccessfulRun"));
    }
}
