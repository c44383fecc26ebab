package com.ericsson.utils.title;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessUtil {

	/**
	 * Orders entries by ascending pid. Plain subtraction cannot overflow while both ids are
	 * non-negative, which ps pids are.
	 */
	public static class ProcInfo implements Comparable<ProcInfo> {
		public int procId;
		public String idFileName;
		
		@Override
		public int compareTo(ProcInfo o) {
			return procId - o.procId;
		}
	}
	
	/**
	 * Lists the java processes whose ps line matches name. Any error is printed, and the list
	 * found so far is returned sorted.
	 */
	public static List<ProcInfo> getProcessList(String name) {
		List<ProcInfo> processes = new ArrayList<ProcInfo>();
		
		try {
			// Single-quote the pattern so the shell does not interpret it.
			String quotedName = "'" + name.replace("'", "'\\''") + "'";
        	// grep -v grep drops the grep process itself, since its command line also contains the
        	// pattern.
        	String[] cmd = new String[] { "/bin/sh", "-c", "ps -eo pid,cmd | grep " + quotedName + " | grep -v grep" };
			Process p = Runtime.getRuntime().exec(cmd);

			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				ProcInfo info = new ProcInfo();
				// The pid must come before " java". The last space-separated token is taken as the
				// id file name.
				int idx = line.indexOf(" java");
				if ( idx > 0 ) {
					String strProcId = line.substring(0, idx).trim();
					// A non-numeric prefix throws into the outer catch, which ends the scan with
					// the entries collected so far.
					info.procId = Integer.parseInt(strProcId);
					idx = line.lastIndexOf(' ');
					info.idFileName = line.substring(idx + 1).trim();
					processes.add(info);
				}
				else {
					System.out.println("Could not extract process ID. " + line);
				}
			}
			input.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();				
		}
            
		Collections.sort(processes);
        return processes;
	}
	
	public static List<ProcInfo> getWorkflowProcess() {
		List<ProcInfo> list = new  ArrayList<ProcInfo>();
		try {
        	// Only the first matching java process is returned. Its bookmark file name is fixed
        	// rather than taken from the command line.
        	String[] cmd = new String[] { "/bin/sh", "-c", "ps -eo pid,cmd | grep com.sysavio.workflow.driver.search.elasticsearch.util.sync.WoRdbmsToEsSynchronizer | grep -v grep" };
			Process p = Runtime.getRuntime().exec(cmd);

			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				ProcInfo info = new ProcInfo();
				int idx = line.indexOf(" java");
				if ( idx > 0 ) {
					String strProcId = line.substring(0, idx).trim();
					info.procId = Integer.parseInt(strProcId);
					info.idFileName = "work/workflowBookmark.txt";
					list.add(info);
					break;
				}
				else {
					System.out.println("Could not extract process ID. " + line);
				}
			}
			input.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();				
		}
		return list;		
	}

	public static void printProcessList(List<ProcInfo> list) {
		System.out.println("===========================================");
		System.out.println("     PID          File Name");
		System.out.println("===========================================");
		for(ProcInfo info: list) {
			System.out.format("%9d     %s\n", info.procId, info.idFileName);
		}
		System.out.println("===========================================");
		
	}
	
	public static void killProcesses(List<ProcInfo> list) {
		for(ProcInfo info: list) {
			kill(info.procId);
		}
	}
	
	/**
	 * Sends the default kill signal and echoes any error output. Returns true in every case, even
	 * when kill reports an error or exec throws.
	 */
	public static boolean kill(int procId) {
		try {
			Process p = Runtime.getRuntime().exec("kill " + procId);
			
			BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line;
			while ((line = err.readLine()) != null) {
				System.out.println(line);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();				
		}
		
		return true;
	}
}
