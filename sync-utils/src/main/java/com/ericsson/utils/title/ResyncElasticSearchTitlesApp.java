package com.ericsson.utils.title;

import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class ResyncElasticSearchTitlesApp {
    private static final String[] SPRING_CONTEXT_CONFIG = new String[] {
        "com/sysavio/cms/search/utils/SyncHibernateContext.xml"
    };

    private String fileName;
    /**
     * Counts failures over the whole run, including retries of earlier failures; processTitleIds
     * aborts when it exceeds numToAbort.
     */
    private int numFailedTitles = 0;
    private int numToAbort;
    /**
     * Holds one UTF string at offset 0: the last id processed successfully, with a leading minus
     * for a removal, or FINISH.
     */
    private RandomAccessFile statusFile;
    private String connectionUrl;
    
    /**
     * A null dbHost keeps the connection URL the context configuration already has. Otherwise the
     * URL points at database ttv on dbHost:dbPort. init runs here, so a failure ends the JVM
     * during construction.
     */
    public ResyncElasticSearchTitlesApp(String fileName, String dbHost, String dbPort) {
        this.fileName = fileName;
        if (dbHost != null) {
        	connectionUrl = "jdbc:postgresql://" + dbHost + ":" + dbPort + "/ttv";
        }
        init();
    }
    
    private void init() {
        try {
        	if (connectionUrl != null) {
        		System.setProperty("cms.jdbc.connectionUrl", connectionUrl);
        	}
            PersistenceUtil.initializeContext(SPRING_CONTEXT_CONFIG);
            numToAbort = getNumberToAbort();
        } catch(Exception e) {
            e.printStackTrace();
            // Any initialization failure ends the process with status -1, which the shell sees as
            // 255.
            System.exit(-1);
        }
    }
    
 
    /**
     * Closes the status file if processTitleIds opened it, ignoring errors, then closes the
     * persistence context.
     */
    public void close() {
        if ( statusFile != null ) {
            try {
                statusFile.close();
            }
            catch(Exception ex) {
            }
        }
        PersistenceUtil.closeContext();
    }

    /**
     * Returns false as soon as failures exceed numToAbort, and true otherwise. Opening .stat in
     * "rw" mode creates an empty file on a first run, and that empty length is what marks a fresh
     * start rather than a recovery.
     */
    public boolean processTitleIds() throws Exception {
        TimeMetrics tm = new TimeMetrics();
        String statusFileName = fileName + ".stat";
        statusFile = new RandomAccessFile(statusFileName, "rw");
        
        List<String> prevFailedTitleIds = new ArrayList<String>();
        String failedTitlesFileName = fileName + ".failed";
        File failedTitlesFile = new File(failedTitlesFileName);
        if (failedTitlesFile.exists()) {
            // Earlier failures are read before the .failed file is truncated. They are retried
            // only while skipping forward to the recovery point, or through the whole file when
            // it had finished.
            prevFailedTitleIds = getPreviousFailedTitleIds(failedTitlesFileName);
            failedTitlesFile.delete();
        }
        
        // Starts a new, empty .failed file; this run's failures are written to it, including ids
        // that fail again.
        FileWriter writer = new FileWriter(failedTitlesFile);
        
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        String line;
        long lineCount = 0;
        // A non-empty status file means an earlier run recorded a position or FINISH.
        if ( statusFile.length() != 0 ) {
            System.out.println("Trying to recover...");
            statusFile.seek(0);
            String lastProcessedId = statusFile.readUTF();
            // A finished file with no earlier failures needs no work. With earlier failures, the
            // skip loop below reads the whole input, since FINISH matches no id, and retries each
            // failed id.
            if ( lastProcessedId.contains("FINISH") && prevFailedTitleIds.isEmpty() ) {
                System.out.println(fileName + " already finished.");
                reader.close();
                writer.close();
                return true;
            }
            System.out.println("Last processed title id = " + lastProcessedId);
            
            long count = 0;
            while( (line = reader.readLine()) != null ) {
                count++;
                if ( lastProcessedId.equals(line)) {
                    System.out.println("Skipped " + count + " title IDs.");
                    break;
                } else if (prevFailedTitleIds.contains(line)) {
                    System.out.println("Processing previous failed titleID = " + line);
                    processLine(line, tm, writer);
                    if ( numFailedTitles > numToAbort ) {
                        System.out.println("Aborting - too many failures.");
                        reader.close();
                        writer.close();
                        return false;
                    }
                }
            }
        }
        
        long t1 = System.currentTimeMillis();
        // Blank lines are skipped and not counted, and progress is printed after every 100 counted
        // lines.
        while( (line = reader.readLine()) != null ) {
            line = line.trim();
            if ( line.length() < 1 ) {
                continue;
            }
            lineCount++;
            System.out.println("Processing titleID = " + line);
            processLine(line, tm, writer);
            if ( (lineCount % 100) == 0 ) {
                printProgress(lineCount, t1, tm);
            }
            if ( numFailedTitles > numToAbort ) {
                System.out.println("Aborting - too many failures.");
                reader.close();
                writer.close();
                return false;
            }
        }
        printProgress(lineCount, t1, tm);
        
        reader.close();
        // FINISH overwrites the id at offset 0 only after every line has been read, so a rerun
        // sees the file as done.
        statusFile.seek(0);
        statusFile.writeUTF("FINISH");
        writer.close();
        // .failed is deleted only when nothing failed in this run; otherwise it stays for the next
        // run to retry.
        if (numFailedTitles == 0) {
            failedTitlesFile.delete();
        }
        return true;
    }
    
    /**
     * totalTime is the loop start in milliseconds, and the elapsed seconds are split into minutes
     * and seconds, so 125 s prints "2 min 5 sec". The averages cover only titles timed since the
     * last call, because tm is cleared afterwards. Nothing is printed when no title was timed.
     */
    private void printProgress(long count, long totalTime, TimeMetrics tm) {
        long t2 = System.currentTimeMillis();
        long timeSec = (t2 - totalTime) / 1000;
        int min = (int)(timeSec / 60);
        int sec = (int)(timeSec - min*60);
        if ( tm.count != 0 ) {
            System.out.println("Count = " + count + ", time = " + min + " min " + 
                    sec + " sec, DB = " + (tm.db/tm.count) + " ms, ES = " + (tm.es/tm.count) + " ms");
        }
        tm.clear();
    }

    /**
     * Delegates to PersistenceUtil.saveTitleIds and prints the elapsed milliseconds.
     */
    public void saveTitleIds(int numFiles, int batchSize, Date fromDate) {
        System.out.println("Saving title IDs for " + numFiles + " concurrent threads...");
        long t1 = System.currentTimeMillis();
        PersistenceUtil.saveTitleIds(numFiles, batchSize, fromDate, null, null);
        long t2 = System.currentTimeMillis();
        System.out.println("Done in " + (t2 - t1) + " ms.");
    }
    
    /**
     * A line that is not a long is reported and returns false without counting as a failure or
     * being written to .failed. Any other failure, whether returned or thrown, increments
     * numFailedTitles and appends the id to .failed.
     */
    private boolean processLine(String line, TimeMetrics tm, FileWriter writer) throws Exception {
        long titleId = 0;
        try {
            titleId = Long.parseLong(line);
        }
        catch(Exception ex) {
            System.out.println("Could not parse titleID = " + line);
            return false;
        }
        boolean titleSaved = false;
        try {
            titleSaved = processTitle(titleId, tm);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Ends the transaction that addTitle or deleteTitle began, so that the next title can
            // begin its own.
            Transaction trans = HibernateContext.getContext().getCurrentSession().getTransaction();
            if ( trans.isActive() ) {
                trans.rollback();
            }
        }
        if (!titleSaved) {
            numFailedTitles++;
            System.out.println("Could not save title " + titleId);
            writer.write(titleId + "\n");
        }
        return titleSaved;
    }
    
    
    /**
     * The sign selects the action: 42 indexes title 42, -42 removes title 42 from the index, and 0
     * counts as an add.
     */
    private boolean processTitle(long titleId, TimeMetrics tm) throws Exception {
        if ( titleId >= 0 ) {
            return addTitle(titleId, tm);
        }
        else {
            return deleteTitle(titleId*-1, tm);
        }
    }

    
    /**
     * A title missing from the database counts as success and leaves the status file unchanged. A
     * result above 0 from saveTitleInElasticSearch counts as failure. Only on success are the
     * times added to tm and the id written to .stat before commit, so a restart resumes after this
     * id.
     */
    private boolean addTitle(long titleId, TimeMetrics tm) throws Exception {
        Session session = HibernateContext.getContext().getCurrentSession();
        Transaction trans = session.beginTransaction();
        
        long t1 = System.currentTimeMillis();
        Title title = PersistenceUtil.getTitleFromDB(titleId);
        if ( title == null ) {
            trans.commit(); // Ends the transaction, so that the next title can begin its own.
            return true; // No need to retry.
        }
        long t2 = System.currentTimeMillis();
        long dbTime = t2-t1;
        
        if ( PersistenceUtil.saveTitleInElasticSearch(Collections.singletonList(title)) > 0 ) {
            trans.rollback(); // Ends the transaction, so that the next title can begin its own.
            return false;
        }

        long t3 = System.currentTimeMillis();
        long esTime = t3-t2;
        
        tm.count++;
        tm.db += dbTime;
        tm.es += esTime;
        String strTitleId = ""+titleId;
        // writeUTF prefixes the string with its two-byte length. A shorter id therefore leaves
        // stale bytes after it, but readUTF reads only the recorded length.
        statusFile.seek(0);
        statusFile.writeUTF(strTitleId);
        trans.commit();
        return true;
    }
    
    /**
     * Mirrors addTitle for removal, using the title loaded from the database as the argument to
     * removeTitleInElasticSearch. The status records the id with a leading minus so that it equals
     * the input line the skip loop compares against.
     */
    private boolean deleteTitle(long titleId, TimeMetrics tm) throws Exception {
        Session session = HibernateContext.getContext().getCurrentSession();
        Transaction trans = session.beginTransaction();
        
        long t1 = System.currentTimeMillis();
        Title title = PersistenceUtil.getTitleFromDB(titleId);
        if ( title == null ) {
            trans.commit(); // Ends the transaction, so that the next title can begin its own.
            return true; // No need to retry.
        }
        long t2 = System.currentTimeMillis();
        long dbTime = t2-t1;
        
        if ( PersistenceUtil.removeTitleInElasticSearch(Collections.singletonList(title)) > 0 ) {
            trans.rollback(); // Ends the transaction, so that the next title can begin its own.
            return false;
        }

        long t3 = System.currentTimeMillis();
        long esTime = t3-t2;
        
        tm.count++;
        tm.db += dbTime;
        tm.es += esTime;
        String strTitleId = "-"+titleId;
        statusFile.seek(0);
        statusFile.writeUTF(strTitleId);
        trans.commit();
        return true;
    }

    /**
     * Reads numberToAbort from a fresh load of sync.properties. A missing value uses 1 and an
     * unparsable one keeps 1 without a warning. Anything below 1 becomes 0, which aborts on the
     * first failure because the check is failures > numToAbort.
     */
    private static int getNumberToAbort() {
        int numAbort = 1;
        String str = PropertiesUtil.readProperties().getProperty("numberToAbort");
        if ( str != null && !str.trim().isEmpty() ) {
        	try {
        		numAbort = Integer.parseInt(str);
        	}
        	catch(Exception ex) {
        	}
        }
        else {
        	System.out.println("WARN: Number to Abort is not set ('numberToAbort' property in 'sync.properties' file). Will use 1.");
        }
    	if ( numAbort < 1 ) {
    		numAbort = 0;
    	}
    	System.out.println("Number to Abort : " + numAbort);
    	return numAbort;
    }
    
    /**
     * Returns every line trimmed and in file order, keeping blank lines and duplicates.
     */
    private List<String> getPreviousFailedTitleIds(String fileName) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        String line;
        List<String> prevFailedTitleIds = new ArrayList<String>();
        while( (line = reader.readLine()) != null ) {
            line = line.trim();
            prevFailedTitleIds.add(line);
        }
        
        reader.close();
        return prevFailedTitleIds;
    }
}
