package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the workflow synchronizer, another program that copies work orders into
 * Elasticsearch. It only keeps the bookmark the way that program does: while it works,
 * work/workflowBookmark.txt holds "workorders:&lt;step&gt;:&lt;start millis&gt;:&lt;steps&gt;"; once
 * it has finished, the second field is -1. It takes the synchronizer's arguments and ignores them.
 */
public class WoRdbmsToEsSynchronizer {
    private static final int STEPS = 15;

    public static void main(String[] args) throws Exception {
        System.out.println("WFSElasticSearchService.start()");
        long start = System.currentTimeMillis();
        for (int step = 0; step < STEPS; step++) {
            writeBookmark(step, start);
            Thread.sleep(1000);
        }
        writeBookmark(-1, start);
        System.out.println("Workflow sync finished.");
    }

    private static void writeBookmark(int step, long start) throws IOException {
        try (FileWriter writer = new FileWriter(new File("work", "workflowBookmark.txt"))) {
            writer.write("workorders:" + step + ":" + start + ":" + STEPS + "\n");
        }
    }
}
