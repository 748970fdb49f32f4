package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.LogUtils;

import org.slf4j.Logger;

/**
 * Transfer related information for a single file. Ascp send or/and receive
 * session management messages typically contain this information for each file
 * transfer. The FileInfo has the transfer information from the most recent
 * message or report for a given file.
 */
public final class FileInfo extends TransferUnitInfo {

	private static final Logger LOGGER = LogUtils.getLogger(FileInfo.class);

	/**
	 * Counts stay 0 until a message supplies them. A message that leaves a field empty keeps the
	 * previous count.
	 */
	long contiguousBytes = 0;
	long sizeBytes = 0;
	long writtenBytes = 0;
	long startByte = 0;

	/**
	 * No-arg constructor.
	 */
	FileInfo() {
	}

	/**
	 * Returns the number of contiguous bytes received/sent up to the current
	 * point in time.
	 * 
	 * @return The size, in bytes.
	 */
	public long getContiguousBytes() {
		return contiguousBytes;
	}

	/**
	 * Returns the total size of the file being transferred.
	 * 
	 * @return The size, in bytes.
	 */
	public long getSizeBytes() {
		return sizeBytes;
	}

	/**
	 * Returns the start byte for the file being transferred.
	 * 
	 * @return The start-byte for the transfer
	 */
	public long getStartByte(){
		return startByte;
	}

	/**
	 * Returns the number of bytes written/sent for the file.
	 * 
	 * @return The number of bytes written/sent
	 */
	public long getWrittenBytes(){
		return writtenBytes;
	}

	
	/**
	 * Updates the byte counts of this file from a FASP 1 management message.
	 * 
	 * @param message The most recent message from FASP.
	 */
	@Override
	protected void processFasp1MgmtMessage(FaspMessage message) {
		// The base class handles the message first. The byte counts below are only updated
		// afterwards.
		super.processFasp1MgmtMessage(message);
		
		if (message.getBytesCont().length() > 0) {
			// A non-empty value always replaces the stored count, even when it is smaller than
			// before.
			contiguousBytes = ConversionUtils.longFromString(message.getBytesCont(), -1, true);
		}
		if (message.getSize().length() > 0) {
			sizeBytes = ConversionUtils.longFromString(message.getSize(), -1, true);
		}
		if (message.getWritten().length() > 0){
			writtenBytes = ConversionUtils.longFromString(message.getWritten(), -1, true);
		}
	}

	/**
	 * Updates the byte counts of this file from a FASP 2 management message.
	 * See {@code processFasp1MgmtMessage(FaspMessage message)} for the FASP 1
	 * version.
	 * 
	 * @param message The most recent message from FASP.
	 */
	@Override
	protected void processFasp2MgmtMessage(FaspMessage message) {
		// FASP 2 messages carry the same byte fields as FASP 1 and are parsed the same way.
		super.processFasp2MgmtMessage(message);
		
		if (message.getBytesCont().length() > 0) {
			contiguousBytes = ConversionUtils.longFromString(message.getBytesCont(), -1, true);
		}
		if (message.getSize().length() > 0) {
			sizeBytes = ConversionUtils.longFromString(message.getSize(), -1, true);
		}
		if (message.getWritten().length() > 0){
			writtenBytes = ConversionUtils.longFromString(message.getWritten(), -1, true);
		}
	}

}
