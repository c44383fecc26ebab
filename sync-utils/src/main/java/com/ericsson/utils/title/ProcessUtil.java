/*
 * Finds, inspects and stops operating-system processes by running shell pipelines through /bin/sh
 * and parsing their text output. getProcessList and getWorkflowProcess turn lines of `ps -eo
 * pid,cmd` into ProcInfo records, each holding a pid and a token taken from the command line.
 * printProcessList logs those records, and killProcesses passes their pids to kill one at a time.
 * isProcessRunning checks a single pid by counting ps rows. getProcessId and printProcessLog work
 * on a Process this JVM started; printProcessLog drains its standard output on a named background
 * thread.
 */
package com.ericsson.utils.title;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {
    private static final String BIN_SH = "/bin/sh";

    private static final Logger logger = LoggerFactory.getLogger(ProcessUtil.class);

    /**
     * Ordered by ascending procId, which the Collections.sort in getProcessList relies on.
     * idFileName holds the text after the last space of the matched ps line.
     */
    public static class ProcInfo implements Comparable<ProcInfo> {
        public int procId;
        public String idFileName;

        @Override
        public int compareTo(ProcInfo o) {
            return this.procId - o.procId;
        }
    }

    /**
     * Returns every matching line that contains " java" and begins with a numeric pid, sorted by
     * pid. On any failure it prints the stack trace and returns whatever was gathered so far,
     * which may be an empty list. A null name is searched as the text "null" because of
     * String.valueOf.
     */
    public static List<ProcInfo> getProcessList(String name) {
        List<ProcInfo> processes = new ArrayList<ProcInfo>();
        try {
            // quote the name so the shell treats it as a single literal argument
            String quotedName = "'" + String.valueOf(name).replace("'", "'\\''") + "'";
            // `grep --` keeps a name that begins with a dash from being read as an option. `grep
            // -v grep` drops the grep processes themselves, whose command lines also contain the
            // name.
            String[] cmd = new String[]{BIN_SH, "-c", "ps -eo pid,cmd | grep -- " + quotedName + " | grep -v grep"};
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = null;
            while (null != (line = input.readLine())) {
                ProcInfo info = new ProcInfo();
                // A line looks like "  1234 java -cp ... work/a.id", and the text before " java"
                // is the pid. The test idx > 0 also requires at least one character before it.
                int idx = line.indexOf(" java");
                if (idx > 0) {
                    String strProcId = line.substring(0, idx).trim();
                    // A line with a non-numeric prefix, such as a shell running java, is skipped.
                    try {
                        info.procId = Integer.parseInt(strProcId);
                    } catch (NumberFormatException e) {
                        logger.info("Could not extract process ID. " + line);
                        continue;
                    }
                    // For "  1234 java -jar app.jar work/a.id" the last space comes before
                    // "work/a.id", which becomes idFileName. A line with nothing after "java"
                    // yields "java".
                    idx = line.lastIndexOf(' ');
                    info.idFileName = line.substring(idx + 1).trim();

                    processes.add(info);
                } else {
                    logger.info("Could not extract process ID. " + line);
                }
            }

            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Collections.sort(processes);
        return processes;
    }

	/**
	 * Works like getProcessList but searches for one fixed main class and stops at the first line
	 * with a pid, so the list holds at most one entry. It stores a fixed bookmark path instead of
	 * parsing one from the line. A non-numeric pid throws NumberFormatException, which the outer
	 * catch turns into a stack trace and an empty result.
	 */
	public static List<ProcInfo> getWorkflowProcess() {
		List<ProcInfo> list = new  ArrayList<ProcInfo>();
		try {
        	String[] cmd = new String[] { BIN_SH, "-c", "ps -eo pid,cmd | grep com.sysavio.workflow.driver.search.elasticsearch.util.sync.WoRdbmsToEsSynchronizer | grep -v grep" };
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

	/**
	 * Calls kill for each pid in list order and ignores its result.
	 */
	public static void killProcesses(List<ProcInfo> list) {
		for(ProcInfo info: list) {
			kill(info.procId);
		}
	}
	
    public static void printProcessList(List<ProcInfo> list) {
        logger.info("===========================================");
        logger.info("     PID          File Name");
        logger.info("===========================================");
        for (ProcInfo info : list) {
            logger.info(String.format("%9d     %s\n", info.procId, info.idFileName));
        }
        logger.info("===========================================");
    }

    /**
     * Runs `kill <pid>` in a shell, which sends the default TERM signal, and logs any lines the
     * command writes to standard error, such as for a pid that no longer exists. It returns true
     * on every path, so the outcome is visible only in the log.
     */
    public static boolean kill(int procId) {
        Process p = null;
        try {
            String[] cmd = new String[]{BIN_SH, "-c", "kill " + procId};
            p = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            logger.error("kill processId:" + procId + " error", e);
            return true;
        }
        // Reading standard error to its end waits for the shell to close the stream, so the method
        // returns only after kill has run.
        try (BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
            String line;
            while (null != (line = err.readLine())) {
                logger.error(line);
            }
        } catch (Exception ex) {
            logger.error("get kill processId " + procId + " result error", ex);
        }
        return true;
    }

    /**
     * Returns the pid of a Process started by this JVM, narrowed from long to int. On systems
     * whose os.name does not start with "Linux" it throws UnsupportedOperationException without
     * trying.
     */
    public static int getProcessId(Process process) {
        if (isLinux()) {
            try {
                // The JDK's own process id; a failure to get it throws UnknownError.
                return (int) process.pid();
            } catch (Exception e) {
                throw new UnknownError("get ProcessId failed " + e.getMessage());
            }
        } else {
            throw new UnsupportedOperationException("Not support get pid in current OS yet");
        }
    }

    public static boolean isLinux() {
        String osName = System.getProperty("os.name");
        return osName.startsWith("Linux");
    }

    /**
     * Starts a thread named desc that copies the process's standard output into this logger line
     * by line until the stream ends. The method returns at once and does not wait for the process.
     */
    public static void printProcessLog(String desc, Process process) {
        logger.info("start process: " + desc);
        Thread printer = new Thread(() -> {
            try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String std;
                while ((std = stdOut.readLine()) != null) {
                    /**
                     * Strips the log prefix up to and including "[thread:number] ", e.g.
                     * "... [http-nio-8080-exec-1:7335] INFO  ..." becomes "INFO  ..."
                     * 
                     * reg is: ^.*:[0-9]*\]\s
                     **/
                    String[] strs = std.split("^.*:[0-9]*\\]\\s", -1);
                    // When the anchored pattern matches, split yields an empty first element
                    // followed by the message, so strs[1] is used. With no match the whole line is
                    // strs[0].
                    logger.info((strs.length > 1) ? strs[1] : strs[0]);
                }
            } catch (Exception e) {
                logger.error("print process " + desc + " log error:", e);
            }
        });
        printer.setName(desc);
        printer.start();
    }

    /**
     * Runs `ps --no-heading <pid> | wc -l`, which prints the number of matching rows: "1" means
     * the pid exists and returns true, while "0" returns false. A null pid, a failed exec or a
     * read error also returns false.
     */
    public static boolean isProcessRunning(Integer pid) {
        if (pid == null) {
            return false;
        }
        Process p = null;
        String[] cmd = new String[]{BIN_SH, "-c", "ps --no-heading " + pid + " | wc -l"};
        try {
            p = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            logger.error("check process status error:", e);
            return false;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if ("1".equals(line.trim())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.error("read the process status error:", ex);
        }

        return false;
    }
}
