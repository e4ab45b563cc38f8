/*
 * Stand-in for the registration server that GCMIntentService and PostToServerTask report to, which
 * can't be reached here. GET /device/saveregistration/<deviceType>/<regId>/<userId>/0/0/0 saves the
 * registration id for that user (userId 0 gets a new user id, a known registration id keeps its
 * user) and answers [{"userid":"<user>"}]. Run by hand: java stubs/server/registration/RegistrationServer.java 8099
 */
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationServer {
	private final HttpServer server;
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private int lastUser;

	private RegistrationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts serving on the port, or on any free one for 0. */
	public static RegistrationServer start(int port) throws IOException {
		return new RegistrationServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The user a registration id is saved for, or null. */
	public String userOf(String regId) {
		return users.get(regId);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length != 9 || !path[1].equals("device") || !path[2].equals("saveregistration")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String regId = path[4];
		String user = users.getOrDefault(regId, path[5]);
		if (user.equals("0")) {
			do {
				user = String.valueOf(++lastUser);
			} while (users.containsValue(user));
		}
		users.put(regId, user);
		System.out.println("Saved registration " + regId + " for user " + user);
		byte[] answer = ("[{\"userid\":\"" + user + "\"}]").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Registration server on port " + start(Integer.parseInt(args[0])).port());
	}
}
