package solrafen.frameworks.util;

import java.io.File;

/**
 * Class representing file attributes.
 */
public class FileAttributes implements Comparable< FileAttributes >
{
  private final boolean mCanRead;
  private final boolean mCanWrite;
  private final String mDescription;
  private final boolean mDirectory;
  
  /**
   * Constructor.
   */
  public FileAttributes( File pFile )
  {
    mDirectory = pFile.isDirectory();
    mCanRead = pFile.canRead();
    mCanWrite = pFile.canWrite();
    // Must run after mCanRead and mCanWrite are set, since updateDescription reads them. A
    // subclass override runs before the subclass's own fields are set.
    mDescription = updateDescription( pFile );
  }

  /* <<< Begin Comparable implementation
   */
  
  @Override
  public int compareTo( FileAttributes pAttr )
  {
    //If the type is not equal then it decides by the is directory.
    if ( mDirectory && !pAttr.isDirectory() )
    {
      return -1;
    }
    else if ( !mDirectory && pAttr.isDirectory() )
    {
      return 1;
    }
    else
    {
      //Otherwise compare the descriptions.
      return toString().compareTo( pAttr.toString() );
    }
  }
  
  /* >>> End Comparable implementation
   */
  
  /**
   * Gets can read.
   * @return can read
   */
  public boolean isCanRead()
  {
    return mCanRead;
  }
  
  /**
   * Gets can write.
   * @return can write
   */
  public boolean isCanWrite()
  {
    return mCanWrite;
  }
  
  /**
   * Gets is directory
   * @return is directory
   */
  public boolean isDirectory()
  {
    return mDirectory;
  }
  
  @Override
  public String toString()
  {
    return mDescription;
  }
  
  /**
   * Creates the description.
   * @param pFile file to describe
   * @return the description
   */
  protected String updateDescription( File pFile )
  {
    String result = "";
    result += mCanRead ? "r" : "-";
    result += mCanWrite ? "w" : "-";
    return result;
  }
}
