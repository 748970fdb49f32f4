package solrafen.frameworks.util;

import java.util.Comparator;

/**
 * Represents a Comparator for FileModifiedDate.
 */
public interface FileModifiedDateComparator
  extends Comparator< FileModifiedDate >
{

}
