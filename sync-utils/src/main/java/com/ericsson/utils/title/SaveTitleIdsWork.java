/*
 * Splits the ids of `pmm_title` rows across several numbered text files under the `work`
 * directory, one id per line, inside a Hibernate `Work` that runs on a JDBC connection. The query
 * is filtered by explicit ids, by update date and/or content class name, or not at all. Files are
 * filled in two phases: each shard first gets one block of `batchSize + 1` rows, then the
 * remaining rows are dealt round-robin. Callers read `isSuccess()` afterwards, because `execute`
 * logs failures instead of throwing them.
 */
package com.ericsson.utils.title;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveTitleIdsWork implements Work {

    private static final Logger log = LoggerFactory.getLogger(SaveTitleIdsWork.class);

    /**
     * Rows whose `titlestatusid` is 5 come out with the id negated, so id 42 is written as -42.
     * The branches in `execute` append their clauses directly after this text.
     */
    private static final String SQL = "select case when titlestatusid = 5 then id_*-1 else id_ end from pmm_title";

    private final int numShards;
    private final int batchSize;
    /**
     * Stays null when the constructor gets a null date, and then no update-date filter is used.
     */
    private Timestamp fromDate;
    // Set to "true" if the export is successful
    private boolean success = false;
    private final String specificTitleIds;
    private final String contentClass;

    /**
     * The date is copied into a `Timestamp` so it can be bound with `setTimestamp`. A null date
     * leaves `fromDate` unset.
     */
    public SaveTitleIdsWork(int numShards, int batchSize, Date fromDate, String specificTitleIds, String contentClass) {
        this.numShards = numShards;
        this.batchSize = batchSize;
        this.specificTitleIds = specificTitleIds;
        this.contentClass = contentClass;
        if ( fromDate != null ) {
            this.fromDate = new Timestamp(fromDate.getTime());
        }
    }

    /**
     * Only meaningful after `execute` has returned. It stays false if any step threw.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Exactly one query is chosen, in this order: explicit ids (ignoring date and class), date
     * plus class, date only, class only, then all titles.
     */
    public void execute(Connection con) {
        // Both arrays are indexed by shard. A slot is opened only when the first phase reaches
        // that shard with a row to write, so trailing slots can stay null when there are fewer
        // rows than shards.
        FileWriter[] writers = new FileWriter[numShards];
        RandomAccessFile[] writerStats = new RandomAccessFile[numShards];

        PreparedStatement st = null;
        ResultSet rs = null;
        // Used only to format `fromDate` in log messages.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long count = 0;
        try {
            if ( StringUtils.isNotBlank(specificTitleIds) ) {
                log.info("Will only sync titles filtered by specified tileIds [{}]", specificTitleIds);
                // The id list is put into the query text, so only numeric ids separated by ',' are accepted
                if ( !specificTitleIds.matches("[0-9,\\s-]+") ) {
                    throw new IllegalArgumentException("Invalid title ids: " + specificTitleIds);
                }
                // The ids are concatenated into the SQL text rather than bound. The check above
                // admits only digits, commas, whitespace and minus signs, for example "12, 15,-7".
                st = con.prepareStatement(String.format("%s%s%s%s",
                        SQL, " where id_ in (", specificTitleIds, ") order by updatedate asc"));


            } else if ( fromDate != null && StringUtils.isNotBlank(contentClass)) {
                log.info("Will only sync titles created or modified since {} and contentClass is {}", df.format(fromDate), contentClass);
                // The " tt" appended after `SQL` aliases `pmm_title`. The `cc.name = ?` condition
                // keeps only titles whose content class matches by name.
                st = con.prepareStatement(String.format("%s%s",
                        SQL, " tt left join pmm_content_class cc on tt.content_class_id = cc.id where cc.name = ? and tt.updatedate >= ? order by tt.updatedate asc"));
                st.setString(1, contentClass);
                st.setTimestamp(2, fromDate);

            } else if ( fromDate != null ) {
                log.info("Will only sync titles created or modified since {}", df.format(fromDate));
                st = con.prepareStatement(String.format("%s%s",
                        SQL, " where updatedate >= ? order by updatedate asc"));
                st.setTimestamp(1, fromDate);

            } else if ( StringUtils.isNotBlank(contentClass) ) {
                log.info("Will only sync titles that contentClass is {}", contentClass);
                st = con.prepareStatement(String.format("%s%s",
                        SQL, " tt left join pmm_content_class cc on tt.content_class_id = cc.id where cc.name = ? order by tt.updatedate asc"));
                st.setString(1, contentClass);

            } else {
                log.info("Will sync all titles");
                // This query has no ORDER BY, so rows come back in whatever order the database
                // returns them.
                st = con.prepareStatement(SQL);
            }

            rs = st.executeQuery();

            // Initial mandatory distribution. Every writer gets at least one item
            try {
                // With `numShards` 3 and `batchSize` 2, rows 1-3 go to file 1, rows 4-6 to file 2
                // and rows 7-9 to file 3. Once the rows run out, the next `rs.next()` ends this
                // loop.
                for ( int i = 0; i < numShards; i++ ) {
                    if ( !rs.next() ) {
                        // No more rows
                        break;
                    }

                    // Numbers in file names are 1-based. The `work` directory is resolved against
                    // the process's current directory.
                    String fileName = "titleIds-" + (i + 1) + ".txt";

                    writers[i] = new FileWriter(new File("work", fileName));

                    String statusFileName = fileName + ".stat";
                    // Every file has an associated status file
                    writerStats[i] = new RandomAccessFile(new File("work", statusFileName), "rw");

                    // The first row must be written
                    count++;
                    String id = rs.getString(1);
                    writers[i].write(id + "\n");

                    // Also the additional batchSize rows
                    for ( int j = 0; j < batchSize; j++ ) {
                        if ( !rs.next() ) {
                            // No more rows
                            break;
                        }

                        count++;
                        id = rs.getString(1);
                        writers[i].write(id + "\n");
                    }
                }
            } catch (Exception ex) {
                // Returning here still runs the outer `finally`, so any writers opened so far get
                // closed.
                log.error("Fail to save title id to file.", ex);
                success = false;
                return;
            }

            // Processes all the remaining rows
            while ( rs.next() ) {
                count++;
                // Reached only when every shard got its full first block, so every writer here is
                // open. Continuing the example: row 10 gives count 10 and shard (10-1) % 3 = 0,
                // which is file 1. A `numShards` of 0 makes this modulo throw
                // `ArithmeticException`, which the outer catch logs.
                int shard = (int) ((count - 1) % numShards);

                String id = rs.getString(1);
                writers[shard].write(id + "\n");
            }

            // The only place `success` becomes true.
            success = true;
        } catch (Exception ex) {
            log.error("Fail to save title id to file.", ex);

        } finally {
            // Null slots for shards that were never opened throw when closed; that exception falls
            // into the ignored catch.
            for ( FileWriter writer : writers ) {
                try {
                    writer.close();
                } catch ( Exception ex ) {
                    // Ignore
                }
            }

            for ( RandomAccessFile writerStat : writerStats ) {
                try {
                    writerStat.close();
                } catch ( Exception ex ) {
                    // Ignore
                }
            }

            // The result set is closed before its statement.
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception ex ) {}
            }

            if ( st != null ) {
                try {
                    st.close();
                } catch ( Exception ex ) {}
            }
        }
    }
}
