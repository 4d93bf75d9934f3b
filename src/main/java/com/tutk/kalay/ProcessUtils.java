package com.tutk.kalay;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Runs a shell command, as SetUpDeviceActivity does with ping to tell whether the phone reaches
 * the internet.
 */
public class ProcessUtils {

	/**
	 * Runs the command and returns its exit code. A command still running after timeout
	 * milliseconds is destroyed and TimeoutException is thrown.
	 */
	public static int executeCommand(String command, long timeout) throws IOException, InterruptedException,
			TimeoutException {
		Process process = Runtime.getRuntime().exec(command);
		Worker worker = new Worker(process);
		worker.start();
		try {
			worker.join(timeout);
			if (worker.exit != null)
				return worker.exit;
			throw new TimeoutException("command timed out: " + command);
		} catch (InterruptedException e) {
			worker.interrupt();
			throw e;
		} finally {
			process.destroy();
		}
	}

	private static class Worker extends Thread {
		private final Process process;
		private volatile Integer exit;

		private Worker(Process process) {
			this.process = process;
		}

		@Override
		public void run() {
			try {
				exit = process.waitFor();
			} catch (InterruptedException ignore) {
			}
		}
	}
}
