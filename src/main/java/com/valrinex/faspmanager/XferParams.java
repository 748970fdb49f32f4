package com.valrinex.faspmanager;

import java.util.List;

/**
 * API to give transfer (job) specific parameters for a transfer.
 * 
 * Following parameters are supported on this class,
 * <ul>
 * <li>Transfer encryption</li>
 * <li>Destination path creation</li>
 * <li>File overwrite rules</li>
 * <li>Data encryption/decryption</li>
 * <li>Resume transfer rules</li>
 * <li>Symbolic link copy rules</li>
 * </ul>
 */
public class XferParams extends SharedXferParams {

	private static final long serialVersionUID = -7285621089050410701L;

	/**
	 * Whether data should be encrypted or decrypted by the server (or not modified).
	 */
	public ContentProtection contentProtection = ContentProtection.DEFAULT;
	/**
	 * A passphrase protecting contentProtection. Defaults to an empty string.
	 */
	public String contentProtectionPass = "";
	/**
	 * Creates the file's complete path on the server.
	 */
	public boolean createPath = false;
	/**
	 * Indicates whether to delete the original file(s) in the source directory.
	 */
	public DeleteSource deleteSource = DeleteSource.DEFAULT;
	/**
	 * A list of patterns for matching all files to be excluded from the transfer.
	 * Each pattern is passed with the -E option.
	 */
	public List<String> excludePatterns = null;
	/**
	 * Controls the overwrite policy for files that already exist on the destination.
	 */
	public Overwrite overwrite = Overwrite.DEFAULT;
	/**
	 * Default is FALSE, which means transfer is a non-persistent one
	 * If it is set to TRUE, then it is a persistent transfer.
	 */
	public boolean persist = false;
	/**
	 * Indicates whether to count the total size of the source files as part of pre-processing.
	 * Defaults to false.
	 */
	public boolean preCalculateJobSize = false;
	/**
	 * Causes the file and directory last modified dates and times to be set on the destination.
	 * Defaults to false.
	 */
	public boolean preserveDates = false;
	/**
	 * The policy to use for symbolic links in the source.
	 */
	public SymLinkPolicy symLinkPolicy = SymLinkPolicy.DEFAULT;
	/**
	 * Whether local (source) contents should be checked to skip duplicate files when resuming a transfer.
	 */
	public Resume resumeCheck = Resume.DEFAULT;
	/**
	 * The base path for the files to be transferred.
	 * If the base path is provided, a relative hierarchy of the source files is preserved on the destination.
	 */
	public String sourceBase = "";

	/**
	 * Builds a command based on the parameters
	 *
	 * @param isUpload whether the transfer is an upload
	 * @return command string array without the ascp path, or a server path - just arguments
	 */
	@Override
	String[] buildCommand(boolean isUpload) {
		// The base options come first in the result and these file options follow, in the order
		// written below.
		String[] superCmd = super.buildCommand(isUpload);
		// The scratch array has room for every exclude pattern besides the fixed options.
		String[] cmd = new String[52 + (this.excludePatterns == null ? 0 : this.excludePatterns.size())];

		// Options
		int i = 0;
		if (this.createPath) {
			cmd[i++] = "-d";
		}

		// The default policy is left to ascp's own default, so FOLLOW emits no option.
		if (this.symLinkPolicy != SymLinkPolicy.DEFAULT) {
			cmd[i++] = "--symbolic-links=" + symLinkPolicy.commandLineOption;
		}

		if (this.preserveDates) {
			cmd[i++] = "-p";
		}

		if (this.resumeCheck != Resume.OFF) {
			cmd[i++] = this.resumeCheck.getCommandLineOption();
		}

		// A null list means no excludes; each entry adds one -E argument, e.g. "*.tmp" gives
		// "-E*.tmp".
		if (this.excludePatterns != null) {
			for (String s : this.excludePatterns) {
				cmd[i++] = "-E" + s;
			}
		}

		// A blank or whitespace-only sourceBase is skipped; otherwise the trimmed value is passed.
		if (this.sourceBase.trim().length() > 0) {
			cmd[i++] = "--src-base=" + this.sourceBase.trim();
		}

		String[] returnval = new String[i + superCmd.length];
		System.arraycopy(superCmd, 0, returnval, 0, superCmd.length);
		System.arraycopy(cmd, 0, returnval, superCmd.length, i);

		return returnval;
	}

	/**
	 * Builds the -O option string
	 *
	 * @return the -O option string
	 */
	@Override
	String buildOOptionString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildOOptionString());

		// Each part is appended with a leading comma after the base string, e.g.
		// "RetryTimeout=0,...,PreCalculateJobSize=no".
		if (contentProtection != ContentProtection.OFF)
			sb.append("," + contentProtection.getCommandLineOption());
		if (deleteSource != DeleteSource.OFF)
			sb.append("," + deleteSource.commandLineOption);
		// Overwrite and PreCalculateJobSize are always sent, even at their defaults.
		sb.append("," + overwrite.getCommandLineOption());
		sb.append(",PreCalculateJobSize=" + (preCalculateJobSize ? "yes" : "no"));

		// Guards against a leading comma if the base string was ever empty.
		if (sb.charAt(0) == ',')
			sb.deleteCharAt(0);

		return sb.toString();
	}

	/**
	 * Validate common parameters
	 * 
	 * @return true if the parameters pass validation, false otherwise
	 */
	@Override
	boolean validate() {
		// Adds no checks of its own; the file-specific rules live in TransferOrder.validate().
		return super.validate();
	}
}
