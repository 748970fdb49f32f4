package solrafen.frameworks.util;

import java.util.Collections;
import java.util.List;

public final class ListUtils
{
  public static <T extends Comparable<T>> void addSorted(List<T>pList, T pItem)
  {
    addSorted(pList, pItem, true);
  }
  
  /**
   * Inserts pItem while keeping pList in ascending natural order, which the list must already
   * have. Returns the index used, or -1 when pItem is present and duplicates are off.
   */
  public static <T extends Comparable<T>> int addSorted(List<T>pList, T pItem, boolean pAllowDuplicates)
  {
    int index = Collections.binarySearch(pList, pItem);
    if (index < 0)
    {
      // Based on the MAN page for 'binarySearch', this is how to figure out where to insert:
      index = -(index + 1);
    }
    else if (pAllowDuplicates == false)
    {
      return -1;
    }
    pList.add(index, pItem);
    return index;
  }
}
