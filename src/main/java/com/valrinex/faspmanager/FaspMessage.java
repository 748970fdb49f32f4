/*
 * Holds one management message exchanged with the ascp process as a set of string fields, one per
 * wire prefix. When reading, the caller feeds lines to processLine: the first non-blank line sets
 * the version, each later "Prefix: value" line is matched against the Property table and stored by
 * reflection through setField, and a blank line ends the message. When writing, setters fill the
 * fields and write sends the version header, then every non-empty table field as a line, then a
 * blank line. toString walks the same Property table to summarise the message.
 */
package com.valrinex.faspmanager;

import solrafen.frameworks.util.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

/**
 * Package private class for reading and writing protocol messages to the the ascp
 * process off-the-wire.
 */
class FaspMessage{
	/**
	 * Represents the different values we can set or retrieve from a detailed management message.
	 * 
	 *
	 */
	private enum Property{
		/**
		 * Each constant pairs a wire prefix with the exact name of a field in FaspMessage.
		 * Declaration order is the order in which write emits lines and processLine tries
		 * prefixes. Because every prefix ends in a colon, "RateInfo: x" cannot match "Rate:", and
		 * "UserStr: x" cannot match "User:". Adding a property needs both a constant here and a
		 * field with exactly that name. If the name is wrong, the constructor logs an error and
		 * the constant's field stays null.
		 */
		ADAPTIVE("Adaptive:", "adaptive"),
		ARG_SCANS_ATTEMPTED("ArgScansAttempted:", "argScansAttempted"),
		ARG_SCANS_COMPLETED("ArgScansCompleted:", "argScansCompleted"),
		BLOCK_INFO("BlockInfo:", "blockInfo"),
		BUFFER_RCV_SIZE("BufferRcvSize:", "bufferReceiveSize"),
		BUFFER_RCV_USED("BufferRcvUsed:", "bufferReceiveUsed"),
		BUFFER_SND_SIZE("BufferSndSize:", "bufferSendSize"),
		BUFFER_SND_USED("BufferSndUsed:", "bufferSendUsed"),
		BW_INFO("BWInfo:", "bwInfo"),
		BW_MEASUREMENT("BWMeasurement:", "bwMeasurement"),
		BYTES_CONT("Bytescont:", "bytesCont"),
		CHANNEL("Channel:", "channel"),
		CHANNEL_FASP_RCV("ChannelFaspRcv:", "channelFaspRcv"),
		CHANNEL_FASP_RCV_CONT("ChannelFaspRcvCont:", "channelFaspRcvCont"),
		CHANNEL_FASP_SND("ChannelFaspSnd:", "channelFaspSnd"),
		CHANNEL_FASP_SND_CONT("ChannelFaspSndCont:", "channelFaspSndCont"),
		CHANNEL_RCV("ChannelRcv:", "channelRcv"),
		CHANNEL_SND("ChannelSnd:", "channelSnd"),
		CODE("Code:", "code"),
		COMMAND("Command:", "command"),
		COMMAND_ID("CommandId:", "commandId"),
		COOKIE("Cookie:", "cookie"),
		DELAY("Delay:", "delay"),
		DESCRIPTION("Description:", "description"),
		DESTINATION("Destination:", "destination"),
		DESTINATION_PORT("DestinationPort:", "destinationPort"),
		DIR_CREATES_ATTEMPTED("DirCreatesAttempted:", "dirCreatesAttempted"),
		DIR_CREATES_FAILED("DirCreatesFailed:", "dirCreatesFailed"),
		DIR_CREATES_PASSED("DirCreatesPassed:", "dirCreatesPassed"),
		DIR_SCANS_COMPLETED("DirScansCompleted:", "dirScansCompleted"),
		DIRECTION("Direction:", "direction"),
		DISK_INFO("DiskInfo:", "diskInfo"),
		ELAPSED("Elapsed:", "elapsed"),
		ELAPSED_USEC("Elapsedusec:", "elapsedUsec"),
		ENCRYPTION("Encryption:", "encryption"),
		FILE("File:", "file"),
		FILE_BYTES("FileBytes:", "fileBytes"),
		FILE_SCANS_COMPLETED("FileScansCompleted:", "fileScansCompleted"),
		HOST("Host:", "host"),
		LOCAL_PORT("LocalPort:", "localPort"),
		LOSS("Loss:", "loss"),
		MANIFEST_FILE("ManifestFile:", "manifestFile"),
		MIN_RATE("MinRate:", "minRate"),
		NAME("Name:", "name"),
		OPERATION("Operation:", "operation"),
		PASSWORD("Password:", "password"),
		PATH_SCANS_ATTEMPTED("PathScansAttempted:", "pathScansAttempted"),
		PATH_SCANS_EXCLUDED("PathScansExcluded:", "pathScansExcluded"),
		PATH_SCANS_FAILED("PathScansFailed:", "pathScansFailed"),
		PATH_SCANS_IRREGULAR("PathScansIrregular:", "pathScansIrregular"),
		PMTU("PMTU:", "pmtu"),
		POLICY("Policy:", "policy"),
		PORT("Port:", "port"),
		/**
		 * The four PRE_XFER prefixes do not follow their field names. For example, the wire text
		 * "PreTransferBytes:" lands in preXferSourceBytes, so look up the mapping here rather than
		 * deriving it.
		 */
		PRE_XFER_SOURCE_BYTES("PreTransferBytes:", "preXferSourceBytes"),
		PRE_XFER_SOURCE_DIRS("PreTransferDirs:", "preXferSourceDirs"),
		PRE_XFER_SOURCE_FILE_COUNT("PreTransferFiles:", "preXferSourceFileCount"),
		PRE_XFER_SOURCE_SPECIAL_FILE_COUNT("PreTransferSpecial:", "preXferSourceSpecialFileCount"),
		PRIORITY("Priority:", "priority"),
		PROGRESS("Progress:", "progress"),
		QUERY("Query:", "query"),
		QUERY_RESPONSE("QueryResponse:", "queryResponse"),
		RATE("Rate:", "rate"),
		RATE_INFO("RateInfo:", "rateInfo"),
		REMAINING("Remaining:", "remaining"),
		REMOTE("Remote:", "remote"),
		REMOTE_PORT("RemotePort:", "remotePort"),
		RESUME_CHECK("ResumeCheck:", "resumeCheck"),
		RETRY_TIMEOUT_S("RetryTimeout:", "retryTimeoutS"),
		REX_INFO("RexInfo:", "rexInfo"),
		SCHEDULING_POLICY("SchedulingPolicy:", "schedulingPolicy"),
		SERVICE_LEVEL("ServiceLevel:", "serviceLevel"),
		SESSION_ID("SessionId:", "sessionId"),
		SIZE("Size:", "size"),
		SOURCE("Source:", "source"),
		SOURCE_PORT("SourcePort:", "sourcePort"),
		START_BYTE("StartByte:", "startByte"),
		TCP_PORT("TcpPort:", "tcpPort"),
		TOKEN("Token:", "token"),
		TRANSFER_BYTES("TransferBytes:", "transferBytes"),
		TRANSFERS_ATTEMPTED("TransfersAttempted:", "transfersAttempted"),
		TRANSFERS_FAILED("TransfersFailed:", "transfersFailed"),
		TRANSFERS_PASSED("TransfersPassed:", "transfersPassed"),
		TRANSFERS_SKIPPED("TransfersSkipped:", "transfersSkipped"),
		/**
		 * Unlike every other entry, this maps to the Type-typed field, which is why processLine
		 * parses it separately instead of going through setField.
		 */
		TYPE("Type:", "type"),
		UDP_PORT("UdpPort:", "udpPort"),
		USER("User:", "user"),
		USER_STR("UserStr:", "userStr"),
		WRITTEN("Written:", "written");
		
		/**
		 * The "name" field in this Property
		 */
		Field field = null;
		
		/**
		 * The message leader for this management message
		 */
		final String prefix;
		
		
		/**
		 * Runs once per constant when the enum is initialised, so every field lookup happens a
		 * single time and is shared by all FaspMessage instances.
		 */
		Property(String prefixName, String fieldName){
			prefix = prefixName;
			try {
				// getDeclaredField finds private fields of FaspMessage by exact, case-sensitive
				// name. Reflection from FaspMessage's own methods can then read and write them.
				this.field = FaspMessage.class.getDeclaredField(fieldName);
			}
			catch (NoSuchFieldException e) {
				/*
				 * Someone screwed up the property declarations in this class. Not much
				 * to do here but to log it and hope it goes away.
				 */
				LOGGER.error("Attempt use unknown management field: " + fieldName + " " + e.getLocalizedMessage(), e);
			}
		}
	}

	private static final Logger LOGGER = LogUtils.getLogger(FaspMessage.class);

	/**
	 * String fields start as "" rather than null. Getters therefore return "" for anything the
	 * parsed message did not carry, and write and toString skip such fields.
	 */
	private String adaptive = "";
	private String argScansAttempted = "";
	private String argScansCompleted = "";
	private String blockInfo = "";
	private String bufferReceiveSize = "";
	private String bufferReceiveUsed = "";
	private String bufferSendSize = "";
	private String bufferSendUsed = "";
	private String bwInfo = "";
	private String bwMeasurement = "";
	private String bytesCont = "";
	private String channel = "";
	private String channelFaspRcv = "";
	private String channelFaspRcvCont = "";
	private String channelFaspSnd = "";
	private String channelFaspSndCont = "";
	private String channelRcv = "";
	private String channelSnd = "";
	/**
	 * The client/server address and port fields and internalMessage have no Property entry, so
	 * processLine never fills them and write never sends them.
	 */
	private String clientAppAddr = "";
	private String clientAppPort= "";
	private String clientAscpAddr = "";
	private String clientAscpPort = "";
	private String code = "";
	private String command = "";
	private String commandId= "";
	private String cookie = "";
	private String delay = "";
	private String description = "";
	private String destination = "";
	private String destinationPort = "";
	private String dirCreatesAttempted = "";
	private String dirCreatesFailed = "";
	private String dirCreatesPassed = "";
	private String direction = "";
	private String dirScansCompleted = "";
	private String diskInfo = "";
	private String elapsed = "";
	private String elapsedUsec = "";
	private String encryption = "";
	private String file = "";
	private String fileBytes = "";
	private String fileScansCompleted = "";
	private String host = "";
	private String internalMessage = "";
	private String localPort = "";
	private String loss = "";
	private String manifestFile = "";
	private String minRate = "";
	private String name = "";
	private String operation = "";
	private String password = "";
	private String pathScansAttempted = "";
	private String pathScansExcluded = "";
	private String pathScansFailed = "";
	private String pathScansIrregular = "";
	private String pmtu = "";
	private String policy = "";
	private String port = "";
	private String preXferSourceBytes = "";
	private String preXferSourceDirs = "";
	private String preXferSourceFileCount = "";
	private String preXferSourceSpecialFileCount = "";
	private String priority = "";
	private String progress = "";
	private String query = "";
	private String queryResponse = "";
	private String rate = "";
	private String rateInfo = "";
	private String remaining = "";
	private String remote = "";
	private String remotePort = "";
	private String resumeCheck = "";
	private String retryTimeoutS = "";
	private String rexInfo = "";
	private String schedulingPolicy = "";
	private String serverAppAddr = "";
	private String serverAppPort = "";
	private String serverAscpAddr = "";
	private String serverAscpPort = "";
	private String serviceLevel = "";
	private String sessionId = "";
	private String size = "";
	/**
	 * Not in the Property table; it is only kept and returned through its getter and setter.
	 */
	private SocketChannel socketChannel = null;
	private String source = "";
	private String sourcePort = "";
	private String startByte = "";
	private String tcpPort = "";
	private String token = "";
	private String transferBytes = "";
	private String transfersAttempted = "";
	private String transfersFailed = "";
	private String transfersPassed = "";
	private String transfersSkipped = "";
	/**
	 * Defaults to NOP. Because write only skips null or blank values, a message written without
	 * setType still carries "Type: NOP".
	 */
	private Type type = Type.NOP;
	private String udpPort = "";
	private String user = "";
	private String userStr = "";
	/**
	 * Null means the version header has not been read yet. processLine uses this to treat the next
	 * non-blank line as the header.
	 */
	private Version version = null;
	private String written = "";

	/**
	 * Getters return the raw trimmed text from the wire. Any numeric conversion is left to the
	 * caller.
	 */
	public String getAdaptive() {
		return adaptive;
	}

	public String getArgScansAttempted() {
		return argScansAttempted;
	}

	public String getArgScansCompleted() {
		return argScansCompleted;
	}

	public String getBlockInfo() {
		return blockInfo;
	}

	public String getBufferReceiveSize() {
		return bufferReceiveSize;
	}

	public String getBufferReceiveUsed() {
		return bufferReceiveUsed;
	}

	public String getBufferSendSize() {
		return bufferSendSize;
	}

	public String getBufferSendUsed() {
		return bufferSendUsed;
	}

	public String getBwInfo() {
		return bwInfo;
	}

	public String getBwMeasurement() {
		return bwMeasurement;
	}

	public String getBytesCont() {
		return bytesCont;
	}

	public String getChannel() {
		return channel;
	}

	public String getChannelFaspRcv() {
		return channelFaspRcv;
	}

	public String getChannelFaspRcvCont() {
		return channelFaspRcvCont;
	}

	public String getChannelFaspSnd() {
		return channelFaspSnd;
	}

	public String getChannelFaspSndCont() {
		return channelFaspSndCont;
	}

	public String getChannelRcv() {
		return channelRcv;
	}

	public String getChannelSnd() {
		return channelSnd;
	}

	public String getClientAppAddr() {
		return clientAppAddr;
	}

	public String getClientAppPort() {
		return clientAppPort;
	}

	public String getClientAscpAddr() {
		return clientAscpAddr;
	}

	public String getClientAscpPort() {
		return clientAscpPort;
	}

	public String getCode() {
		return code;
	}

	public String getCommand() {
		return command;
	}

	public String getCommandId() {
		return commandId;
	}

	public String getCookie() {
		return cookie;
	}

	public String getDelay() {
		return delay;
	}

	public String getDescription() {
		return description;
	}

	public String getDestination() {
		return destination;
	}

	public String getDestinationPort() {
		return destinationPort;
	}

	public String getDirCreatesAttempted() {
		return dirCreatesAttempted;
	}

	public String getDirCreatesFailed() {
		return dirCreatesFailed;
	}

	public String getDirCreatesPassed() {
		return dirCreatesPassed;
	}

	public String getDirection() {
		return direction;
	}

	public String getDirScansCompleted() {
		return dirScansCompleted;
	}

	public String getDiskInfo() {
		return diskInfo;
	}

	public String getElapsed() {
		return elapsed;
	}

	public String getElapsedUsec() {
		return elapsedUsec;
	}

	public String getEncryption() {
		return encryption;
	}

	public String getFile() {
		return file;
	}

	public String getFileBytes() {
		return fileBytes;
	}

	public String getFileScansCompleted() {
		return fileScansCompleted;
	}

	public String getHost() {
		return host;
	}

	/**
	 * This allows a caller to match this message to the {@code Request} that generated it.
	 * 
	 * @return The value of the internalMessage property, an empty string if it was never set.
	 */
	public String getInternalMessage() {
		return internalMessage;
	}

	public String getLocalPort() {
		return localPort;
	}

	public String getLoss() {
		return loss;
	}

	public String getManifestFile() {
		return manifestFile;
	}

	public String getMinRate() {
		return minRate;
	}

	public String getName() {
		return name;
	}

	public String getOperation() {
		return operation;
	}

	public String getPassword() {
		return password;
	}

	public String getPathScansAttempted() {
		return pathScansAttempted;
	}

	public String getPathScansExcluded() {
		return pathScansExcluded;
	}

	public String getPathScansFailed() {
		return pathScansFailed;
	}

	public String getPathScansIrregular() {
		return pathScansIrregular;
	}

	public String getPmtu() {
		return pmtu;
	}

	public String getPolicy() {
		return policy;
	}

	public String getPort() {
		return port;
	}

	public String getPreXferSourceBytes() {
		return preXferSourceBytes;
	}

	public String getPreXferSourceDirs() {
		return preXferSourceDirs;
	}

	public String getPreXferSourceFileCount() {
		return preXferSourceFileCount;
	}

	/**
	 * @return number of special files included in transfer
	 */
	public String getPreXferSourceSpecialFileCount() {
		return preXferSourceSpecialFileCount;
	}

	public String getPriority() {
		return priority;
	}

	public String getProgress() {
		return progress;
	}

	public String getQuery() {
		return query;
	}

	public String getQueryResponse() {
		return queryResponse;
	}

	public String getRate() {
		return rate;
	}

	public String getRateInfo() {
		return rateInfo;
	}

	public String getRemaining() {
		return remaining;
	}

	public String getRemote() {
		return remote;
	}

	public String getRemotePort() {
		return remotePort;
	}

	public String getResumeCheck() {
		return resumeCheck;
	}

	public String getRetryTimeoutS() {
		return retryTimeoutS;
	}

	public String getRexInfo() {
		return rexInfo;
	}

	public String getSchedulingPolicy() {
		return schedulingPolicy;
	}

	public String getServerAppAddr() {
		return serverAppAddr;
	}

	public String getServerAppPort() {
		return serverAppPort;
	}

	public String getServerAscpAddr() {
		return serverAscpAddr;
	}

	public String getServerAscpPort() {
		return serverAscpPort;
	}

	public String getServiceLevel() {
		return serviceLevel;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSize() {
		return size;
	}

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}
	
	
	public String getSource() {
		return source;
	}
	
	public String getSourcePort() {
		return sourcePort;
	}

	public String getStartByte() {
		return startByte;
	}

	public String getTcpPort() {
		return tcpPort;
	}

	public String getToken() {
		return token;
	}

	public String getTransferBytes() {
		return transferBytes;
	}

	public String getTransfersAttempted() {
		return transfersAttempted;
	}

	public String getTransfersFailed() {
		return transfersFailed;
	}

	public String getTransfersPassed() {
		return transfersPassed;
	}

	public String getTransfersSkipped() {
		return transfersSkipped;
	}

	public Type getType() {
		return type;
	}

	public String getUdpPort() {
		return udpPort;
	}

	public String getUser() {
		return user;
	}

	public String getUserStr() {
		return userStr;
	}

	public Version getVersion() {
		return version;
	}

	public String getWritten() {
		return written;
	}

	/**
	 * @param line The string to inspect
	 * @return {@code true} if the line was empty.
	 */
	boolean processLine(String line) {
		// Null or whitespace-only input counts as the end of the message. Returning true tells the
		// caller to stop feeding lines.
		if (line == null || line.trim().length() == 0){
			// A blank line is a signal that the entire message has been read.
			return true;
		}
		else if (this.version == null){
			// The header line is handed to Version.fromString, and only the two known versions are
			// accepted. If the line is not recognised, version stays null, so the following line
			// is also tried as a header rather than as a field.
			if(Version.fromString(line) == Version.FASP1){
				this.version = Version.FASP1;
			}
			else if (Version.fromString(line) == Version.FASP2){
				this.version = Version.FASP2;
			}
			else{
				LOGGER.error("fasp version not recognized: " + line);
			}
			// A header line never carries a field, so parsing of fields starts on the next call.
			return false;
		}
		else {
			Property property = null;
			// Trimming first lets lines with leading spaces still match a prefix. The match itself
			// stays case-sensitive.
			line = line.trim();
			// Linear search in declaration order; the first prefix the line starts with wins. A
			// repeated field simply overwrites the earlier value.
			for(Property temp :  Property.values()){
				if (line.startsWith(temp.prefix)){
					property = temp;
					break;
				}
			}
			
			// Unknown fields are logged and skipped.
			if (property == null){
				// Skipping keeps one unknown field from aborting the rest of the message.
				LOGGER.warn("Management message field not recognized: " + line);
				return false;
			}
			
			if (property == Property.TYPE){
				// Set directly because setField stores a String, which reflection cannot assign to
				// this Type field. For example, "Type: START" yields START, while "Type: start"
				// yields NOP because Type.fromString compares case-sensitively.
				type = Type.fromString(line.substring(property.prefix.length()).trim());
			}
			else if (property == Property.COMMAND){
				// The command value is trimmed here only for the debug log. The stored value comes
				// from setField, which applies the same prefix strip and trim.
				String cmd = line.substring(property.prefix.length());
				cmd = cmd.trim();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Command received: " + cmd);
				}
				setField(property, line);
			}
			else{
				setField(property, line);
			}
		}
		// False signals that the message is not finished and more lines are expected.
		return false;
	}

	public void setAdaptive(Policy adaptive) {
		// Stores the Policy's management string rather than its enum name, so write sends the wire
		// form.
		this.adaptive =  adaptive.mgmtValue;
	}

	public void setAdaptive(String adaptive) {
		this.adaptive = adaptive;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Sets the field behind {@code property} to the trimmed value that follows
	 * the property's prefix in {@code line}.
	 * 
	 * @param property
	 *            The Property to write.
	 * @param line
	 *            The management message line holding the prefix and the value.
	 */
	private void setField(Property property, String line){
		try {
			// Strips the prefix and surrounding spaces. For example, "Rate:   1000 " stores
			// "1000", and "Rate:" stores "", which write later omits.
			String val = line.substring(property.prefix.length()).trim();
			// Reflective assignment onto this instance through the Field resolved once in the
			// Property constructor.
			property.field.set(this, val);
		} 
		catch (Exception e) {
			System.out.println("Property" + property);
			e.printStackTrace();
		}
	}

	public void setFileBytes(String fileBytes) {
		this.fileBytes = fileBytes;
	}
	

	/**
	 * Generic message for FASP. This is set to enable a FaspManager caller to identify
	 * a message coming from FaspManager as being associated with a Request.
	 * 
	 * @param internalMessage
	 *            The message to associate with this FaspMessage.
	 */
	public void setInternalMessage(String internalMessage){
		this.internalMessage = internalMessage;
	}

	public void setMinRate(int minRate) {
		// String concatenation turns the int into its decimal text, so 500 becomes "500".
		this.minRate = "" + minRate;
	}
	
	public void setMinRate(String minRate) {
		this.minRate = minRate;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setQueryResponse(String queryResponse) {
		this.queryResponse = queryResponse;
	}
	
	public void setRate(int rate) {
		// Same conversion as setMinRate(int): -5 becomes "-5", with no range check.
		this.rate = "" + rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSocketChannel(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setType(Type type){
		this.type = type;
	}
	
	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	/**
	 * @return A String version of this FaspMessage
	 */
	public String toString() {
		// Builds a one-line summary with only non-empty fields, each followed by " | ".
		StringBuffer buf = new StringBuffer();
		buf.append("FaspMessage: ");
		for (FaspMessage.Property property : FaspMessage.Property.values()) {
			try {
				// Read reflectively so the summary stays in step with the Property table without
				// listing fields by hand.
				Object obj = property.field.get(this);
				if (obj != null) {
					String str = obj.toString();
					if (str == null) {
						LOGGER.error("field " + property.field + " value cannot be converted tos string");
						str = "???";
					}
					// For example, with rate "1000" and type START, the result is "FaspMessage:
					// Rate: 1000 | Type: START | ", in declaration order.
					if (str.length() > 0) {
						// The field is read a second time here. It is the same value just
						// converted, appended through string concatenation.
						buf.append(property.prefix + " " + property.field.get(this) + " | ");
					}
				}
			}
			catch (Exception e) {
				// A field that cannot be read is logged and skipped, so the rest of the summary is
				// still built.
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Writes the detailed management message the given {@code SocketChannel}.
	 * 
	 * @param channel
	 *            The SocketChannel to write to.
	 * @param buf
	 *            The ByteBuffer to hold the binary message to write.
	 * @param version
	 *            The fasp version, either FASP1 or FASP2.
	 * @throws IOException
	 */
	void write(SocketChannel channel, ByteBuffer buf, Version version) throws IOException{
		StringBuffer sbuf = new StringBuffer();
		// The version's mgmtId goes on the first line, which is the line processLine treats as the
		// header when reading.
		sbuf.append(version.mgmtId).append('\n');
		for (Property property : Property.values()){
			Object value;
			try {
				// Reads the field for this property. A lookup that failed in the Property
				// constructor leaves no field to read here.
				value = property.field.get(this);
			}
			catch (IllegalAccessException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
				// An access failure here means the Property table and the fields disagree, so it
				// is turned into an unchecked Error that aborts the write.
				throw new Error("Bad code in FaspMessage!");
			}
			// Null, empty and whitespace-only values are omitted, and values are trimmed. The type
			// field goes through its enum name, for example "Type: START".
			if (value != null && value.toString().trim().length() > 0){
				// For example, with FASP2, rate "1000" and type START, the body is the mgmtId
				// line, "Rate: 1000", "Type: START", then the blank terminator.
				sbuf.append(property.prefix).append(" ").append(value.toString().trim()).append('\n');
			}
		}
		// The trailing blank line is the end-of-message marker that processLine recognises when
		// reading.
		sbuf.append('\n');
		// The text is encoded as UTF-8 into a buffer sized exactly to the message, so remaining()
		// equals the total bytes to send.
		buf = ByteBuffer.wrap(sbuf.toString().getBytes("UTF-8"));
		
		// Write it out
		int nbytes = 0;
		int toWrite = buf.remaining();
		// SocketChannel.write may send only part of the buffer per call, so the loop adds up the
		// counts until they reach the total. For example, a 120-byte message may go out as 80
		// bytes and then 40.
		while (nbytes != toWrite){
			try {
				nbytes += channel.write(buf);
			}
			catch (IOException e) {
				LOGGER.error("Error sending message to channel " + channel);
				// The error is logged with the channel and then rethrown. Bytes already sent are
				// not taken back, so the peer may hold a partial message.
				throw e;
			}
		}
	}

	/**
	 * Constant names double as wire text: write sends the enum name and fromString maps it back.
	 */
	public enum Type{
		CANCEL, CHANNELERROR, DONE, ERROR, FILEERROR, INIT, NOP, NOTIFICATION,QUERY, 
		QUERYRSP, RATE, SESSION, START, STATS, STOP;
	
		/**
		 * @param s The type as a string via the toString() method.
		 * @return The FASP message type corresponding to the string, returns NOP if no match is found
		 */
		public static Type fromString(String s){
			for (Type type : values()){
				// Exact, case-sensitive comparison against each constant's name.
				if(s.equals(type.toString())){
					return type;
				}
			}
			
			/* 
			 * Cannot find type. Log the error but do nothing beyond returning
			 * a NOP.
			 */
			LOGGER.error("Type " + s + " not found.");
			// Unknown or misspelled types fall back to NOP instead of throwing, so a message with
			// a bad Type line is still parsed.
			return NOP;
		}
	}

}
