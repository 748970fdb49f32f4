package solrafen.frameworks.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;

public class ClasspathHacker {
	private final static Logger LOGGER = LogUtils.getLogger( ClasspathHacker.class );
	
	public static void addFile( String pPath ) {
		File f = new File( pPath );
		addFile( f );
	}
	public static void addFile( File pFile ) {
		try {
			addURL( pFile.toURI().toURL() );
		} catch ( MalformedURLException e ) {
			LOGGER.warn( "Error getting URL for file " + pFile.getPath() + ": " + e.getLocalizedMessage() );
		}
	}
	
	// adds the URL to the system class loader through the protected URLClassLoader.addURL method
	public static void addURL( URL pURL ) {
		try {
			// addURL is protected, so reflection plus setAccessible is used to reach it. Any
			// failure, including a system loader that is not a URLClassLoader, is logged and
			// thrown to the caller.
			Method method = URLClassLoader.class.getDeclaredMethod( "addURL", URL.class );
			method.setAccessible( true );
			method.invoke( ClassLoader.getSystemClassLoader(), pURL );
		} catch ( Exception e ) {
			LOGGER.warn( "Error adding content to classpath for URL " + pURL + ": " + e.getLocalizedMessage() );
			throw new IllegalStateException( "Error adding content to classpath for URL " + pURL, e );
		}
	}
}
