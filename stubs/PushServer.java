// Stand-in for the portal's push server, which can't be had here: a small working server of the app's
// push protocol (one UTF-8 line a message), for trying the app's push service on this machine.
// Run: java stubs/PushServer.java [port]   (port 9000 by default, as ConnectState.port)
// Commands on standard input: order <uid> <url>  pushes 1|<url>;  msg <uid> <text>  pushes 3|<text>.
// A second login under the same uid gets the first connection a 2|.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

	static final Map<String, PrintWriter> users = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
		System.out.println("push server on port " + server.getLocalPort());
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			String[] part = line.trim().split(" ", 3);
			String what = part[0].equals("order") ? "1" : part[0].equals("msg") ? "3" : null;
			if (what == null || part.length < 3) {
				System.out.println("commands: order <uid> <url> | msg <uid> <text>");
			} else if (!users.containsKey(part[1])) {
				System.out.println(part[1] + " is not logged in");
			} else {
				users.get(part[1]).print(what + "|" + part[2] + "\n");
				users.get(part[1]).flush();
				System.out.println("pushed " + what + "|" + part[2] + " to " + part[1]);
			}
		}
	}

	static void serve(Socket socket) {
		String uid = null;
		PrintWriter out = null;
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				String[] part = line.split("\\|", 3);
				if (part[0].equals("login") && part.length == 3) {
					uid = part[1];
					PrintWriter first = users.put(uid, out);
					System.out.println("login " + uid + " (" + part[2] + ")");
					if (first != null && first != out) {
						first.print("2|\n");
						first.flush();
						System.out.println("second login of " + uid + ": sent 2| to the first");
					}
				} else if (line.equals("hbp")) {
					System.out.println("heartbeat from " + uid);
				}
			}
		} catch (IOException e) {
			System.out.println("connection of " + uid + " broken: " + e.getMessage());
		}
		if (uid != null && users.remove(uid, out)) {
			System.out.println(uid + " gone");
		}
	}
}
