/*
 * Finds, lists and kills running processes by searching the output of ps through a shell pipeline.
 * getProcessList and getWorkflowProcess turn matching ps lines into ProcInfo records that hold a
 * process id and a file name. printProcessList prints those records as a table, and killProcesses
 * sends kill to each id. The commands need a Unix host with /bin/sh, ps, grep and kill.
 */
package com.ericsson.utils.title;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessUtil {

   /**
    * One matched process; instances sort by ascending process id.
    */
   public static class ProcInfo implements Comparable<ProcInfo> {

      public int procId;
      public String idFileName;

      @Override
      public int compareTo(ProcInfo o) {
         return procId - o.procId;
      }
   }

   public static List<ProcInfo> getProcessList(String name) {
      List<ProcInfo> processes = new ArrayList<>();
      try {
         // Quote the pattern so it is passed to grep as a single literal shell word
         String quotedName = "'" + String.valueOf(name).replace("'", "'\\''") + "'";
         // grep -v grep drops the grep process of this pipeline itself, which would otherwise
         // match the pattern too.
         String[] cmd =
            { "/bin/sh", "-c", "ps -eo pid,cmd | grep " + quotedName + " | grep -v grep" };
         Process p = Runtime.getRuntime().exec(cmd);
         BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
         String line = null;
         while ((line = input.readLine()) != null) {
            ProcInfo info = new ProcInfo();
            // ProcId
            int idx = line.indexOf(" java");
            if (idx > 0) {
               String strProcId = line.substring(0, idx).trim();
               // A line with a non-numeric PID, such as a shell running java, is skipped.
               try {
                  info.procId = Integer.parseInt(strProcId);
               } catch (NumberFormatException e) {
                  System.out.println("Could not extract process ID. " + line);
                  continue;
               }
               // Identifying file name
               idx = line.lastIndexOf(' ');
               info.idFileName = line.substring(idx + 1).trim();
               processes.add(info);
            } else {
               System.out.println("Could not extract process ID. " + line);
            }
         }
         input.close();

      } catch (Exception ex) {
         ex.printStackTrace();
      }
      // After a failure, the processes parsed so far are still returned, sorted by id.
      Collections.sort(processes);
      return processes;
   }

   /**
    * Only the first line with an id before " java" is used, so the list holds at most one entry,
    * and its file name is fixed rather than taken from the line.
    */
   public static List<ProcInfo> getWorkflowProcess() {
      List<ProcInfo> list = new ArrayList<>();
      try {
         String[] cmd =
            {
               "/bin/sh",
               "-c",
               "ps -eo pid,cmd | grep com.sysavio.workflow.driver.search.elasticsearch.util.sync.WoRdbmsToEsSynchronizer | grep -v grep" };
         Process p = Runtime.getRuntime().exec(cmd);
         BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
         String line = null;
         lineProc: while ((line = input.readLine()) != null) {
            ProcInfo info = new ProcInfo();
            // ProcId
            int idx = line.indexOf(" java");
            if (idx > 0) {
               String strProcId = line.substring(0, idx).trim();
               // A non-numeric id here is not caught per line; the outer catch ends the scan.
               info.procId = Integer.parseInt(strProcId);
               // Identifying filename
               info.idFileName = "work/workflowBookmark.txt";
               list.add(info);
               break lineProc;
            } else {
               System.out.println("Could not extract process ID. " + line);
            }
         }
         input.close();

      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return list;
   }

   public static void printProcessList(List<ProcInfo> list) {
      System.out.println("===========================================");
      System.out.println("     PID          File Name");
      System.out.println("===========================================");
      for (ProcInfo info : list) {
         // The id is right-aligned in nine columns, under the PID heading.
         System.out.format("%9d     %s\n", info.procId, info.idFileName);
      }
      System.out.println("===========================================");
   }

   public static void killProcesses(List<ProcInfo> list) {
      for (ProcInfo info : list) {
         kill(info.procId);
      }
   }

   /**
    * Runs kill with its default signal and prints whatever the command writes to its error stream;
    * the result is true on every path.
    */
   public static boolean kill(int procId) {
      try {
         Process p = Runtime.getRuntime().exec("kill " + procId);
         BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
         String line = null;
         while ((line = err.readLine()) != null) {
            System.out.println(line);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return true;
   }
}
