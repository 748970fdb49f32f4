package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.LogUtils;

import org.slf4j.Logger;

/**
 * A class to hold data about a FASP transfer.
 *
 */
class TransferUnitInfo {

	/**
	 * Not final, unlike the other loggers, so it could be reassigned.
	 */
	private static Logger LOGGER = LogUtils.getLogger(TransferUnitInfo.class);

	int errCode = 0;
	String errDescription = "";
	String name = null;
	FileState state = FileState.IDLE;

	public int getErrCode() {
		return errCode;
	}

	public String getErrDescription() {
		return errDescription;
	}

	/**
	 * Returns the name of this file.
	 *
	 * @return the name of this file
	 */
	public String getName() {
		return name;
	}

	public FileState getState() {
		return state;
	}

	/**
	 * Sets this transfer unit's value based on the message.
	 *
	 * @param message FASP1 messages from the ascp manager
	 */
	protected void processFasp1MgmtMessage(FaspMessage message) {
		// The name is replaced by every message, even those that do not change the state.
		name = message.getFile();

		if (message.getType() == FaspMessage.Type.FILEERROR) {
			state = FileState.FAILED;

			// A missing or non-numeric code becomes -1.
			errCode = ConversionUtils.intFromString(message.getCode(), -1, true);
			errDescription = message.getDescription();
		} else if (message.getType() == FaspMessage.Type.STATS) {
			state = FileState.TRANSFERRING;
		} else if (message.getType() == FaspMessage.Type.STOP) {
			state = FileState.FINISHED;
		}
	}

	/**
	 * Sets this transfer unit's value based on the message.
	 *
	 * @param message FASP2 messages from the ascp manager
	 */
	protected void processFasp2MgmtMessage(FaspMessage message) {
		// When a FASP2 message has an empty file name the channel name is used instead; getFile()
		// must not be null.
		if (message.getFile().length() > 0)
			name = message.getFile();
		else
			name = message.getChannel();

		if (message.getType() == FaspMessage.Type.FILEERROR) {
			state = FileState.FAILED;

			errCode = ConversionUtils.intFromString(message.getCode(), -1, true);
			errDescription = message.getDescription();
		} else if (message.getType() == FaspMessage.Type.STATS) {
			state = FileState.TRANSFERRING;
		} else if (message.getType() == FaspMessage.Type.STOP) {
			state = FileState.FINISHED;
		}
	}

}
