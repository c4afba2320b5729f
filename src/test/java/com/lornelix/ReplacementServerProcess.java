package com.lornelix;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the replacement server (stubs/server, built into target/server) as a separate process, once
 * per test JVM; it ends when that JVM does.
 */
public final class ReplacementServerProcess {
	private static final String STARTED = "lornelix.test.server.started";

	private ReplacementServerProcess() {
	}

	public static synchronized void ensureRunning() throws Exception {
		// a JVM-wide flag: Robolectric may load this class once per sandbox
		if (System.getProperty(STARTED) != null)
			return;
		File java = new File(System.getProperty("java.home"), "bin/java");
		final Process server = new ProcessBuilder(java.getPath(), "-cp", "target/server", "ReplacementServer", "--until-stdin-ends")
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		StringBuilder said = new StringBuilder();
		String line;
		while ((line = out.readLine()) != null && !line.equals("ready"))
			said.append(line).append('\n');
		if (line == null)
			throw new IllegalStateException("the replacement server did not start (is port 443 in use?):\n" + said);
		System.setProperty(STARTED, "yes");
		Thread drain = new Thread(() -> {
			try {
				for (String more; (more = out.readLine()) != null;)
					System.out.println("[server] " + more);
			} catch (Exception e) {
				// the server has ended
			}
		});
		drain.setDaemon(true);
		drain.start();
	}
}
