// Example: uploads the files named on the command line into a destination folder through
// FaspManager, which finds and drives the stand-in ascp in stubs/ when run from the project's
// root. Prints each event and the final statistics.

import com.valrinex.faspmanager.FaspManager;
import com.valrinex.faspmanager.LocalLocation;
import com.valrinex.faspmanager.RemoteLocation;
import com.valrinex.faspmanager.SessionState;
import com.valrinex.faspmanager.SessionStats;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferOrder;
import com.valrinex.faspmanager.XferParams;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class TransferExample {

	/**
	 * args[0] is the destination folder and every later argument is a file to send. main blocks
	 * until the session ends, then prints the final stats.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: TransferExample <destination folder> <file>...");
			return;
		}
		LocalLocation source = new LocalLocation();
		// The loop starts at 1 because index 0 is the destination, and each path is made absolute.
		for (int i = 1; i < args.length; i++) {
			source.addPath(new File(args[i]).getAbsolutePath());
		}
		RemoteLocation destination = new RemoteLocation("localhost", System.getProperty("user.name"), "example");
		destination.addPath(new File(args[0]).getAbsolutePath());
		XferParams params = new XferParams();
		// createPath adds -d to the ascp command, so the destination folder may be missing.
		params.createPath = true;

		FaspManager fm = FaspManager.getSingleton();
		// A lambda can only capture effectively final locals, so the final stats come back through
		// this one-element array.
		final SessionStats[] last = new SessionStats[1];
		final CountDownLatch ended = new CountDownLatch(1);
		fm.startTransfer(new TransferOrder(source, destination, params), (event, stats, file) -> {
			// file is null for events that come before the first file.
			System.out.println(event + (file != null ? " " + file.getName() + " " + file.getWrittenBytes() + " bytes" : ""));
			// Only a stop or an error releases the latch; the wait at await never ends if neither
			// arrives.
			if (event == TransferEvent.SESSION_STOP || event == TransferEvent.SESSION_ERROR) {
				last[0] = stats;
				ended.countDown();
			}
		});
		ended.await();

		SessionStats stats = last[0];
		// Elapsed time is kept in microseconds, so 2500000 prints as 2500 ms.
		System.out.println("State: " + stats.getState() + ", files complete: " + stats.getFilesComplete() + ", failed: "
				+ stats.getFilesFailed() + ", bytes written: " + stats.getTotalWrittenBytes() + ", elapsed: "
				+ stats.getElapsedUSec() / 1000 + " ms" + (stats.getErrorCode() != 0 ? ", error: " + stats.getErrorDescription() : ""));
		FaspManager.destroy();
		// The exit code is 0 only for FINISHED; CANCELED, for example, gives 1.
		System.exit(stats.getState() == SessionState.FINISHED ? 0 : 1);
	}
}
