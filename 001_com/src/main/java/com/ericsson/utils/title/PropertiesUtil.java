package com.ericsson.utils.title;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.transport.TransportClient;

public class PropertiesUtil {
    /**
     * colonDF is the stored form in timestamp.properties and spaceDF is the form published to ES,
     * e.g. 2000-01-01:00:00:00 becomes 2000-01-01 00:00:00. Shared SimpleDateFormat instances must
     * not be used from several threads at once.
     */
    public static SimpleDateFormat colonDF = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
    public static SimpleDateFormat spaceDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
	/**
	 * Returns null when sync.properties is absent or cannot be loaded.
	 */
	public static Properties readProperties() {
		// Load properties using default classpath and name.
		InputStream propFile = ResyncManagerMain.class.getClassLoader().
				                                 getResourceAsStream("sync.properties");
		if ( propFile == null ) {
			System.out.println("Could not load 'sync.properties' from classpath.");
			return null;
		}
		
		Properties props = new Properties();
		
		try {
			props.load(propFile);
		}
		catch(Exception ex) {
			System.out.println("Could not load 'sync.properties' from classpath. " + ex.getMessage());			
			return null;
		}
		finally {
			try { propFile.close(); } catch(Exception e) {}
		}
		
		return props;
	}

	/**
	 * Is current host the current host, or time is not initialized?
	 */
	public static boolean isCurrentHost() {
        // A failure reading the file or resolving the local hostname also counts as the current
        // host.
        String hostname = "";
        
        Properties timeProps;
        try {
            timeProps = readTimeProperties();
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return true;
        }
        
        if (timeProps == null ) {
            return true;
        }

        String currentHost = timeProps.getProperty("currentHost");
        if (currentHost != null && !currentHost.equals(hostname)) {
            return false;
        }
        return true;
    }
	
	/**
	 * Checks whether timestamp.properties holds a non-empty "isCleaning" value.
	 * @return true - if sync is running cleanup routine.
	 */
	public static boolean isCleaning() {
        // A read failure or a missing file reports not cleaning.
        Properties timeProps;
        try {
            timeProps = readTimeProperties();
        } catch (Exception e) {
            return false;
        }
        
        if (timeProps == null ) {
            return false;
        }

        String isCleaning = timeProps.getProperty("isCleaning");
        if (isCleaning != null && !isCleaning.isEmpty()) {
            return true;
        }
		return false;
	}
	
	public static Properties readTimeProperties() throws Exception {
		// Load properties using default classpath and name.
		InputStream propFile = ResyncManagerMain.class.getClassLoader().
				                                 getResourceAsStream("timestamp.properties");
		// When the file is not on the classpath, a default file is written with both times set to
		// 2000-01-01:00:00:00 and the lookup is retried, up to three times. It is found only if
		// the save directory is on the classpath. If it is still missing, load is called with null
		// and throws.
		int count = 0;
		while ( propFile == null && count < 3 ) {
		    Properties props = new Properties();
            System.out.println("Could not load 'timestamp.properties' from classpath.");
            props.setProperty("lastSuccessfulRun", "2000-01-01:00:00:00");
            props.setProperty("lastDBReplication", "2000-01-01:00:00:00");
            saveTimeProperties(props);
            propFile = ResyncManagerMain.class.getClassLoader().getResourceAsStream("timestamp.properties");
            count++;
		}
		
		Properties props = new Properties();
		
		try {
			// Load failures are rethrown here, whereas readProperties returns null.
			props.load(propFile);
		}
		catch(Exception ex) {
			System.out.println("Could not load 'timestamp.properties' from classpath. " + ex.getMessage());			
			throw ex;
		}
		finally {
			try { propFile.close(); } catch(Exception e) {}
		}
		
		return props;
	}

	/**
	 * newDBReplication becomes both lastSuccessfulRun and lastDBReplication. Otherwise
	 * currentRuntime becomes lastSuccessfulRun. The per-run keys are then removed and the file is
	 * saved.
	 */
	public static void updateTimeProperties(TransportClient client) throws Exception {
		
		Properties props = readTimeProperties();
		
		if ( props != null ) {

			String newRep = props.getProperty("newDBReplication"); 
			String currentRun = props.getProperty("currentRuntime");
			
			if ( newRep != null ) { // New replication time.
				props.setProperty("lastSuccessfulRun", newRep);
				props.setProperty("lastDBReplication", newRep);
                try {
                    // Backslashes are stripped before parsing. If publishing fails, the method
                    // returns without saving, so the per-run keys stay in the file.
                    publishReplicationTimeToES(client, spaceDF.format(colonDF.parse(newRep.replaceAll("\\\\", ""))));
                }
                catch (Exception e) {
                    System.out.println("ERROR: Failed to publish replication time to ES: " + e.getMessage());
                    return;
                }
			}
			else
			if ( currentRun != null ) { // No new replication. Using currentRun as last successful run.
				props.setProperty("lastSuccessfulRun", currentRun);
			}
			
			props.remove("currentHost");
			props.remove("currentRuntime");
			props.remove("newDBReplication");
			props.remove("workflowRuntime");
								
			saveTimeProperties(props);
		}
	}
	
	/**
	 * Keeps only lastSuccessfulRun and lastDBReplication, defaulting any that is missing to
	 * 2000-01-01:00:00:00. Every other key is dropped.
	 */
	public static void resetTimeProperties() throws Exception {
	
		Properties props = readTimeProperties();
		
		if ( props != null ) {

			String lastRun = props.getProperty("lastSuccessfulRun");
			String lastRep = props.getProperty("lastDBReplication");
			
			props = new Properties();
			
			if ( lastRun == null ) {
				props.setProperty("lastSuccessfulRun", "2000-01-01:00:00:00");
			}
			else {
				props.setProperty("lastSuccessfulRun", lastRun);
			}
			
			if ( lastRep == null ) {
				props.setProperty("lastDBReplication", "2000-01-01:00:00:00");
			}
			else {
				props.setProperty("lastDBReplication", lastRep);
			}
			
			saveTimeProperties(props);
		}
	}

	/**
	 * Writes to a fixed filesystem path and replaces its whole content. If the file cannot be
	 * created, the method returns without writing or throwing.
	 */
	public static void saveTimeProperties(Properties props) throws Exception {
		String propFile = "/opt/sysavio/cms/scripts/sync_utils/conf/timestamp.properties";
		File file = new File(propFile);
		if ( !file.exists() ) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				System.out.println("Could not create 'timestamp.properties'.");
				return;
			}
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			props.store(writer, null);
		}
		catch(Exception ex) {
			System.out.println("ERROR: Could not write Elasticsearch properties file ("+  propFile + "). " + ex.getMessage());
			throw ex;
		}
		finally {
			// writer is still null if the FileWriter constructor threw. The resulting exception
			// from close is swallowed.
			try { writer.close(); } catch(Exception e) {}
		}
	}
	
	private static void publishReplicationTimeToES(TransportClient client, String newRep) throws Exception {
	    System.out.println("Publishing replication time to ES: " + "lastsyncindex");
		String json = "{" + "\"lastSyncDate\":" + "\"" + newRep + "\"}";
	    // Always writes document id 1 of lastsyncindex. The response id check confirms that this
	    // document was the one written.
	    IndexResponse response = client.prepareIndex("lastsyncindex", "article", "1")
                .setSource(json)
                .execute()
                .actionGet();
		if (response == null || !response.getId().equals("1")) {
            throw new Exception("ERROR: ES did not write lastsyncindex.");
		}
	}
}
