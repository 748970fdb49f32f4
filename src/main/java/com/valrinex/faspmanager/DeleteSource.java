package com.valrinex.faspmanager;

/**
 * Indicates whether fasp Manager should delete source files/folders after transfer.
 */
public enum DeleteSource {
    /** Files are deleted. Directories are NOT deleted. */
    FILES("Files", "RemoveAfterTransfer=yes"),
    /**
     * Files and directories are deleted. Source directories are deleted if they are empty on completion of the
     * transfer.
     */
    FILES_AND_DIRECTORIES("Files and directories", "RemoveEmptyDirectories=yes,RemoveAfterTransfer=yes"),
    /** Do not delete source files and directories */
    OFF("Off", "");

    /** Do not delete source files and directories */
    public static final DeleteSource DEFAULT = OFF;

    private final String description;
    /**
     * Already in command-line form; several options are comma-joined in one string, and OFF is
     * empty so nothing is added.
     */
    final String commandLineOption;

    DeleteSource(final String description, final String commandLineOption) {
        this.description = description;
        this.commandLineOption = commandLineOption;
    }

    /**
     * @return a displayable string
     */
    @Override
    public String toString() {
        return description;
    }

}
