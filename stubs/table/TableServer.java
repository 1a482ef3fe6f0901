/*
 * Stand-in for the table PC, the server that commands the phone (not rebuilt here): it listens for
 * the phone's TCP line protocol, answers connect register/reconnect/unregister, sends heartbeats,
 * prints every line it gets, serves files over its own HTTP port for copy and mergesucceed, fetches
 * the photos the phone offers from the phone's /file, and sends each message the app parses when
 * it is typed on standard input (type "help").
 *
 * Run: java stubs/table/TableServer.java [tcpPort=8343] [httpPort=8360]
 */
package table;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableServer {
	private final ServerSocket mServer;
	private final HttpServer mHttp;
	private final Map<String, File> mServed = new ConcurrentHashMap<>();
	/** Every line the phone sent, for a caller that waits for one. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	public volatile boolean heartBeat = true;
	public volatile int userCount = 1;
	public volatile String registerResult = "ok";
	/** Bytes a second the HTTP side serves at; 0 for as fast as it can. */
	public volatile int bytesPerSecond;
	private volatile PrintWriter mOut;
	private volatile Socket mPhone;
	private volatile String mPhoneIP = "127.0.0.2";
	private volatile int mPhoneHttpPort = 8345;
	private volatile String mTaskID = "";
	private int mNextID = 1;

	public TableServer(int tcpPort, int httpPort) throws Exception {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress("127.0.0.1", tcpPort));
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		mHttp.createContext("/", exchange -> {
			File file = mServed.get(exchange.getRequestURI().getPath().substring(1));
			String range = exchange.getRequestHeaders().getFirst("Range");
			long from = range == null ? 0 : Long.parseLong(range.replaceAll("\\D*(\\d+)-.*", "$1"));
			exchange.getRequestBody().readAllBytes();
			if (file == null || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = Files.readAllBytes(file.toPath());
				int length = (int) Math.max(0, bytes.length - from);
				// Only the start of a Range header is read and its end is ignored, and the 206
				// goes out without a Content-Range header, which HTTP requires on a 206 answer to
				// a single range.
				exchange.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
				try (OutputStream out = exchange.getResponseBody()) {
					int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : Math.max(1, length);
					for (int at = (int) Math.min(from, bytes.length); at < bytes.length; at += chunk) {
						out.write(bytes, at, Math.min(chunk, bytes.length - at));
						if (bytesPerSecond > 0) {
							out.flush();
							Thread.sleep(100);
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			exchange.close();
		});
		mHttp.start();
		thread(this::acceptLoop);
		thread(this::heartBeatLoop);
		System.out.println("table: listening on TCP " + tcpPort + ", HTTP " + httpPort);
	}

	public static void main(String[] args) throws Exception {
		TableServer table = new TableServer(args.length > 0 ? Integer.parseInt(args[0]) : 8343,
				args.length > 1 ? Integer.parseInt(args[1]) : 8360);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			System.out.println(table.command(line.trim()));
		}
		table.close();
	}

	/** Carries out one typed command and says what it did. */
	public String command(String line) throws Exception {
		String[] w = (line + " ").split("\\s+");
		String arg = w.length > 1 ? w[1] : "";
		String arg2 = w.length > 2 ? w[2] : "";
		switch (w[0]) {
		case "userchange":
			return send(connect("userchange", "<UserCount>" + arg + "</UserCount>"));
		case "query":
			return send(tx("medialibrary", "<MediaLibrary Command=\"querymetadata\"/>"));
		case "copy":
			return send(tx("filecopy", "<FileCopy Command=\"copy\" TaskID=\"" + mNextID + "\"><FileList>"
					+ fileItem(new File(arg), arg2.isEmpty() ? "photo" : arg2) + "</FileList></FileCopy>"));
		case "cancel":
			return send(tx("filecopy", "<FileCopy Command=\"cancel\" TaskID=\"" + arg + "\"/>"));
		case "shakecompleted":
			return send(tx("shake", "<Shake Command=\"shakecompleted\"><Value>0</Value></Shake>"));
		case "visible":
			return send(tx("setting", "<Setting Command=\"isvisible\" Value=\"" + arg + "\"/>"));
		case "phonedetect":
			return send(tx("phonedetect", "<PhoneDetect Command=\"" + arg + "\"><DetectionCode>" + arg2
					+ "</DetectionCode></PhoneDetect>"));
		case "facescan":
			return send(tx("facescan", "<FaceScan Command=\"" + arg + "\" TaskID=\"" + mTaskID + "\"/>"));
		case "photomerge":
			return send(tx("photomerge", "<PhotoMerge Command=\"" + arg + "\" TaskID=\"" + mTaskID + "\">"
					+ mergeBody(arg, arg2) + "</PhotoMerge>"));
		case "fetch":
			return fetch(arg, w.length > 3 ? w[3] : "-1", arg2, false);
		case "drop":
			mPhone.close();
			return "table: dropped the phone's connection";
		case "raw":
			return send(line.substring(4));
		case "rate":
			bytesPerSecond = Integer.parseInt(arg);
			return "table: serves files at " + (bytesPerSecond > 0 ? bytesPerSecond + " bytes a second" : "full speed");
		case "heartbeat":
			heartBeat = !"off".equals(arg);
			return "table: heartbeats " + (heartBeat ? "on" : "off");
		case "register":
			registerResult = "refused".equals(arg) ? "fail" : "ok";
			return "table: answers register with " + registerResult;
		default:
			return "commands: userchange N | query | copy FILE [type] | cancel ID | shakecompleted | visible true|false"
					+ " | phonedetect CMD [code] | facescan recognizesucceed|recognizefailed|recognizeretry"
					+ " | photomerge mergeprocessing|mergeaccept [s]|mergereject fulluser|mergedisable"
					+ "|mergesucceed FILE|mergeprocessquit | fetch TYPE PATH [ID] | drop | raw XML"
					+ " | rate BYTES_PER_SECOND (0: full speed) | heartbeat on|off | register ok|refused";
		}
	}

	private String mergeBody(String command, String arg) {
		if ("mergeaccept".equals(command)) {
			return "<Result>ok</Result><MergeTimeout>" + (arg.isEmpty() ? "30" : arg) + "</MergeTimeout>";
		} else if ("mergereject".equals(command)) {
			return "<Result>" + arg + "</Result>";
		} else if ("mergesucceed".equals(command)) {
			return "<Result>ok</Result>" + fileItem(new File(arg), "photo");
		}
		return "";
	}

	private String fileItem(File file, String type) {
		String key = (mNextID++) + "/" + file.getName();
		mServed.put(key, file.getAbsoluteFile());
		return "<FileItem SourceIP=\"127.0.0.1\" SourceURL=\"http://127.0.0.1:" + mHttp.getAddress().getPort() + "/"
				+ key + "\"><![CDATA[Type<" + type + ">ID<" + mNextID + ">Path<" + file.getAbsolutePath()
				+ ">Length<" + file.length() + ">]]></FileItem>";
	}

	private static String connect(String command, String body) {
		return tx("connect", "<Connect Command=\"" + command + "\">" + body + "</Connect>");
	}

	private static String tx(String type, String body) {
		return "<Transaction Type=\"" + type + "\">" + body + "</Transaction>";
	}

	/** Sends one transaction in its MdmiChannel envelope. */
	public String send(String transaction) {
		PrintWriter out = mOut;
		if (out == null) {
			return "table: no phone connected";
		}
		String line = "<MdmiChannel><Source>127.0.0.1</Source><Destination>" + mPhoneIP + "</Destination>"
				+ transaction + "</MdmiChannel>";
		synchronized (out) {
			out.println(line);
			out.flush();
		}
		return "table> " + line;
	}

	/** POSTs a Download request to the phone's /file and says the answer's status and size. */
	public String fetch(String type, String id, String path, boolean thumbnail) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + mPhoneIP + ":" + mPhoneHttpPort + "/file")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<Download ID=\"" + id + "\" Type=\"" + type + "\" IsThumbnail=\"" + thumbnail
					+ "\"><![CDATA[" + path + "]]></Download>").getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		int size = 0;
		if (status < 400) {
			try (InputStream in = c.getInputStream()) {
				size = in.readAllBytes().length;
			}
		}
		return "table: fetched " + path + ": HTTP " + status + ", " + size + " bytes";
	}

	/** Waits for the next line from the phone that holds the given text; null when none came. */
	public String next(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (String line; (line = received.poll(Math.max(1, end - System.currentTimeMillis()),
				TimeUnit.MILLISECONDS)) != null;) {
			if (line.contains(text)) {
				return line;
			}
		}
		return null;
	}

	public boolean isPhoneConnected() {
		return mOut != null;
	}

	public void close() throws Exception {
		mHttp.stop(0);
		mServer.close();
		if (mPhone != null) {
			mPhone.close();
		}
	}

	private void acceptLoop() {
		while (!mServer.isClosed()) {
			try {
				Socket phone = mServer.accept();
				mPhone = phone;
				mOut = new PrintWriter(phone.getOutputStream());
				System.out.println("table: phone connected from " + phone.getInetAddress().getHostAddress());
				thread(() -> readLoop(phone));
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void readLoop(Socket phone) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(),
				StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (!"a".equals(line)) {
					System.out.println("phone> " + line);
				}
				received.add(line);
				answer(line);
			}
		} catch (Exception e) {
			// the phone went away
		}
		if (mPhone == phone) {
			mOut = null;
			System.out.println("table: phone disconnected");
		}
	}

	private void answer(String line) throws Exception {
		String command = attribute(line, "Command");
		if (line.contains("Type=\"connect\"")) {
			if ("register".equals(command) || "reconnect".equals(command)) {
				mPhoneIP = element(line, "IP", mPhoneIP);
				mPhoneHttpPort = Integer.parseInt(element(line, "HttpPort", "" + mPhoneHttpPort));
				send(connect(command, "<Result>" + registerResult + "</Result><UserCount>" + userCount
						+ "</UserCount>"));
			} else if ("unregister".equals(command)) {
				send(connect(command, "<Result>ok</Result>"));
			}
		} else if ("ScanStart".equals(command) || "Available".equals(command)) {
			mTaskID = attribute(line, "TaskID");
			String path = element(line, "FileItem", "").replaceAll(".*Path<([^>]*)>.*", "$1");
			String type = "ScanStart".equals(command) ? "facescan" : "photomerge";
			thread(() -> {
				try {
					String fetched = fetch(type, "-1", path, false);
					System.out.println(fetched);
					received.add(fetched);
				} catch (Exception e) {
					System.out.println("table: fetch failed: " + e);
				}
			});
		} else if ("MergeRequest".equals(command)) {
			mTaskID = attribute(line, "TaskID");
		}
	}

	private void heartBeatLoop() {
		while (!mServer.isClosed()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
			if (heartBeat && mOut != null) {
				send(tx("heartbeat", ""));
			}
		}
	}

	private static String attribute(String line, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(line);
		return m.find() ? m.group(1) : "";
	}

	private static String element(String line, String name, String otherwise) {
		Matcher m = Pattern.compile("<" + name + "[^>]*>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">").matcher(line);
		return m.find() ? m.group(1) : otherwise;
	}

	private static void thread(Runnable run) {
		Thread t = new Thread(run, "table");
		t.setDaemon(true);
		t.start();
	}
}
