package solrafen.frameworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Helper functions to
 * 
 * (1) start processes in various ways, synch or asynch 
 * (2) convert between arrays of program arguments and strings
 * (3) check if processes returned errors etc
 *
 */
public class ProcessUtils
{
    private static final Logger LOGGER = LogUtils.getLogger(ProcessUtils.class);
    /**
     * Cap, in characters, on how much stdout and stderr each waitForProcess gathers; what comes
     * after it is read and dropped.
     */
    public static final int MAX_OUTPUT_TO_READ = 10000;
    
    /**
     * Command line length limits checked while joining arguments, one for Windows and one for
     * other platforms.
     */
    public static final int MAX_WIN_CMD_LEN = 32767;
    public static final int MAX_UNIX_CMD_LEN = 131071;
    /**
     * Turn an array of command arguments into a string
     * @param array
     * @return command string
     */
    public static String commandStringFromArray(String array[])
    throws ProcessCommandLengthException
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; i++)
        {
            String s = array[i];
            
            boolean wrap = true;
            // An argument is quoted only if it has a space and no unescaped double quote; one with
            // its own quotes is passed as is.
            if (s.contains(" "))
            {    
                for (int j = 0; j < s.length(); j++)
                {
                    if (s.charAt(j) == '"' && (j == 0 || s.charAt(j-1) != '\\'))
                    {
                        wrap = false;
                        break;
                    }
                }
            }
            else
            {
                wrap = false;
            }
            
            if (wrap)
            {
                result.append("\"").append(s).append("\"");
            }
            else
            {
                result.append(s);
            }
            
            if (array.length - i > 1)
            {
                result.append(" ");
            }
            
            // Length is checked after every argument, so the exception is thrown as soon as the
            // running total passes the platform limit.
            if (MiscUtils.isWindows() && result.length() > MAX_WIN_CMD_LEN)
            {
                throw new ProcessCommandLengthException(MAX_WIN_CMD_LEN);
            }
            else if(!MiscUtils.isWindows() && result.length() > MAX_UNIX_CMD_LEN)
            {
                throw new ProcessCommandLengthException(MAX_UNIX_CMD_LEN);
            }
        }
        
        return result.toString();
    }

    /**
     * exec a process and return object do with it as desired.
     * @param arguments The command and it's arguments, each element as if on the command line
     * First argument is the command to exec.  Error if arguments contains no command as arguments[0]
     * @return The started process
     * @throws ProcessException if executing the process fails
     */


    public static Process execProcess(String arguments[], Map<String,String> env)
            throws ProcessException
    {
        Process process;

        ProcessBuilder processBuilder = new ProcessBuilder(arguments);
        // Entries in env are added to, and override, the inherited environment; null keeps it
        // unchanged.
        if (env != null)
            processBuilder.environment().putAll(env);

        LOGGER.debug("Executing: [" + PrintUtils.stringFromArray(arguments, "][") + "]");

        try
        {
            process = processBuilder.start();
        }
        catch (IOException e)
        {
            // A start failure is wrapped so callers only have to handle ProcessException.
            throw new ProcessForkException(e);
        }
        return process;
   }


    /**
     * exec a process and collect its output.
     * Blocks until the process is complete
     * @param arguments The command and it's arguments, each element as if on the command line
     * First argument is the command to exec.  Error if arguments contains no command as argument[0]
     * @return result A string array with the following data:
     *          result[0] = stdout of the process
     *          result[1] = stderr of the process
     *          result[2] = exit code of the process
     *                      Note that this method doesn't return until the process ends
     * @throws ProcessException if executing the process fails
     */
    public static String[] execProcessAndWait(final String arguments[], Map<String, String>env)
    throws ProcessException
    {
        String a[] = {"","","-1"};
        try
        {
            // A timeout of -1 waits forever, so the TimeoutException cannot happen here.
            a = execProcessAndWait(arguments, env, -1);
        }
        catch (TimeoutException e)
        {
            assert(false);
        }

        return a;
    }

    /**
     * exec a process and collect its output.
     * Blocks until the process is complete or the timeout expires
     * @param arguments The command and it's arguments, each element as if on the command line
     * First argument is the command to exec.  Error if arguments contains no command
     * @return result A string array with the following data:
     *          result[0] = stdout of the process
     *          result[1] = stderr of the process
     *          result[2] = exit code of the process
     *                      Note that this method doesn't return until the process ends
     * @throws ProcessException if executing the process fails
     */
    public static String[] execProcessAndWait(final String arguments[], Map<String, String> env, long timeoutMsec)
        throws TimeoutException, ProcessException
    {       
        Process p = execProcess(arguments, env);
        
        try
        {
            return waitForProcess(p, timeoutMsec);
        }
        catch (TimeoutException e)
        {
            // The process is destroyed on timeout so it does not keep running past its caller.
            p.destroy();
            
            throw e;
        }        
        finally
        {
            IOUtils.closeQuietly(p.getInputStream(), p.getErrorStream(), p.getOutputStream());
        }
    }
    
    /**
     * exec a process
     * @param arguments The command and it's arguments, each element as if on the command line
     * First argument is the command to exec.  Error if arguments contains no command
     */
    public static Process execProcessNonBlocking(final String arguments[], Map<String, String> env, final ProcessListener listener)
    throws ProcessException
    {
        final Process process = execProcess(arguments, env);

        // Wait for process in a separate thread
        Thread thread = new Thread("solrafen.frameworks.util execProcessNonBlocking")
        {
            @Override
            public void run()
            {
                String output[];
                try
                {
                    // The output is read on this thread, so the caller is not blocked; the
                    // listener is called from this thread.
                    output = waitForProcess(process, -1);
                }
                catch (TimeoutException e)
                {
                    assert(false);
                    return;
                }
                
                if (listener != null)
                {
                    // The exit code comes back as a string, with -1 used if it cannot be parsed.
                    listener.processFinished(ConversionUtils.intFromString(output[2], -1, true), 
                                             output[0], output[1]);
                }
                
                try
                {
                    // The pipes are closed only after the listener has the output, so the process
                    // handles are released.
                    process.getErrorStream().close();
                    process.getInputStream().close();
                    process.getOutputStream().close();
                }
                catch (IOException ioe)
                {
                    LOGGER.warn("Error trying to close pipes to ascp sub process");
                }
            }
        };
        
        thread.start();
        
        return process;
    }
    
    /**
     * Fork a process on a windows machine and execute the command given, returning
     * access to this forked process. 
     * 
     * This is a work around for problems in some java implementations on windows: in this case it 
     * is passed to a fork'd solrafen process which can accept unicode arguments. This method does 
     * nothing different on mac or linux machines.
     * @param arguments
     * 
     * @return process
     */
    
    public static Process execUnicodeProcess(String arguments[], Map<String, String>env)
    throws ProcessException
    {
        // Outside Windows the ordinary process start is used; only Windows goes through AsProcess.
        if (!MiscUtils.isWindows())
        {
            return execProcess(arguments, env);
        }
        Process process;

        LOGGER.debug("Executing: [" + PrintUtils.stringFromArray(arguments, "][") + "] ");
        process = AsProcess.fork(arguments, env);

        return process;
   }

    
    /**
     * Fork a process on a windows machine and execute the command given, returning 
     * access to this forked process. 
     * 
     * This is a work around for problems in some java implementations on windows: in this case it 
     * is passed to a fork'd solrafen process which can accept unicode arguments. This method does 
     * nothing different on mac or linux machines.
     * @param arguments
     * 
     * @return exit code of process
     */
    
    public static int execUnicodeProcessAndWait(String arguments[], Map<String, String>env)
    throws ProcessException
    { 
        int exitCode = -1;
        try
        {
            exitCode = execUnicodeProcessAndWait(arguments, env, -1);
        }
        catch (TimeoutException e)
        {
            assert(false);
        }

        return exitCode;
   }
    
    /**
     * Fork a process on a windows machine and execute the command given, returning 
     * access to this forked process. 
     * 
     * This is a work around for problems in some java implementations on windows: in this case it 
     * is passed to a fork'd solrafen process which can accept unicode arguments. This method does 
     * nothing different on mac or linux machines.
     * 
     * @param arguments
     * @param timeoutMsec
     * 
     * @return exit code of process
     */
    
    public static int execUnicodeProcessAndWait(final String arguments[], Map<String, String>env, long timeoutMsec)
    throws TimeoutException, ProcessException
    {
        if (!MiscUtils.isWindows())
        {
            String a[] = execProcessAndWait(arguments, env, timeoutMsec);
            
            return ConversionUtils.intFromString(a[2], -1, true);
        }
        
        // On Windows the result is the exit code only; stdout and stderr are not gathered.
        Process process = execUnicodeProcess(arguments, env);
        
        try
        {
            return waitForUnicodeProcess(process, timeoutMsec);
        }
        catch (TimeoutException e)
        {
            process.destroy();
            
            throw e;
        }
    }

    /**
     * Fork a process on a windows machine and execute the command given, returning 
     * access to this forked process. 
     * 
     * This is a work around for problems in some java implementations on windows: in this case it 
     * is passed to a fork'd solrafen process which can accept unicode arguments. This method does 
     * nothing different on mac or linux machines.
     * 
     * @param arguments
     * 
     * @return process
     */
    
    public static Process execUnicodeProcessNonBlocking(final String arguments[], Map<String, String>env, final ProcessListener listener)
    throws ProcessException
    { 
        if (!MiscUtils.isWindows())
        {
            return execProcessNonBlocking(arguments, env, listener);
        }
        
        final Process process = execUnicodeProcess(arguments, env);

        // Wait for process in a separate thread
        Thread thread = new Thread("solrafen.frameworks.util execUnicodeProcessNonBlocking")
        {
            @Override
            public void run()
            {
                int errCode = -1;
                try
                {
                    errCode = waitForUnicodeProcess(process, -1);
                }
                catch (TimeoutException e)
                {
                    assert(false);
                }
                if (listener != null)
                {
                    // Output is not gathered on this path, so the listener always gets empty
                    // strings.
                    listener.processFinished(errCode, "", "");
                }
            }
        };
        thread.start();
        
        return process;
    }    
    /**
     * Wait for a Process to complete and return the output
     * @param process
     * @return A string array with the following data:
     *          result[0] = stdout of the process, The string
     *          result[1] = stderr of the process, The string
     *          result[2] = exit code of process
     */
    
    public static String[] waitForProcess(Process process, long timeoutMsec)
    throws TimeoutException
    {
        String output = "";
        String error = "";
        int exitCode = -1;
        long startTime = System.currentTimeMillis();
        InputStream outStream = process.getInputStream();
        InputStream errStream = process.getErrorStream();
        
        while (true)
        {
            // A timeout of zero or below means wait forever; time is checked once per polling
            // round.
            if (timeoutMsec > 0 && System.currentTimeMillis() - startTime > timeoutMsec)
            {
                throw new TimeoutException(MSG_TIMEOUT);
            }
            
            // Check if process is done before reading, so that what it wrote before it ended is read
            // in this round
            boolean ended = false;
            try
            {
                exitCode = process.exitValue();
                ended = true;
            }
            catch (IllegalThreadStateException e)
            {
            }

            try
            {
                // Drain what stdout and stderr hold now, up to MAX_OUTPUT_TO_READ characters each
                while( outStream.available() > 0 && output.length() < MAX_OUTPUT_TO_READ )
                {
                    output += (char) outStream.read();
                }

                while( errStream.available() > 0 && error.length() < MAX_OUTPUT_TO_READ )
                {
                    error += (char) errStream.read();
                }

                // What is past the cap is dropped, so that the process never blocks on a full pipe
                outStream.skip( outStream.available() );
                errStream.skip( errStream.available() );
            }
            catch (IOException e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
                break;
            }
            
            // exitValue throws while the process is running; that case sleeps 100 ms and polls
            // again.
            if (ended)
            {
                break;
            }
            else
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                    // An interrupt cancels the wait; the flag is kept for the caller
                    LOGGER.warn(ie.getLocalizedMessage(), ie);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        // Log the exit code
        String msg = "Process terminated with exit code " + exitCode + "\n  output: " + output + "\n  error: " + error;
        if (exitCode == 0)
        {
            LOGGER.debug(msg);
        }
        else
        {
            LOGGER.info(msg);
        }
        
        String a[] = {output, error, "" + exitCode};
        
        return a;
    }

    /**
     * Wait for a Process to complete
     * @param process
     * @param timeoutMsec use -1 to wait forever
     * @return exitCode of process
     */
    
    public static int waitForUnicodeProcess(Process process, long timeoutMsec)
    throws TimeoutException
    {
        if (!MiscUtils.isWindows())
        {
            String s[] = waitForProcess(process, timeoutMsec);
            
            return ConversionUtils.intFromString(s[2], -1);
        }
        
        // AsProcess.waitFor blocks, so it runs on its own thread while this one polls isDone for
        // the timeout.
        class WaitThread extends Thread
        {
            int exitCode = -1;
            AtomicBoolean isDone = new AtomicBoolean(false);
            private final AsProcess process;
            
            public WaitThread(AsProcess process)
            {
                super("solrafen.frameworks.util waitForUnicodeProcess.WaitThread");
                
                this.process = process;
            }
            
            @Override
            public void run()
            {
                super.run();
                
                exitCode = process.waitFor();
                // isDone is set after exitCode, so the waiting thread reads a final exit code once
                // it sees true.
                isDone.set(true);
            }
        }
                
        // On Windows the process must have come from AsProcess.fork, or this cast fails.
        WaitThread waitThread = new WaitThread((AsProcess)process);
        waitThread.start();

        long startTime = System.currentTimeMillis();

        while(!waitThread.isDone.get())
        {
            if (timeoutMsec > 0 && System.currentTimeMillis() - startTime > timeoutMsec)
            {
                // On timeout the wait thread is left running; callers destroy the process.
                throw new TimeoutException(MSG_TIMEOUT);
            }
            
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ie)
            {
                LOGGER.warn(ie.getLocalizedMessage());
            }
        }
        
        // Log the exit code
        String msg = "Process terminated with exit code " + waitThread.exitCode;
        if (waitThread.exitCode == 0)
        {
            LOGGER.debug(msg);
        }
        else
        {
            LOGGER.info(msg);
        }

        return waitThread.exitCode;
    }
    
    private static final String MSG_TIMEOUT =  "Timed out waiting for process to end";
}
