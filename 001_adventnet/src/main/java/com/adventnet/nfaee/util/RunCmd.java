/*
 * Runs an external command in a given working directory and collects its result. The runner thread
 * reads stdout one character at a time, and a second RunCmd started on the same Process reads
 * stderr in parallel into the shared stderr buffer. After the process ends, its exit code is
 * stored and result is set true only for exit code 0. Ping commands get a three-minute limit,
 * after which stopCommand stops both threads, closes the process streams and destroys the process.
 */
package com.adventnet.nfaee.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * An instance has one of two roles: a runner built with a command, or a stderr reader built with
 * the package-private constructor and given its Process by the runner.
 */
public class RunCmd extends Thread implements Serializable {

    /**
     * Inverts the two streams: when false, stdout characters are logged and stderr lines go to the
     * stderr buffer; when true, stdout goes to the buffer and stderr is logged.
     */
    private boolean stdoutFlag = false;
    public ArrayList<String> command = null;
    public StringBuffer stdout = new StringBuffer();
    public StringBuffer stderr = new StringBuffer();
    public boolean result = false;
    /**
     * Stays -1 until runCommand reads the exit code of a process that started.
     */
    public long exitValue = -1;
    /**
     * Set only by runCommand or copied to the reader; it turns on the 180000 ms (three-minute)
     * limit in both read loops.
     */
    public boolean isPingCmd = false;
    Process proc = null;
    /**
     * Set only on the runner; stopCommand uses it to stop the reader too.
     */
    RunCmd readErr = null;
    private String exeFolder = null;

    /**
     * No command is set, so run on this instance reads the stderr of proc once the runner has set
     * it.
     */
    RunCmd(boolean dump) {
            this.stdoutFlag = dump;
    }

    /**
     * exeFolder is the working directory; a null value makes the File constructor throw, which
     * runCommand catches, returning false.
     */
    public RunCmd(ArrayList<String> command, String exeFolder) {
            super("sum_script");
            this.command = command;
            this.exeFolder = exeFolder;
    }

    /**
     * Set at the end of run or by stopCommand; runCommand skips waitFor when it is already true.
     */
    boolean finished = false;

    public void run() {
            if (this.command == null) {
                    if (proc == null) {
                            return;
                    }
                    getStdErr();
            } else {
                    result = this.runCommand(command, exeFolder);
            }
            finished = true;
    }

    @SuppressWarnings("deprecation")
	private boolean runCommand(ArrayList<String> cmd, String exeFolder) {
            Process p = null;
            String line = null;
            boolean returnValue = false;


            // indexOf compares whole list elements, so ["/bin/ping", "-c", "3", "h"] counts as
            // ping but a single element "ping -c 3 h" does not.
            isPingCmd = command.indexOf("/usr/sbin/ping") != -1 || command.indexOf("/bin/ping") != -1 || command.indexOf("ping -n") != -1;

            try {
                    final ProcessBuilder pb = new ProcessBuilder(cmd);
                    pb.directory(new File(exeFolder));
                    p = pb.start();
            } catch (final Exception e) {
                    e.printStackTrace();
                    return returnValue;
            }

            // The reader shares this process, the ping flag and this object's stderr buffer, so
            // its lines land in stderr here; starting it before reading stdout drains both pipes
            // at once.
            readErr = new RunCmd(stdoutFlag);
            proc = p;
            readErr.proc = p;
            readErr.isPingCmd = isPingCmd;
            readErr.stderr = stderr;
            readErr.start();
            final InputStreamReader reader = new InputStreamReader(p.getInputStream());

            try {
                    // Blocks until the first character arrives or stdout ends; a command with no
                    // output skips the loop.
                    long c = reader.read();
                    if (c != -1) {
                            systemout((char) c);
                    }

                    final long startTime = System.currentTimeMillis();
                    while (c != -1) {
                            if (!reader.ready()) {
                                    //will check whether or not it is finished
                                    try {
                                    // exitValue throws IllegalThreadStateException while the
                                    // process still runs; if it returns, the process has exited
                                    // and the loop ends.
                                    p.exitValue();
                                    break;
                                    }
                                    catch(final IllegalThreadStateException itse) {
                                    //not finished yet. will sleep more time
                                    	try {
                                            // Polls every 25 ms while no output is ready, so the
                                            // ping time limit is checked even when the command is
                                            // silent.
                                            Thread.sleep(25);
                                            if (isPingCmd && (System.currentTimeMillis() - startTime) > 180000) {
                                                    stopCommand();
                                                    break;
                                            }
                                    	}
                                    	catch(final InterruptedException itse1) {
                                    	}

                                    }
                            } else {
                                    c = reader.read();
                                    systemout((char) c);
                                    if (isPingCmd && (System.currentTimeMillis() - startTime) > 180000) {
                                            stopCommand();
                                            break;
                                    }
                            }
                    }
            } catch (final IOException e) {
                    e.printStackTrace();
                    return returnValue;
            } finally {
                    try {
                            reader.close();
                    } catch (final IOException e) {
                            //ignore it. we'll destroy the process.
                    }
                    // waitFor ensures the exitValue call below reads a finished process.
                    if (!finished) {
                            try {
                                    p.waitFor();
                            } catch (final InterruptedException e) {
                                    //ignore it
                            }
                    }
                    p.destroy();

            }
            // Assigns and tests in one step: exit code 0 gives true, and any other code leaves
            // false.
            if ((this.exitValue = p.exitValue()) == 0) {
                    returnValue = true;
            }
            return returnValue;
    }

    /**
     * Returns false only on an IOException, after closing the reader. Ping commands are polled
     * like the stdout loop with their own start time. Other commands block on readLine until the
     * stream ends.
     */
    boolean getStdErr() {
            String line = null;
            final BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            try {
                    final long startTime = System.currentTimeMillis();
                    while (true) {

                            if (isPingCmd) {
                                    if (!reader.ready()) {
                                            //will check whether or not it is finished
                                            try {
                                                    proc.exitValue();
                                                    break;
                                                    }
                                                    catch(final IllegalThreadStateException itse) {
                                                    //not finished yet. will sleep more time
                                                    	try {
                                                            Thread.sleep(25);
                                                            if ((System.currentTimeMillis() - startTime) > 180000) {
                                                                    stopCommand();
                                                                    break;
                                                            }
                                                    	}
                                                    	catch(final InterruptedException itse1) {
                                                    		//ignore it
                                                    	}
                                            }
                                    } else {
                                            line = reader.readLine();
                                            systemerr(line + "\n");
                                            if ((System.currentTimeMillis() - startTime) > 180000) {
                                                    stopCommand();
                                                    break;
                                            }
                                    }
                            } else {
                                    // A null line means the stream ended, which normally follows
                                    // process exit.
                                    line = reader.readLine();
                                    if (line == null) {
                                            break;
                                    }
                                    systemerr(line + "\n");
                            }
                    }
            } catch (final IOException e) {
                    e.printStackTrace();
                    try {
                            reader.close();
                    } catch (final IOException e1) {
                    }
                    return false;
            }
            try {
            	reader.close();
            } catch (final IOException e) {
            }

            return true;
    }

    /**
     * Each character is logged as its own message when stdoutFlag is false.
     */
    private void systemout(final char ch) {
            if (!stdoutFlag) {
                    Logger.getLogger(RunCmd.class.getName()).info(Character.toString(ch));
            } else {
                    stdout.append(ch);
            }
    }

    /**
     * The runner and the reader both append to the same StringBuffer, whose methods are
     * synchronized.
     */
    private void systemerr(final String s) {
            if (stdoutFlag) {
                    Logger.getLogger(RunCmd.class.getName()).info(s);
            } else {
                    stderr.append(s);
            }
    }

    @SuppressWarnings("deprecation")
	public void stopCommand() {
            finished = true;
            this.stop();
            if (readErr != null) {
                    readErr.stop();
            }
            if (proc != null) {
                    try {
                    	if(proc.getOutputStream()!=null) {
                    		proc.getOutputStream().close();
                    	}
                    	if(proc.getInputStream()!=null) {
                    		proc.getInputStream().close();
                    	}
                    	if(proc.getErrorStream()!=null) {
                    		proc.getErrorStream().close();
                    	}
                    	proc.destroy();
                    } catch (final Exception e) {
                            //ignore exception.
                    }
            }
    }
}
