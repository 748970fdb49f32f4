package solrafen.frameworks.util;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Wrapper for adding comparable to a date.
 * 
 */
public class FileModifiedDate
  implements Comparable< FileModifiedDate >
{
  private final Date mLastModifiedDate;
  private final boolean mDirectory;
  private String mDescription;
  private static DateFormat sDateFormat =
    DateFormat.getDateTimeInstance( DateFormat.SHORT,
      DateFormat.SHORT );

  /**
   * Constructor.
   * @param pFile file whose last modified date is used.
   */
  public FileModifiedDate( File pFile )
  {
    mDirectory = pFile.isDirectory();
    // A lastModified of 0 (missing file or I/O error) is stored as null.
    if ( pFile.lastModified() > 0 )
    {
      mLastModifiedDate = new Date( pFile.lastModified() );
    }
    else
    {
      mLastModifiedDate = null;
    }
    updateDescription();
  }
  
  /**
   * Compares the object to the passed object.
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo( FileModifiedDate pDate )
  {
    //If the type is not equal then it decides by the is directory.
    if ( mDirectory && !pDate.isDirectory() )
    {
      return -1;
    }
    else if ( !mDirectory && pDate.isDirectory() )
    {
      return 1;
    }
    else if ( mLastModifiedDate == null )
    {
      if ( pDate.getLastModifiedDate() ==  null )
      {
        return 0;
      }
      else
      {
        return -1;
      }
    }
    else if ( pDate.getLastModifiedDate() == null )
    {
      return 1;
    }
    else
    {
      return mLastModifiedDate.compareTo( pDate.getLastModifiedDate() );
    }
  }

  /**
   * Getter for the last modified date.
   * @return the last modified date.
   */
  public Date getLastModifiedDate()
  {
    return mLastModifiedDate;
  }
  
  /**
   * Tells if the date is for a directory.
   * @return if the date was collected for a directory.
   */
  public boolean isDirectory()
  {
    return mDirectory;
  }

  /**
   * to string value for the date.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return mDescription;
  }
  
  /**
   * Updates the description of the date.
   */
  private void updateDescription()
  {
    if ( mLastModifiedDate == null )
    {
      mDescription = "";
    }
    else
    {
      // DateFormat is not thread-safe, and this instance is shared by all instances, so access is
      // synchronized on it.
      synchronized( sDateFormat )
      {
        mDescription = sDateFormat.format( mLastModifiedDate );
      }
    }
  }
}
