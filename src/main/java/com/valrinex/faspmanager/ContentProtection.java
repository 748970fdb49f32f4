package com.valrinex.faspmanager;

/**
 * Indicates whether content protection should be applied to uploaded files.
 */
public enum ContentProtection {
    /** Decryption is enabled */
    DECRYPT("Decrypt", "decrypt"),
    /** Encryption is enabled */
    ENCRYPT("Encrypt", "encrypt"),
    /** No content protection */
    OFF("Off", "");

    /** No content protection */
    public static final ContentProtection DEFAULT = OFF;

    private final String description;
    final String commandLineValue;

    ContentProtection(final String description, final String commandLineValue) {
        this.description = description;
        this.commandLineValue = commandLineValue;
    }

    String getCommandLineOption() {
        // OFF yields no option at all, so callers must skip empty strings rather than pass a bare
        // "FileCrypt=" to ascp.
        return this == OFF ? "" : "FileCrypt=" + commandLineValue;
    }

    /**
     * @return a displayable string
     */
    @Override
    public String toString() {
        return description;
    }

}
