package com.quanetra.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;

/**
 * The program as its users start it (the device stand-in's start-device.sh, which runs start.sh),
 * one for the whole test run, and the clients the tests talk to it with.
 */
public class Gateway {
	public static final int HTTP_PORT = port("QUANETRA_HTTP_PORT", 5050);
	public static final int XSP_PORT = port("QUANETRA_XSP_PORT", 5051);
	/** The port of the portal stand-in (stubs/portal) that the gateway's pgw is pointed at. */
	public static final int PORTAL_PORT = port("QUANETRA_PORTAL_PORT", 5052);
	public static final File HOME = new File("..").getAbsoluteFile();

	private static Gateway shared;

	public final File run;
	/** More environment for the started program, e.g. JAVA_TOOL_OPTIONS with -D settings. */
	public final java.util.Map<String, String> env = new java.util.HashMap<String, String>();
	private Process process;

	public Gateway(String name) {
		run = new File("target/" + name).getAbsoluteFile();
	}

	/** The gateway that tests share; started once, stopped when the test JVM ends. */
	public static synchronized Gateway shared() throws Exception {
		if (shared == null) {
			shared = new Gateway("run");
			shared.start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() { shared.process.destroy(); }
			});
		}
		return shared;
	}

	/** Stops the shared gateway, so that a test can start its own on the same ports. */
	public static synchronized void stopShared() throws Exception {
		if (shared != null)
			shared.stop();
		shared = null;
	}

	public void start() throws Exception {
		if (!restarting)
			deleteTree(run);
		run.mkdirs();
		// an earlier gateway may still be stopping
		for (int i = 0; i < 150 && accepts(XSP_PORT); i++)
			Thread.sleep(200);
		ProcessBuilder pb = new ProcessBuilder("bash", new File(HOME, "stubs/device/start-device.sh").getPath());
		pb.environment().put("QUANETRA_RUN", run.getPath());
		pb.environment().put("QUANETRA_PGW_HOST", "localhost:" + PORTAL_PORT);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(run.getParentFile(), run.getName() + ".out"));
		pb.environment().putAll(env);
		process = pb.start();
		long end = System.currentTimeMillis() + 60000;
		while (!log().contains("Registering core servlets - done") || !accepts(XSP_PORT)) {
			if (System.currentTimeMillis() > end || !process.isAlive())
				throw new IllegalStateException("gateway did not start:\n" + log());
			Thread.sleep(200);
		}
	}

	/** Stops and starts again on the run folder as the program left it. */
	public void restart() throws Exception {
		stop();
		restarting = true;
		start();
		restarting = false;
	}

	private boolean restarting;

	/** Stops the framework as a user's TERM does; returns the exit code, or -1 if it hangs. */
	public int stop() throws Exception {
		process.destroy();
		if (process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
			return process.exitValue();
		// a hung framework would keep its ports from the next gateway
		process.destroyForcibly().waitFor();
		return -1;
	}

	public String log() throws IOException {
		File f = new File(run.getParentFile(), run.getName() + ".out");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	private static int port(String env, int dflt) {
		String v = System.getenv(env);
		return v != null ? Integer.parseInt(v) : dflt;
	}

	private static boolean accepts(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				deleteTree(children[i]);
		f.delete();
	}

	/** HTTP request to the gateway; returns "<status>\n<body>". */
	public static String http(String method, String path, String body, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HTTP_PORT + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setReadTimeout(120000);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String cookieSet = c.getHeaderField("Set-Cookie");
		lastCookie = cookieSet != null ? cookieSet.split(";")[0] : cookie;
		return status + "\n" + (in == null ? "" : read(in, -1));
	}

	/** The session cookie of the last http() call. */
	public static String lastCookie;

	static String read(InputStream in, int end) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != end && b >= 0;)
			out.write(b);
		return out.toString("UTF-8");
	}

	/** An FCML client on the socket pipe: NUL-ended frames both ways. */
	public static class Client {
		private final Socket socket;
		public final String init;

		public Client(String type, String name) throws IOException {
			socket = new Socket("localhost", XSP_PORT);
			send("<init type=\"" + type + "\" name=\"" + name + "\"/>");
			init = receive(10000);
		}

		public void send(String frame) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frame.getBytes("UTF-8"));
			out.write(0);
			out.flush();
		}

		/** The next frame, or null when none comes within the time. */
		public String receive(int millis) throws IOException {
			socket.setSoTimeout(millis);
			try {
				return read(socket.getInputStream(), 0);
			}
			catch (SocketTimeoutException e) {
				return null;
			}
		}

		/** The next frame that contains the text, skipping others; null if none within the time. */
		public String receiveContaining(String text, int millis) throws IOException {
			long end = System.currentTimeMillis() + millis;
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				String frame = receive((int) left);
				if (frame == null)
					return null;
				if (frame.indexOf(text) >= 0)
					return frame;
			}
			return null;
		}

		/** Sends one request in an fcml envelope and returns the reply that carries the tracer. */
		public String ask(String to, String children) throws IOException {
			String tracer = "t" + (++tracers);
			send("<fcml from=\"" + name() + "\" to=\"" + to + "\" _tracer=\"" + tracer + "\">" + children + "</fcml>");
			return receiveContaining("_tracer=\"" + tracer + "\"", 60000);
		}

		private int tracers;

		private String name() {
			int n = init.indexOf("name=\"");
			return init.substring(n + 6, init.indexOf('"', n + 6));
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
