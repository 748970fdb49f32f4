/*
 * Sets the platform look and feel, then writes each Comparable UIDefaults key, sorted, with its
 * value to standard output and to ui_defaults_code.txt. It also shows the same pairs in a table
 * window. main fills the static rowData before it schedules the window, and printHelper formats
 * each line.
 */
package tools;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class PrintUIDefaults {

    /**
     * Selects printHelper's format: true gives commented UIManager.put stubs, false gives a
     * dot-padded key column.
     */
    public static boolean PRINT_FOR_CODING  = true;
    private static String[] colName     = {"Key", "Value"};
    private static String[][] rowData   = null;

    public static void main(String argu[]) throws Exception {
    	
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        UIDefaults def = UIManager.getDefaults();
        
        // Sized by all keys, so rows past the number of sorted keys keep null cells.
        rowData = new String[def.size()][2];
        
        LinkedList <Comparable<Object>> sorted = new LinkedList <Comparable<Object>> ();
        LinkedList <Object> ignored = new LinkedList <Object> ();
    	Enumeration <Object> e = def.keys();
    	while (e.hasMoreElements()) {
    		Object key = e.nextElement();
			// Keys that are not Comparable cannot be sorted, so they are only counted.
			if (Comparable.class.isAssignableFrom(key.getClass())) 
    			sorted.add((Comparable) key);
    		else
    			ignored.add(key);
    	}
    	
    	System.out.println("Ignored keys: "+ignored.size());
    	Collections.sort(sorted);

    	// The false argument truncates an earlier file instead of appending to it.
    	FileWriter fw = new FileWriter("ui_defaults_code.txt", false);
    	BufferedWriter bw = new BufferedWriter(fw);
    	try {
	    	int i = 0;
			for (Comparable<Object> key:sorted) {
    			Object value = def.get(key);
    			String line = printHelper(key, value);
    			System.out.print(line);
    			bw.write(line, 0, line.length());
    			rowData[i][0] = key.toString();
    			rowData[i][1] = ""+value;
    			i++;
    		}
	    	
    	} finally {
    		// Runs even if a write fails, so buffered text is flushed and both writers are closed.
    		bw.flush();
    		bw.close();
    		fw.close();
    	}
    	
		// The table is built on the event thread, after rowData has been filled.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
		    	JFrame f = new JFrame("UIManager Properties - Default Values");
		    	f.addWindowListener(new WindowAdapter() {
		    	  @Override
		    	public void windowClosing(WindowEvent e) {
		    	    // Closing the window ends the JVM.
		    	    System.exit(0);
		    	  }
		    	});
		    	f.setContentPane(new JScrollPane(new JTable(rowData, colName)));
		    	f.pack();
		    	f.setVisible(true);
				
			}
		});
    }
 
    private static String printHelper(Object key, Object value) {
    	String line;
    	if (PRINT_FOR_CODING == true) {
			line = "// UIManager.put(\""
					+ key+"\", );" +System.getProperty("line.separator")
					+ "// "+value+System.getProperty("line.separator");
		}
		else {
	    	// The key overwrites the start of this dot run, so a short key is followed by dots and
	    	// the values line up in one column. A key longer than the run replaces it whole.
	    	StringBuffer keyBuf = new StringBuffer("..................................................");
			keyBuf.replace(0, key.toString().length(), key.toString());
			line = keyBuf.toString()+value+System.getProperty("line.separator");
		}
    	return line;
    }

}
