// Stand-in for the transfer program ascp, for this project's tests and example; it is not the
// real program. It copies files on this machine, whatever host a remote path names, and speaks
// the management protocol that FaspManager reads (a version line, "Name: value" lines, a blank
// line). Run through the launcher stubs/ascp with the JDK's source launcher.
//
// Acts on: -A (prints its version), -M<port> (the first one: the manager's port), -u<userStr>,
// -l<kbps> (it copies no faster), -d (creates the destination folder), -i <identity>, and in -o:
// PreCalculateJobSize=yes, FileManifest=text, FileManifestPath=, Keepalive=yes, Mode=send|recv.
// Reports -m, -Q/-QQ, -T, -P and -O back in SESSION. Accepts without acting on them: -DD -q -Z
// -L -U1 -R -p -k -E -wf --symbolic-links= --src-base= and the other -o options (it always
// overwrites).
// Authentication is a stand-in too, with no check of its own: a password (SOLRAFEN_SCP_PASS), a
// token (SOLRAFEN_SCP_TOKEN) or an identity lets the session in; with none it asks the manager
// with QUERY PASSWORD. It plays the server of every transfer as well, and reports it to each
// manager that listens for server sessions (the port files in var/run/solrafen two folders above
// it), after asking that manager for authorization.
// While it runs it acts on the manager's CANCEL, RATE, START, STOP and DONE messages.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ascp {
	static final String VERSION = "1.0.0 (stand-in)";
	static final String HEADER = "FASPMGR 2";
	static final Pattern REMOTE = Pattern.compile("^([^@/]+)@([^/:]+)(?::(.*))?$");
	static final int CODE_AUTH = 5, CODE_DENIED = 13, CODE_CANCELLED = 15, CODE_DEST = 20, CODE_FILE = 2;

	/** Guards the transfer's shared state below; waiting threads wait on it. */
	static final Object LOCK = new Object();
	static final List<Manager> managers = new CopyOnWriteArrayList<>();
	static final ArrayDeque<Job> queue = new ArrayDeque<>();
	static final List<String> manifest = new ArrayList<>();
	static int targetKbps = 10000, minKbps = 0;
	static String adaptive = "Fixed";
	static boolean cancelled, doneRequested, linger, createDir;
	static Job current;
	static long paceStartMs, pacedBytes, totalBytes, startMs;
	static int passed, failed;
	static String sessionId = UUID.randomUUID().toString();
	static boolean upload;

	/** One file to copy, whole (start and end 0) or a byte range. */
	static class Job {
		final File src, dst;
		final String label;
		final long start, end;
		boolean dropped;

		Job(File src, File dst, String label, long start, long end) {
			this.src = src;
			this.dst = dst;
			this.label = label;
			this.start = start;
			this.end = end;
		}
	}

	/** A management connection: the client's manager, or one that listens for server sessions. */
	static class Manager {
		final Socket socket;
		final OutputStream out;
		final BufferedReader in;
		final String userStr;
		Map<String, String> reply;

		Manager(int port, String userStr) throws IOException {
			socket = new Socket("127.0.0.1", port);
			out = socket.getOutputStream();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			this.userStr = userStr;
		}

		boolean isServer() {
			return userStr == null;
		}

		synchronized void send(Map<String, String> fields) {
			StringBuilder sb = new StringBuilder(HEADER).append('\n');
			for (Map.Entry<String, String> e : fields.entrySet()) {
				if (e.getValue() != null && e.getValue().length() > 0) {
					sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
				}
			}
			try {
				out.write(sb.append('\n').toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the manager is gone; the transfer goes on
			}
		}

		/** Reads one message, or returns null at end of stream. */
		Map<String, String> read() throws IOException {
			Map<String, String> msg = new LinkedHashMap<>();
			boolean header = false;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					if (header) {
						return msg;
					}
				} else if (!header) {
					header = true;
				} else if (line.indexOf(':') > 0) {
					msg.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
				}
			}
			return null;
		}

		/** Reads the manager's messages on a thread of its own. */
		void listen() {
			Thread t = new Thread(() -> {
				try {
					Map<String, String> msg;
					while ((msg = read()) != null) {
						handle(this, msg);
					}
				} catch (IOException e) {
					// treated as end of stream
				}
				synchronized (LOCK) {
					// without its client's manager the transfer has nobody to report to
					if (!isServer()) {
						cancelled = true;
					}
					LOCK.notifyAll();
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/** Waits for the answer to a QUERY for at most the given time. */
		Map<String, String> awaitReply(long ms) throws InterruptedException {
			long until = System.currentTimeMillis() + ms;
			synchronized (LOCK) {
				while (reply == null && !cancelled && System.currentTimeMillis() < until) {
					LOCK.wait(Math.max(1, until - System.currentTimeMillis()));
				}
				return reply;
			}
		}
	}

	static Map<String, String> fields(Object... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(kv[i].toString(), kv[i + 1] == null ? null : kv[i + 1].toString());
		}
		return m;
	}

	/** Sends a message to every manager, each from its own side of the transfer. */
	static void report(String type, Object... kv) {
		for (Manager m : managers) {
			Map<String, String> msg = fields("Type", type, "UserStr", m.userStr, "SessionId", sessionId);
			msg.putAll(fields(kv));
			if (m.isServer()) {
				msg.put("Remote", "yes");
				if (msg.containsKey("Direction")) {
					msg.put("Direction", upload ? "Receive" : "Send");
				}
			}
			m.send(msg);
		}
	}

	static void fail(int code, String description) {
		report("ERROR", "Code", code, "Description", description, "Elapsedusec", elapsedUsec());
		System.exit(1);
	}

	static long elapsedUsec() {
		return (System.currentTimeMillis() - startMs) * 1000;
	}

	static void handle(Manager m, Map<String, String> msg) {
		String type = msg.getOrDefault("Type", "");
		synchronized (LOCK) {
			switch (type) {
			case "QUERYRSP":
				m.reply = msg;
				break;
			case "CANCEL":
				cancelled = true;
				break;
			case "RATE":
				targetKbps = rate(msg.get("Rate"), targetKbps);
				minKbps = rate(msg.get("MinRate"), minKbps);
				adaptive = msg.getOrDefault("Adaptive", adaptive);
				paceStartMs = System.currentTimeMillis();
				pacedBytes = 0;
				report("NOTIFICATION", "Rate", targetKbps, "MinRate", minKbps, "Adaptive", adaptive);
				break;
			case "START":
				long[] range = { 0, 0 };
				String bytes = msg.getOrDefault("FileBytes", "");
				if (bytes.contains(":")) {
					range[0] = Long.parseLong(bytes.substring(0, bytes.indexOf(':')).trim());
					range[1] = Long.parseLong(bytes.substring(bytes.indexOf(':') + 1).trim());
				}
				List<String> sources = new ArrayList<>();
				for (String s : msg.getOrDefault("Source", "").split(" -- ")) {
					sources.add(sourcePath(s.trim()));
				}
				String error = addJobs(sources, msg.getOrDefault("Destination", ""), range[0], range[1]);
				if (error != null) {
					report("FILEERROR", "File", msg.get("Source"), "Code", CODE_DEST, "Description", error);
				}
				break;
			case "STOP":
				Pattern p = glob(msg.getOrDefault("Source", ""));
				queue.removeIf(j -> matches(p, j));
				if (current != null && matches(p, current)) {
					current.dropped = true;
				}
				break;
			case "DONE":
				doneRequested = true;
				linger = "Linger".equals(msg.get("Operation"));
				break;
			default:
				break;
			}
			LOCK.notifyAll();
		}
	}

	static int rate(String value, int old) {
		return value == null || value.contains("%") ? old : Integer.parseInt(value);
	}

	/** The path part of a START source: a plain path, or user[:password]@host[:port]/path. */
	static String sourcePath(String s) {
		int at = s.indexOf('@'), slash = s.indexOf('/', Math.max(at, 0));
		return at < 0 || slash < 0 || s.startsWith("/") ? s : s.substring(slash);
	}

	static Pattern glob(String pattern) {
		StringBuilder sb = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			sb.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString());
	}

	static boolean matches(Pattern p, Job j) {
		return p.matcher(j.label).matches() || p.matcher(j.src.getPath()).matches();
	}

	/**
	 * Queues the sources for the destination: into it when it is a folder, as it when there is a
	 * single file. A source folder is copied with its contents. Returns an error, or null.
	 */
	static String addJobs(List<String> sources, String destPath, long start, long end) {
		File dest = new File(destPath);
		if (createDir) {
			dest.mkdirs();
		}
		boolean intoDir = dest.isDirectory();
		if (!intoDir && (sources.size() != 1 || new File(sources.get(0)).isDirectory())) {
			return "Destination is not a folder: " + destPath;
		}
		for (String s : sources) {
			File src = new File(s);
			expand(src, intoDir ? new File(dest, src.getName()) : dest, s, start, end);
		}
		return null;
	}

	static void expand(File src, File dst, String label, long start, long end) {
		if (src.isDirectory()) {
			dst.mkdirs();
			String[] names = src.list();
			Arrays.sort(names);
			for (String name : names) {
				expand(new File(src, name), new File(dst, name), label, start, end);
			}
		} else {
			queue.add(new Job(src, dst, label, start, end));
		}
	}

	/** Copies one job in chunks, no faster than the target rate, and reports it. */
	static void copy(Job job) {
		long size = job.src.length();
		long to = job.end > 0 ? Math.min(job.end, size) : size;
		long written = job.start;
		try (RandomAccessFile in = new RandomAccessFile(job.src, "r");
				RandomAccessFile out = new RandomAccessFile(job.dst, "rw")) {
			if (job.start == 0 && job.end == 0) {
				out.setLength(0);
			}
			in.seek(written);
			out.seek(written);
			stats("STATS", job, size, written);
			while (written < to) {
				synchronized (LOCK) {
					if (cancelled) {
						fail(CODE_CANCELLED, "Transfer cancelled by the manager");
					}
					if (job.dropped) {
						fileError(job, "Source cancelled by the manager");
						return;
					}
				}
				byte[] buf = new byte[(int) Math.min(chunkSize(), to - written)];
				in.readFully(buf);
				out.write(buf);
				written += buf.length;
				pace(buf.length);
				stats("STATS", job, size, written);
			}
		} catch (IOException e) {
			fileError(job, e.toString());
			return;
		}
		passed++;
		manifest.add(job.src.getPath());
		stats("STOP", job, size, written);
	}

	static void fileError(Job job, String description) {
		failed++;
		report("FILEERROR", "File", job.src.getPath(), "Code", CODE_FILE, "Description", description);
	}

	static void stats(String type, Job job, long size, long written) {
		report(type, "File", job.src.getPath(), "Size", size, "Written", written, "StartByte", job.start > 0 ? job.start : null,
				"TransferBytes", totalBytes, "FileBytes", totalBytes, "Elapsedusec", elapsedUsec(), "Rate", targetKbps);
	}

	/** A tenth of a second at the target rate, so STATS come about ten times a second. */
	static int chunkSize() {
		synchronized (LOCK) {
			return targetKbps <= 0 ? 1 << 20 : (int) Math.max(1, Math.min(1 << 20, targetKbps * 125L / 10));
		}
	}

	/** Waits until the bytes sent since the last rate change fit the target rate. */
	static void pace(int n) {
		synchronized (LOCK) {
			totalBytes += n;
			pacedBytes += n;
			while (!cancelled && targetKbps > 0) {
				long wait = paceStartMs + pacedBytes * 8 / targetKbps - System.currentTimeMillis();
				if (wait <= 0) {
					break;
				}
				try {
					LOCK.wait(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/** Reports the transfer to each manager that listens for server sessions, if it allows it. */
	static void reportToListeners(File home, String cookie) throws InterruptedException {
		File[] portFiles = new File(home, "var/run/solrafen").listFiles();
		for (File f : portFiles == null ? new File[0] : portFiles) {
			Manager m;
			try {
				m = new Manager(Integer.parseInt(Files.readString(f.toPath()).trim()), null);
			} catch (IOException | NumberFormatException e) {
				continue; // left by a manager that is gone
			}
			m.listen();
			m.send(fields("Type", "INIT", "Operation", "Transfer", "Remote", "yes", "Cookie", cookie, "SessionId", sessionId));
			m.send(fields("Type", "QUERY", "Query", "AUTHORIZATION", "Remote", "yes", "SessionId", sessionId));
			managers.add(m);
			Map<String, String> answer = m.awaitReply(3000);
			if (answer != null && "Denied".equals(answer.get("QueryResponse"))) {
				fail(CODE_DENIED, "Transfer denied by the server's authorization");
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int mgmtPort = -1;
		String userStr = "", identity = null, udpPort = "", tcpPort = "", encryption = "Yes";
		Map<String, String> opts = new LinkedHashMap<>();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-A")) {
				System.out.println("ascp version " + VERSION);
				return;
			} else if (a.startsWith("-M")) {
				mgmtPort = mgmtPort < 0 ? Integer.parseInt(a.substring(2)) : mgmtPort;
			} else if (a.startsWith("-u")) {
				userStr = a.substring(2);
			} else if (a.startsWith("-o")) {
				for (String kv : a.substring(2).split(",")) {
					opts.put(kv.split("=", 2)[0], kv.contains("=") ? kv.split("=", 2)[1] : "");
				}
			} else if (a.startsWith("-l") && !a.endsWith("p")) {
				targetKbps = Integer.parseInt(a.substring(2));
			} else if (a.startsWith("-m") && !a.endsWith("p")) {
				minKbps = Integer.parseInt(a.substring(2));
			} else if (a.equals("-Q") || a.equals("-QQ")) {
				adaptive = a.equals("-Q") ? "Adaptive" : "Trickle";
			} else if (a.equals("-T")) {
				encryption = "No";
			} else if (a.equals("-d")) {
				createDir = true;
			} else if (a.equals("-L") || a.equals("-R")) {
				i++;
			} else if (a.equals("-i")) {
				identity = args[++i];
			} else if (a.startsWith("-P") || a.startsWith("-O")) {
				tcpPort = a.startsWith("-P") ? a.substring(2) : tcpPort;
				udpPort = a.startsWith("-O") ? a.substring(2) : udpPort;
			} else if (!a.startsWith("-")) {
				paths.add(a);
			}
		}
		startMs = paceStartMs = System.currentTimeMillis();
		boolean persistent = "yes".equals(opts.get("Keepalive"));
		String user = "", host = "";
		List<String> sources = new ArrayList<>();
		String dest = "";
		for (int i = 0; i < paths.size(); i++) {
			Matcher r = REMOTE.matcher(paths.get(i));
			boolean remote = r.matches();
			if (remote) {
				user = r.group(1);
				host = r.group(2);
			}
			String path = remote ? (r.group(3) == null ? "" : r.group(3)) : paths.get(i);
			if (i == paths.size() - 1) {
				dest = path;
				upload = remote;
			} else {
				sources.add(path);
			}
		}
		if (persistent) {
			upload = "send".equals(opts.get("Mode"));
			sources.clear();
			dest = "";
		}

		Manager client = null;
		if (mgmtPort >= 0) {
			client = new Manager(mgmtPort, userStr);
			managers.add(client);
			client.listen();
		}
		String pass = System.getenv("SOLRAFEN_SCP_PASS"), token = System.getenv("SOLRAFEN_SCP_TOKEN");
		if (client != null && empty(pass) && empty(token) && identity == null) {
			client.send(fields("Type", "QUERY", "Query", "PASSWORD", "UserStr", userStr, "SessionId", sessionId));
			Map<String, String> answer = client.awaitReply(10000);
			if (answer == null || (empty(answer.get("Password")) && empty(answer.get("Token")))) {
				fail(CODE_AUTH, "Authentication failed: no password, token or identity");
			}
		}
		String cookie = System.getenv("SOLRAFEN_SCP_COOKIE");
		reportToListeners(new File(System.getProperty("ascp.home", ".")).getAbsoluteFile().getParentFile(), cookie);

		String error = persistent ? null : addJobs(sources, dest, 0, 0);
		if (error != null) {
			fail(CODE_DEST, error);
		}
		List<Object> session = new ArrayList<>(Arrays.asList("Direction", upload ? "Send" : "Receive", "Source",
				String.join("\t", sources), "Destination", dest, "User", user, "Host", host, "Cookie", cookie, "Rate",
				targetKbps, "MinRate", minKbps, "Adaptive", adaptive, "Encryption", encryption, "Port", udpPort,
				"TcpPort", tcpPort));
		if ("yes".equals(opts.get("PreCalculateJobSize"))) {
			long bytes = 0;
			for (Job j : queue) {
				bytes += j.src.length();
			}
			session.addAll(Arrays.asList("PreTransferFiles", queue.size(), "PreTransferBytes", bytes));
		}
		report("SESSION", session.toArray());

		while (true) {
			Job job;
			synchronized (LOCK) {
				while (persistent && !cancelled && !doneRequested && queue.isEmpty()) {
					LOCK.wait();
				}
				if (cancelled) {
					fail(CODE_CANCELLED, "Transfer cancelled by the manager");
				}
				if (doneRequested && !linger) {
					queue.clear();
				}
				job = current = queue.poll();
			}
			if (job == null) {
				break;
			}
			copy(job);
		}

		String manifestPath = null;
		if ("text".equals(opts.get("FileManifest"))) {
			File dir = new File(opts.getOrDefault("FileManifestPath", dest.isEmpty() ? "." : dest));
			File file = new File(dir.isDirectory() ? dir : dir.getAbsoluteFile().getParentFile(), "manifest-" + sessionId + ".txt");
			Files.write(file.toPath(), manifest, StandardCharsets.UTF_8);
			manifestPath = file.getPath();
		}
		report("DONE", "TransferBytes", totalBytes, "FileBytes", totalBytes, "Elapsedusec", elapsedUsec(),
				"TransfersAttempted", passed + failed, "TransfersPassed", passed, "TransfersFailed", failed,
				"ManifestFile", manifestPath);
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
