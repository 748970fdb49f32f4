/*
 * Package-private comparator that delegates to FileModifiedDate.compareTo: directories first, then
 * missing dates before present ones, then by date.
 */
package solrafen.frameworks.util;

/**
 * Used default comparator
 */
class DefaultFileModifiedDateComparator
    implements FileModifiedDateComparator
{

    /*
     * <<< Begin Comparator implementation
     */

    @Override
    public int compare( FileModifiedDate pDate1, FileModifiedDate pDate2 )
    {
        return pDate1.compareTo( pDate2 );
    }

}
