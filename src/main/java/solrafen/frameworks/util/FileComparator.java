package solrafen.frameworks.util;

import java.io.File;
import java.util.Comparator;

/**
 * Represents a Comparator for files.
 */
public interface FileComparator
  extends Comparator< File >
{

}
