package com.valrinex.faspmanager;

/**
 * Whether fasp Manager should encrypt files.
 */
public enum Encryption {
    /** Encryption is enabled */
    AES128("AES-128", "Yes", ""),
    /** Disable encryption for supporting servers with a slight improvement in fasp performance */
    NONE("Off", "No", "-T");

    /** Do not encrypt */
    public static final Encryption DEFAULT = NONE;

    private final String description;
    /**
     * For NONE this is "-T"; AES128 contributes nothing because encryption is ascp's behavior when
     * the flag is absent.
     */
    final String commandLineOption;
    final String mgmtValue;

    /**
     * Maps the "Yes"/"No" value reported on the management socket back to a constant. The match is
     * exact and case-sensitive; an unknown or null value trips the assertion when assertions are
     * enabled, otherwise falls back to NONE.
     */
    static Encryption fromMgmtValue(final String mgmtValue) {
        for (final Encryption encryption : Encryption.values()) {
            if (encryption.mgmtValue.equals(mgmtValue)) { return encryption; }
        }
        assert false : mgmtValue;
        return DEFAULT;
    }

    Encryption(final String description, final String mgmtValue, final String commandLineOption) {
        this.description = description;
        this.mgmtValue = mgmtValue;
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
