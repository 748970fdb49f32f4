package solrafen.frameworks.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * A properties class that always sorts the properties in sorted order when
 * displayed or written to a file.
 */
public class SortedProperties extends Properties {

    private static final Logger LOGGER = LogUtils.getLogger (SortedProperties.class);

    private boolean mDirty = false;
    private final Set<String> mDirtyKeys = new HashSet<String> ();
    private SharedFile mFile = null;

    public SortedProperties() {

    }

    public SortedProperties( final String pPath ) {
        mFile = new SharedFile (pPath);
    }

    /**
     * gets keys that have been modified since the last save
     */
    public Set<String> getDirtyKeys() {
        return mDirtyKeys;
    }

    public boolean isDirty() {
        return mDirty;
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        // Snapshot the key set and sort it, so the keys come in ascending order; the enumeration
        // does not reflect later changes.
        final Object[] keys = keySet ().toArray ();
        Arrays.sort (keys);
        return new Enumeration<Object> () {
            int i = 0;

            @Override
            public boolean hasMoreElements() {
                return i < keys.length;
            }

            @Override
            public Object nextElement() {
                return keys[ i++];
            }
        };
    }

    /**
     * On Java 9 and later store() iterates entrySet(), so the entries are handed out in key
     * order.
     */
    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        final Set<Map.Entry<Object, Object>> entries = new TreeSet<Map.Entry<Object, Object>> (
                Comparator.comparing (e -> e.getKey ().toString ()));
        entries.addAll (super.entrySet ());
        return entries;
    }

    /**
     * Properties.list() gathers the entries in a hash map, so the listing is written here, in
     * key order.
     */
    @Override
    public void list( final PrintStream out ) {
        final PrintWriter writer = new PrintWriter (out);
        list (writer);
        writer.flush ();
    }

    @Override
    public void list( final PrintWriter out ) {
        out.println ("-- listing properties --");
        for (final String key : new TreeSet<String> (stringPropertyNames ())) {
            final String value = getProperty (key);
            out.println (key + "=" + (value.length () > 40 ? value.substring (0, 37) + "..." : value));
        }
    }

    /**
     * load properties from the associated file
     * 
     * @throws IOException
     */
    public void load() throws IOException {
        final String returnValue = mFile.readContents ();
        if (returnValue != null) {
            // The file contents, read as UTF-8, are parsed as text; a null read leaves the current
            // properties untouched.
            load (new StringReader (returnValue));
        }
    }

    /**
     * store properties in the associated file, if the properties have been
     * modified. Clears the dirty key set once saved.
     * 
     * @throws IOException
     */
    public AsResult save() throws IOException {

        AsResult result = new AsResult ();
        // When nothing changed since the last save, nothing is written and a fresh AsResult is
        // returned.
        if (isDirty ()) {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
            store (outputStream, null);
            // store() writes bytes - build a string from them
            result = mFile.writeToFile (new String (outputStream.toByteArray (), "UTF-8"));
            // The dirty state is reset only after writeToFile returns; if it throws, the keys stay
            // dirty for the next save.
            mDirty = false;
            mDirtyKeys.clear ();
        }
        return result;
    }

    @Override
    public synchronized Object setProperty( final String pKey,
                                            final String pValue ) {
        final String currentValue = getProperty (pKey);
        // An unchanged value (both null, or equal) returns early, so the key is not marked dirty
        // and save() has nothing to write.
        if (currentValue == null && pValue == null || currentValue != null && currentValue.equals (pValue)) {
            return currentValue;
        }
        if (LOGGER.isTraceEnabled ()) {
            LOGGER.trace ("Setting property " + pKey + " from \"" + currentValue + "\" to \"" + pValue + "\"");
        }
        // Every real change is recorded; getDirtyKeys() returns this live set, which save()
        // clears.
        mDirtyKeys.add (pKey);
        mDirty = true;
        return super.setProperty (pKey, pValue);
    }
}
