/*
 * Shared helpers for tests that run the installed tools as child processes and then inspect the
 * database, both Elasticsearch nodes over HTTP, and the install folder. run chains start and
 * finish. start launches a command in INSTALL with stderr merged into stdout and written to a temp
 * log. finish waits up to five minutes and packs the exit code and log text into a Result.
 * resetAll restores a known state before a test, and the other helpers read or write that state:
 * SQL statements, raw HTTP calls returning the body text, id files and .stat files.
 */
package com.ericsson.utils.title;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Runs the installed tools against the stand-ins (README: install.sh, stubs/setup.sh) and reads
 * what they leave: the database, the two Elasticsearch nodes over HTTP and the install folder.
 */
public final class JobTestSupport {
    public static final File INSTALL = new File("/opt/sysavio/cms/scripts/sync_utils");
    public static final File WORK = new File(INSTALL, "work");
    public static final String LOCAL_ES = "http://127.0.0.1:9200";
    public static final String REMOTE_ES = "http://127.0.0.1:9201";

    private JobTestSupport() {
    }

    /** What a finished command printed and its exit code. */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n" + output;
        }
    }

    public static Result run(String... command) throws Exception {
        return finish(start(command));
    }

    public static Result runJava(String mainClass, String... args) throws Exception {
        return run(javaCommand(mainClass, args));
    }

    public static String[] javaCommand(String mainClass, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", "conf:lib/*", mainClass));
        command.addAll(Arrays.asList(args));
        return command.toArray(new String[0]);
    }

    /** A command started in the install folder, its output going to a file. */
    public static final class Job {
        public final Process process;
        final File out;

        Job(Process process, File out) {
            this.process = process;
            this.out = out;
        }

        public String output() throws IOException {
            return read(out);
        }
    }

    public static Job start(String... command) throws IOException {
        File out = File.createTempFile("job", ".log");
        // The log is kept until the JVM ends so output() can still read it after finish.
        out.deleteOnExit();
        // With the error stream merged, Result.output also holds stack traces, which tests search
        // for exception names.
        Process process = new ProcessBuilder(command).directory(INSTALL).redirectErrorStream(true)
                .redirectOutput(out).start();
        return new Job(process, out);
    }

    public static Result finish(Job job) throws Exception {
        // On timeout the process is killed and the test fails with whatever was logged; exitValue
        // is read only once the process has ended.
        if (!job.process.waitFor(5, TimeUnit.MINUTES)) {
            job.process.destroyForcibly();
            throw new AssertionError("Command did not end in 5 minutes: " + job.output());
        }
        return new Result(job.process.exitValue(), job.output());
    }

    public static void sql(String... statements) throws Exception {
        // Statements run in order on one connection. A failing one throws and skips the rest,
        // while earlier ones stay applied under JDBC's default auto-commit.
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://dbserver:5432/ttv", "wfs", "CHANGE_ME");
             Statement st = con.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    /**
     * Titles 1..25: content class Movie for even ids and Series for odd ones, updated on
     * 2024-01-01 plus id days, deleted (status 5) when the id divides by 7.
     */
    public static void seedTitles() throws Exception {
        // Worked row: for g = 14, 14 % 7 = 0 gives status 5, the date is 14 days after the base,
        // and the class is 1 + 14 % 2 = 1 (Movie).
        sql("delete from pmm_title", "delete from pmm_content_class",
            "insert into pmm_content_class values (1, 'Movie'), (2, 'Series')",
            "insert into pmm_title select g, 'Title ' || g, case when g % 7 = 0 then 5 else 1 end,"
                + " timestamp '2024-01-01' + g * interval '1 day', 1 + g % 2 from generate_series(1, 25) g");
    }

    /** Empties work/, deletes the indices the tools write and seeds the 25 titles. */
    public static void resetAll() throws Exception {
        // cleanDirectory throws if WORK does not exist, so the install folder must already have
        // it.
        FileUtils.cleanDirectory(WORK);
        for (String es : new String[] {LOCAL_ES, REMOTE_ES}) {
            // ignore_unavailable lets the delete succeed when either index is missing.
            http("DELETE", es + "/titles,lastsyncindex?ignore_unavailable=true", null);
        }
        seedTitles();
    }

    public static String http(String method, String url, String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        if (json != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replies of 400 and above are read from the error stream, so callers get Elasticsearch's
        // error JSON instead of an IOException; a reply with no body gives an empty string.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    public static boolean titleIndexed(long id) throws IOException {
        return http("GET", LOCAL_ES + "/titles/_doc/" + id, null).contains("\"found\":true");
    }

    public static int titleCount() throws IOException {
        // The refresh makes recent writes countable. A reply without a count, such as a
        // missing-index error, counts as 0.
        http("POST", LOCAL_ES + "/titles/_refresh", null);
        String body = http("GET", LOCAL_ES + "/titles/_count", null);
        return body.contains("\"count\":") ? Integer.parseInt(body.replaceAll(".*\"count\":(\\d+).*", "$1")) : 0;
    }

    public static void blockTitleWrites(boolean blocked) throws IOException {
        http("PUT", LOCAL_ES + "/titles/_settings", "{\"index.blocks.write\":" + blocked + "}");
    }

    public static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** The ids of an id file's lines. */
    public static Set<Long> ids(String lines) {
        Set<Long> ids = new TreeSet<>();
        // Blank lines are skipped, and the TreeSet drops duplicates and orders the ids, so
        // comparing with set ignores line order.
        for (String line : lines.split("\n")) {
            if (!line.trim().isEmpty()) {
                ids.add(Long.parseLong(line.trim()));
            }
        }
        return ids;
    }

    public static Set<Long> set(long... ids) {
        Set<Long> set = new TreeSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    /** The value a .stat file holds (written with writeUTF). */
    public static String stat(File file) throws IOException {
        // readUTF expects the two-byte length prefix that writeUTF writes, so a .stat file written
        // as plain text would be misread.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return in.readUTF();
        }
    }

    public static void writeStat(File file, String value) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(value);
        }
    }
}
