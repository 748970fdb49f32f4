/*
 * Dumps all JVM system properties to standard output in properties-file format.
 */
package tools;

public class PrintSystemProperties {
	public static void main (String [] args) throws Exception {
		System.getProperties().store (System.out, null);
	}
}
