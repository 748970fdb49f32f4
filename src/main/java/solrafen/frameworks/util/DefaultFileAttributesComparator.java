/*
 * Package-private comparator that delegates to FileAttributes.compareTo, so directories sort first
 * and ties break on the description string.
 */
package solrafen.frameworks.util;

/**
 * Used default comparator
 */
class DefaultFileAttributesComparator
    implements FileAttributesComparator
{

    /*
     * <<< Begin Comparator impementation
     */

    @Override
    public int compare( FileAttributes pAttr1, FileAttributes pAttr2 )
    {
        return pAttr1.compareTo( pAttr2 );
    }

}
