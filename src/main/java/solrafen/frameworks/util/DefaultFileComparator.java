package solrafen.frameworks.util;

import java.io.File;

/**
 * Used default comparator
 */
class DefaultFileComparator
    implements FileComparator
{

    /*
     * <<< Begin Comparator implementation
     */

    @Override
    public int compare( File pFile1, File pFile2 )
    {
        // Directories come first, then the files are ordered by name.
        if ( pFile1.isDirectory() != pFile2.isDirectory() )
        {
            return pFile1.isDirectory() ? -1 : 1;
        }
        // Case-sensitive comparison by character value, so "B.txt" sorts before "a.txt".
        return pFile1.getName().compareTo( pFile2.getName() );
    }

}
