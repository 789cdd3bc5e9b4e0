/*
 * Runs one external command on its own thread, starting it through ProcessBuilder in a given
 * working directory and storing success in result and the exit code in exitValue. A helper RunCmd
 * with no command reads the process's standard error on a second thread while the main one reads
 * standard output character by character; both share one stderr buffer. A command with an exact
 * ping element is cut off by stopCommand after three minutes. Callers start the thread and then
 * read result, exitValue, stdout or stderr.
 */
package com.adventnet.nfaee.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Logger;

// run a native command, and return true if it succeeds. Output is either logged or collected in buffers.

public class RunCmd extends Thread implements Serializable {
    /**
     * Never set by the public constructor, so it stays false there: standard output is logged and
     * standard error is collected in stderr, since systemout and systemerr treat the flag in
     * opposite ways.
     */
    private boolean stdoutFlag = false; // collect standard output in the buffer instead of logging it
    public ArrayList<String> command = null;
    public StringBuffer stdout = new StringBuffer();
    public StringBuffer stderr = new StringBuffer();
    public boolean result = false;
    public int exitValue = -1;
    public boolean isPingCmd = false;

    /**
     * Both are set in runCommand once the process starts; stopCommand uses them to stop the helper
     * thread and kill the process.
     */
    Process proc = null;
    RunCmd readErr = null;
    /**
     * Builds the stderr helper: with command left null, run goes to getStdErr instead of starting
     * a process.
     */
    RunCmd(boolean stdoutFlagArg) {
        stdoutFlag = stdoutFlagArg;
    }

    private String exeFolder=null;

    /**
     * The thread is named "sum_script". The folder becomes the working directory, and a null
     * folder makes new File throw, so runCommand returns false.
     */
    public RunCmd(ArrayList<String> cmd, String execFolder) {
        super("sum_script");
        command=cmd;
        exeFolder=execFolder;
    }
    boolean finished=false;
    @Override
    public void run()
    {
        // Helper branch; it returns at once if no process was attached.
        if(command==null) // for standard error thread
        {
            if(proc==null)return;
            getStdErr();
        }
        else
        {
            result=runCommand(command,exeFolder);
        }
        // Set after either branch ends, including when runCommand returned false.
        finished=true;
    }

    private boolean runCommand(ArrayList<String> cmd, String excFolder)
    {
        String line = null; 
        // List.indexOf matches whole elements only: ["/bin/ping","-c","4","h"] counts as ping, but
        // ["ping","h"] does not, and "ping -n" must be one element.
        isPingCmd = command.indexOf("/usr/sbin/ping")!=-1 || command.indexOf("/bin/ping")!=-1 || command.indexOf("ping -n")!=-1; 
        Process p;
        try
        {
            ProcessBuilder pb= new ProcessBuilder(cmd);
            File dir=new File(exeFolder);
            pb.directory(dir);
            p = pb.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        // The helper gets the same Process and the same StringBuffer object, so error text it
        // collects appears in this object's stderr.
        readErr = new RunCmd(stdoutFlag);
        proc = p;
        readErr.proc = p;
        readErr.isPingCmd=isPingCmd;
        readErr.stderr=stderr;
        readErr.start();

        // read "normal" output:
        InputStreamReader reader = new InputStreamReader(p.getInputStream());

        boolean returnValue = false;
        try {
            // The first read blocks until output arrives; -1 here means the process wrote nothing,
            // and the loop is skipped.
            int c = reader.read();
            if (c != -1)
            {
                                systemout((char)c);
            }
                                long startTime = System.currentTimeMillis();
            while (c != -1)
            {
                // When no character is waiting, exitValue() is used as a probe. It throws
                // IllegalThreadStateException while the process runs, so the code sleeps 25 ms and
                // polls again, and it breaks once the process has exited.
                if (! reader.ready())
                {

                    try{
                        p.exitValue();
                        break;
                    }
                    catch (IllegalThreadStateException itse){
                        try
                        {
                            Thread.sleep(25);
                                                        // 3*60*1000 = 180000 ms, counted from the first
                                                        // character read, not from process start.
                                                        if(isPingCmd && ((System.currentTimeMillis() - startTime)>(3*60*1000))) //if ping takes more than 3 minutes
                                                        {
                                                                stopCommand();
                                                                break;
                                                        }   
                        } catch (InterruptedException e)
                        {
                        }
                    }
                }
                else
                {
                    c = reader.read();
                                    systemout((char)c);
                                        if(isPingCmd && ((System.currentTimeMillis() - startTime)>(3*60*1000))) // if ping takes more than 3 minutes
                                        {
                                                stopCommand();
                                                break;
                                        }   
                }
            }

        } catch (IOException e)
        {
            e.printStackTrace();
                        return returnValue;
        }
                finally
                {
                        try{
                                reader.close();
                        }catch (IOException e){}
                        // The process is destroyed once reading ends, even after a normal exit;
                        // waitFor below then returns the exit code, and only 0 sets the result to
                        // true.
                        p.destroy();
                }

        try {
            exitValue = p.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption; the result
            // stays false.
            Thread.currentThread().interrupt();
            return returnValue;
        }
        if(exitValue == 0)returnValue = true;


        return returnValue;
    }

    /**
     * Non-ping commands are read line by line until end of stream. Ping commands use the same
     * ready/exitValue polling and 180000 ms cutoff as the stdout loop. Returns false only when
     * reading throws.
     */
    boolean getStdErr()
    {
        String line = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        try
        {
            long startTime = System.currentTimeMillis();
            while (true)
            {

                if (isPingCmd)
                {
                   if (! reader.ready())
                    {

                        try{
                            proc.exitValue();
                            break;
                        }
                        catch (IllegalThreadStateException itse){
                            try
                            {
                                Thread.sleep(25);
                                if((System.currentTimeMillis() - startTime)>(3*60*1000)) //if ping takes more than 3 minutes
                                {
                                    stopCommand();
                                    break;
                                }
                            } catch (InterruptedException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        line=reader.readLine();
                                    systemerr(line + "\n");
                        if((System.currentTimeMillis() - startTime)>(3*60*1000)) // if ping takes more than 3 minutes
                        {
                            stopCommand();
                            break;
                        }
                    }
                }
                else
                {
                    line = reader.readLine();
                    if(line == null)
                        break;
                                    systemerr(line + "\n");
                }

            }
        } catch (IOException e)
        {
            e.printStackTrace();

                        try{
                                reader.close();
                        }catch (IOException e1){}
                        return false;
        }

        try{
                reader.close();
        }catch (IOException e){}

        return true;
    }

    /**
     * With the flag false, each character is logged as its own INFO record; with it true,
     * characters build up in stdout.
     */
    private void systemout(char ch)
    {
        if(!stdoutFlag)
        {
            Logger.getLogger(RunCmd.class.getName()).info(Character.toString(ch));
        }
        else
        {
            stdout.append(ch);
        }
    }

    /**
     * The reverse of systemout: the flag true logs each line, false appends it to stderr.
     */
    private void systemerr(String s)
    {
        if(stdoutFlag)
        {
            Logger.getLogger(RunCmd.class.getName()).info(s);
        }
        else
        {
            stderr.append(s);
        }
    }

     /**
      * Marks the run finished, stops this thread and the stderr helper, closes all three process
      * streams so blocked reads can end, then destroys the process. Failures during cleanup are
      * ignored.
      */
     public void stopCommand()
     {
        finished=true;
        stop();
        if(readErr!=null)
        {
            readErr.stop();

        }
        if(proc!=null)
        {
            try {
                if(proc.getOutputStream() != null) {
                    proc.getOutputStream().close();
                }
                if(proc.getInputStream() != null) {
                    proc.getInputStream().close();
                }
                if(proc.getErrorStream() != null) {
                    proc.getErrorStream().close();
                }
                proc.destroy();
            } catch (Exception exp) {
                //Ignore
            }
       }
    }

}
