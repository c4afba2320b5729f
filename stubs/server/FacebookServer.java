// Replacement for Facebook's Graph API (graph.facebook.com: me, a user and its friends, FQL) and for the
// app's chat key endpoints (facebook/register, facebook/user, facebook/getKey), which can't be had. Part
// of ReplacementServer's program, on its HTTPS port. Users, tokens, names and friendships come from
// stubs/server/facebook-users.txt; ChatServer (XMPP) shares them, reports presence and logs each chat
// message here, where FQL reads them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookServer {
	static final Pattern FRIENDS = Pattern.compile("friends(?:\\.uid\\((\\d+)\\))?(?:\\.fields\\(([^)]*)\\))?");
	static final Pattern SELECT = Pattern.compile("SELECT (.+?) FROM (\\w+) WHERE (.+?)(?: ORDER BY created_time (ASC|DESC))?",
			Pattern.CASE_INSENSITIVE);
	static final String FRIENDS_OF_ME = "uid in (SELECT uid2 FROM friend WHERE uid1 = me())";
	static final String MY_THREADS = "thread_id IN (SELECT thread_id FROM thread WHERE folder_id = 0 OR folder_id = 1)";

	static String appId;
	static final Map<String, String> uids = new HashMap<>(); // access token → uid
	static final Map<String, String> names = new LinkedHashMap<>(); // uid → name
	static final Map<String, Set<String>> friends = new HashMap<>();
	static final Set<String> registered = new HashSet<>(); // users of the app
	static final Map<String, String> keys = new HashMap<>(); // pair of uids → chat key
	static final Map<String, String> threads = new HashMap<>(); // pair of uids → thread id
	static final List<Map<String, String>> messages = new ArrayList<>(); // in the order sent
	static final Map<String, Integer> online = new HashMap<>(); // uid → available chat sessions

	/** Reads the users and serves the key endpoints and the Graph paths on the given server. */
	static void register(HttpServer server) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/server/facebook-users.txt"))) {
			String[] f = line.split("\t");
			if (f[0].equals("appId"))
				appId = f[1];
			else if (f[0].equals("user")) {
				uids.put(f[2], f[1]);
				names.put(f[1], f[3]);
				friends.put(f[1], new TreeSet<>());
			} else if (f[0].equals("friends"))
				for (int i = 2; i < f.length; i++) {
					friends.get(f[1]).add(f[i]);
					friends.get(f[i]).add(f[1]);
				}
		}
		server.createContext("/facebook/", FacebookServer::handle);
		server.createContext("/me", FacebookServer::handle);
		server.createContext("/fql", FacebookServer::handle);
		for (String uid : names.keySet())
			server.createContext("/" + uid, FacebookServer::handle);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body;
		try {
			Map<String, String> params = ReplacementServer.params(exchange);
			synchronized (FacebookServer.class) {
				body = path.startsWith("/facebook/") ? key(path, params) : graph(path.substring(1), params);
			}
		} catch (ReplacementServer.Refusal refusal) {
			status = refusal.status;
			body = "{\"error\":{\"code\":" + refusal.code + ",\"message\":" + ReplacementServer.quote(refusal.getMessage()) + "}}";
		}
		ReplacementServer.send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	static String key(String path, Map<String, String> p) throws ReplacementServer.Refusal {
		switch (path) {
		case "/facebook/register": {
			String uid = uid(p.get("accessToken"));
			registered.add(uid);
			return user(uid);
		}
		case "/facebook/user":
			return user(ReplacementServer.need(p, "facebookID"));
		case "/facebook/getKey": {
			String pair = pair(uid(p.get("accessToken")), known(ReplacementServer.need(p, "facebookID")));
			if (!keys.containsKey(pair))
				keys.put(pair, ReplacementServer.newId()); // 24 hex digits: 12 random bytes
			return "{\"key\":{\"key\":" + ReplacementServer.quote(keys.get(pair)) + "}}";
		}
		default:
			throw new ReplacementServer.Refusal(404, 404, "no such call " + path);
		}
	}

	static String user(String uid) {
		return "{\"facebookUser\":{\"facebookID\":" + ReplacementServer.quote(uid) + ",\"isRegistered\":" + registered.contains(uid) + "}}";
	}

	/** me, a user (with the fields asked for), or /fql; always for the holder of access_token. */
	static String graph(String path, Map<String, String> p) throws ReplacementServer.Refusal {
		String me = uid(p.get("access_token"));
		if (path.equals("fql"))
			return fql(me, ReplacementServer.need(p, "q"));
		String fields = p.get("fields");
		return object(known(path.equals("me") ? me : path), fields == null ? "id,name" : fields);
	}

	/** A user's id and the fields asked for: name, and friends, optionally one uid, with their fields. */
	static String object(String uid, String fields) throws ReplacementServer.Refusal {
		StringBuilder json = new StringBuilder("{\"id\":").append(ReplacementServer.quote(uid));
		for (String field : fields.split(",(?![^(]*\\))")) {
			field = field.trim();
			Matcher edge = FRIENDS.matcher(field);
			if (field.equals("name"))
				json.append(",\"name\":").append(ReplacementServer.quote(names.get(uid)));
			else if (edge.matches()) {
				List<String> data = new ArrayList<>();
				for (String friend : friends.get(uid))
					if (edge.group(1) == null || edge.group(1).equals(friend))
						data.add(object(friend, edge.group(2) == null ? "id,name" : edge.group(2)));
				json.append(",\"friends\":{\"data\":[").append(String.join(",", data)).append("]}");
			} else if (!field.equals("id"))
				throw new ReplacementServer.Refusal(400, 100, "unknown field " + field);
		}
		return json.append('}').toString();
	}

	/** The FQL the app sends: the user's friends with their presence, and messages of the user's threads. */
	static String fql(String me, String q) throws ReplacementServer.Refusal {
		Matcher query = SELECT.matcher(q.trim());
		if (!query.matches())
			throw new ReplacementServer.Refusal(400, 601, "unsupported FQL: " + q);
		List<Map<String, String>> rows = new ArrayList<>();
		if (query.group(2).equals("user") && query.group(3).equalsIgnoreCase(FRIENDS_OF_ME))
			for (String friend : friends.get(me)) {
				Map<String, String> row = new HashMap<>();
				row.put("uid", friend);
				row.put("name", names.get(friend));
				row.put("online_presence", online.getOrDefault(friend, 0) > 0 ? "active" : "offline");
				rows.add(row);
			}
		else if (query.group(2).equals("message")) {
			for (Map<String, String> message : messages)
				if (message.get("author_id").equals(me) || message.get("recipient").equals(me))
					rows.add(message);
			for (String condition : query.group(3).split("(?i) AND ")) {
				Matcher equal = Pattern.compile("(thread_id|author_id) = (\\d+)").matcher(condition.trim());
				if (equal.matches())
					rows.removeIf(row -> !row.get(equal.group(1)).equals(equal.group(2)));
				else if (!condition.trim().equalsIgnoreCase(MY_THREADS))
					throw new ReplacementServer.Refusal(400, 601, "unsupported condition: " + condition);
			}
			if ("DESC".equalsIgnoreCase(query.group(4)))
				Collections.reverse(rows);
		} else
			throw new ReplacementServer.Refusal(400, 601, "unsupported FQL: " + q);
		List<String> data = new ArrayList<>();
		for (Map<String, String> row : rows) {
			List<String> columns = new ArrayList<>();
			for (String column : query.group(1).split(",")) {
				String value = row.get(column.trim());
				if (value == null)
					throw new ReplacementServer.Refusal(400, 602, "unknown column " + column.trim());
				columns.add(ReplacementServer.quote(column.trim()) + ":" + (column.trim().equals("created_time") ? value : ReplacementServer.quote(value)));
			}
			data.add("{" + String.join(",", columns) + "}");
		}
		return "{\"data\":[" + String.join(",", data) + "]}";
	}

	/** A chat message, in the thread of its pair of users; created_time in seconds. */
	static synchronized void log(String from, String to, String body) {
		String pair = pair(from, to);
		threads.putIfAbsent(pair, String.valueOf(threads.size() + 1));
		Map<String, String> message = new HashMap<>();
		message.put("thread_id", threads.get(pair));
		message.put("author_id", from);
		message.put("recipient", to);
		message.put("created_time", String.valueOf(System.currentTimeMillis() / 1000));
		message.put("body", body);
		messages.add(message);
	}

	static synchronized void presence(String uid, int change) {
		online.put(uid, online.getOrDefault(uid, 0) + change);
	}

	static synchronized String uidOf(String token) {
		return token == null ? null : uids.get(token);
	}

	static String uid(String token) throws ReplacementServer.Refusal {
		String uid = uidOf(token);
		if (uid == null)
			throw new ReplacementServer.Refusal(401, 190, "invalid access token");
		return uid;
	}

	static String known(String uid) throws ReplacementServer.Refusal {
		if (!names.containsKey(uid))
			throw new ReplacementServer.Refusal(404, 803, "unknown user " + uid);
		return uid;
	}

	static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a;
	}
}
