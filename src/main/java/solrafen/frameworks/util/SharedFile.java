package solrafen.frameworks.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;

/**
 * A file that can be read or written to when it can be modified by more than one process or user.
 * Care is taken so that the data is not lost when a file is modified simultaneously, however
 * this class does not do multiple lock protection for simultaneous writes.
 * If the file was changed by someone else, a backup is made before writing.
 * 
 *
 */

public class SharedFile extends File
{
    private static final Logger LOGGER = LogUtils.getLogger(SharedFile.class);
    public SharedFile(File pParent, String pChild)
    {
        super(pParent, pChild);
    }

    public SharedFile(String pPathname)
    {
        super(pPathname);
    }

    public SharedFile(String pParent, String pChild)
    {
        super(pParent, pChild);
    }

    public SharedFile(URI pUri)
    {
        super(pUri);
    }

    private String mContents = null;
    private long mLastModifiedTime = 0;

    public String getContents()
    {
        return mContents;
    }

    /**
     * Read the contents of a text file and save the timestamp for subsequent modification checks.
     * @return The contents of the file, or null if there was no file
     */
    public String readContents() throws IOException
    {
        // A missing file may have a leftover temporary save; that is renamed into place before
        // reading.
        if (!exists())
        {
            FileUtils.findTempSaveFileAndRename(this);
        }

        // Read the file
        mContents = FileUtils.readFileContents(this, "UTF-8");
        if (mContents == null)
        {
            // There was no file.
            LOGGER.info("File not found: " + getAbsolutePath());
        }
        else
        {
            // The timestamp is kept only when a file was read, so a file that was never read is
            // not treated as changed.
            mLastModifiedTime = lastModified();
        }

        return mContents;
    }

    /**
     * Write the contents to the file after making a backup if the file was modified outside this object's process.
     * @param pContents : Content to be written to the file
     * @return The result, holding any warnings or errors
     * @throws IOException
     */
    public AsResult writeToFile(String pContents) throws IOException
    {
        AsResult result = new AsResult();

        if (pContents == null)
        {
            pContents = "";
        }
        
        // Unchanged content skips the write, leaving the file and its timestamp alone.
        if (mContents != null && mContents.equals(pContents))
        {
            // No changes
            return result;
        }

        // A changed timestamp since the last read or write means another writer touched it, so a
        // backup is taken before overwriting.
        if (mLastModifiedTime != 0 && mLastModifiedTime != lastModified())
        {
            // The file was modified since last opened.  Save a copy
            String msg = "The file \"" + getAbsolutePath() + "\" was modified by someone else.  Creating backup before writing.";
            LOGGER.warn(msg);
            result.addWarning(msg);
            FileUtils.createBackup(this);
        }
        
        // Write to a file
        Exception ex = null;
        try
        {
            FileUtils.writeToFileSafely(this, pContents, "UTF-8");
        }
        catch (FileUtils.FileException e)
        {
            ex = e;
        }
        catch (ProcessException e)
        {
            ex = e;
        }
        
        if (ex != null)
        {
            String msg = ex.getLocalizedMessage();
            LOGGER.error(msg);
            result.addError(msg);
        }
        else
        {
            // Content and timestamp are updated only after a write that succeeded, so that a
            // retry with the same content writes again.
            mContents = pContents;
            mLastModifiedTime = lastModified();
        }
        
        return result;
    }
}
