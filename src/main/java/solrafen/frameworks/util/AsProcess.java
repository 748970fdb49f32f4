/*
 * Runs an operating-system process through the native library "asprocess" and presents it as a
 * java.lang.Process. fork joins the command array into one string and picks the native create call
 * with or without an environment. A null result from the native call becomes a
 * ProcessForkException. exitValue, waitFor and destroy each call a native routine on this object
 * and then read the stored exit value. The stream getters return null, so the child's standard
 * streams cannot be reached through this class.
 */
package solrafen.frameworks.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;

public class AsProcess extends Process {
	private static final Logger LOGGER = LogUtils.getLogger( AsProcess.class );
	
	// native methods
	static native AsProcess createProcess( String cmd );
	/**
	 * Names and values are parallel arrays, and fork passes them in matching order.
	 */
	static native AsProcess createProcessWithEnv( String cmd, String[] envNames, String[] envValues );
	static native void exitCode( AsProcess process );
	public static AsProcess fork( String[] cmd, String[] envNames, String[] envValues ) throws ProcessException {
		AsProcess p;
		String cmdStr = ProcessUtils.commandStringFromArray( cmd );
		
		LOGGER.debug( "Forking command: " + cmdStr );
		
		// Null or empty names select the call without an environment, and envValues is then
		// ignored.
		if ( ( envNames == null ) || ( envNames.length == 0 ) )
			p = createProcess( cmdStr );
		else
			p = createProcessWithEnv( cmdStr, envNames, envValues );
		
		if ( p == null )
			throw new ProcessForkException();
		
		LOGGER.debug( "Forked process id : [" + p.getProcessId() + "] thread id : [" + p.getThreadId() + "] process handle : [" + p.getProcessHandle() + "] thread handle : [" + p.getThreadHandle() + "]" );
		
		return p;
	}
	/**
	 * Entries with a null key or a null value are skipped, so {A=1, B=null} forks with keys [A]
	 * and values [1]. A null or empty map forks with no environment.
	 */
	public static AsProcess fork( String[] cmd, Map<String,String> environment ) throws ProcessException {
		if ( ( environment == null ) || ( environment.size() == 0 ) ) return fork( cmd, null, null );
		
		String[] keys = new String[ environment.size() ];
		String[] values = new String[ environment.size() ];
		String val;
		
		int i=0;
		for ( String key : environment.keySet() ) {
			if ( key == null ) continue;
			val = environment.get( key );
			if ( val == null ) continue;
			keys[i] = key;
			values[i] = val;
			++i;
		}
		
		// i counts the kept entries. The arrays were sized to the whole map, so they are trimmed
		// here and no null slots are passed on.
		if ( i < environment.size() ) {
			// unfortunately some keys and/or values were null, so copy out only non-null entries
			String[] tmpKeys = new String[i];
			String[] tmpVals = new String[i];
			System.arraycopy( keys, 0, tmpKeys, 0, i );
			System.arraycopy( values, 0, tmpVals, 0, i );
			
			keys = tmpKeys;
			values = tmpVals;
		}
		
		return fork( cmd, keys, values );
	}
	static native void initLog();
	static native void killProcess( AsProcess process );
	static native void termLog();
	static native void waitForProcess( AsProcess process );
	
	static {
		// The library must load before initLog or any other native call runs. If loading fails,
		// the class cannot be initialized.
		System.loadLibrary( "asprocess" );
		initLog();
	}
	
	private int exitValue = 0;
	private long processHandle = 0;
	private long processId = 0;
	private long threadHandle = 0;
	private long threadId = 0;
	
	@Override
	public void destroy() {
		LOGGER.debug( "Killing process id : [" + getProcessId() + "] thread id : [" + getThreadId() + "] process handle : [" + getProcessHandle() + "] thread handle : [" + getThreadHandle() + "]" );
		
		killProcess( this );
		
		// Reading the exit value here calls native exitCode again after the kill.
		LOGGER.debug( "Exit code : [" + exitValue() + "]" );
	}
	
	@Override
	public int exitValue() {
		exitCode( this );
		return exitValue;
	}
	
	@Override
	public InputStream getErrorStream() {
		// All three stream getters return null, so callers must not read or write the child's
		// streams through them.
		return null;
	}
	
	@Override
	public InputStream getInputStream() {
		return null;
	}
	
	@Override
	public OutputStream getOutputStream() {
		return null;
	}
	
	public long getProcessHandle() {
		return processHandle;
	}
	
	public long getProcessId() {
		return processId;
	}
	
	public long getThreadHandle() {
		return threadHandle;
	}

	public long getThreadId() {
		return threadId;
	}
	
	public void setExitValue( int exitcode ) {
		exitValue = exitcode;
	}
	
	public void setProcessHandle( long handle ) {
		processHandle = handle;
	}
	
	public void setProcessId( long pid ) {
		processId = pid;
	}
	
	public void setThreadHandle( long handle ) {
		threadHandle = handle;
	}
	
	public void setThreadId( long tid ) {
		threadId = tid;
	}
	
	@Override
	public int waitFor() {
		LOGGER.debug( "Wait for process id : [" + getProcessId() + "] thread id : [" + getThreadId() + "] process handle : [" + getProcessHandle() + "] thread handle : [" + getThreadHandle() + "]" );
		
		waitForProcess( this );
		
		// The message is built even when debug logging is off, so exitValue() and its native
		// exitCode call always run before the field is returned.
		LOGGER.debug( "Exit code : [" + exitValue() + "]" );
		
		return exitValue;
	}
}
