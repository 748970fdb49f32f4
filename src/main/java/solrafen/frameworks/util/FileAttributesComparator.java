package solrafen.frameworks.util;

import java.util.Comparator;

/**
 * Represents a Comparator for File Attributes.
 */
public interface FileAttributesComparator
  extends Comparator< FileAttributes >
{

}
