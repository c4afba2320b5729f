// Replacement for Facebook's XMPP chat (chat.facebook.com:5222), which can't be had. Part of
// ReplacementServer's program: plain XMPP without TLS; SASL X-FACEBOOK-PLATFORM checked against
// FacebookServer's tokens and app id; resource binding and session; the roster from the user's friends;
// presence; chat messages between friends routed to the recipient's connected sessions and logged in
// FacebookServer for FQL.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves XMPP chat on port 5222 with one daemon thread per connection. Each thread runs run(),
 * which splits the stream into tags and text with next, gathers each top-level stanza by counting
 * open elements, parses it with DOM and passes it to handle. A connection must go through auth,
 * then response, then a stream restart, before bind gives it a jid; session, roster, presence and
 * message stanzas are only served after that. Bound connections are listed per uid in the static
 * sessions map, under the ChatServer class lock, so that one connection's thread can write to
 * another's; send is synchronized for that reason.
 */
public class ChatServer {
	static final String DOMAIN = "chat.facebook.com";
	static final Pattern USER_JID = Pattern.compile("-(\\d+)@" + Pattern.quote(DOMAIN) + "(/.*)?");
	/**
	 * A user may have several bound connections at once; entries are added at bind and removed
	 * when the connection ends, always under the ChatServer class lock.
	 */
	static final Map<String, List<ChatServer>> sessions = new HashMap<>(); // uid → bound sessions

	final Socket socket;
	Writer out;
	/**
	 * nonce lives from an auth challenge to the next response, uid is set by a successful
	 * response, and jid is set by bind; jid is never set without uid.
	 */
	String nonce, uid, jid;
	/**
	 * Remembers whether this connection has reported the user present, so that the end of run can
	 * take it back.
	 */
	boolean available;

	ChatServer(Socket socket) {
		this.socket = socket;
	}

	static void start() throws IOException {
		final ServerSocket listener = new ServerSocket(5222);
		// Daemon threads, so open chat connections never keep the JVM running.
		daemon(() -> {
			try {
				while (true) {
					ChatServer connection = new ChatServer(listener.accept());
					daemon(connection::run);
				}
			} catch (IOException e) {
				System.err.println("chat listener ended: " + e);
			}
		});
	}

	static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads the stream: its (re)starts, its end, and each stanza in it. */
	void run() {
		try (Socket s = socket) {
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			PushbackReader in = new PushbackReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder stanza = new StringBuilder();
			// The stream element itself is never counted, since its start tag goes to openStream
			// instead of into a stanza.
			int depth = 0;
			for (String token; (token = next(in)) != null;) {
				if (token.startsWith("<?"))
					continue;
				// After SASL success the client opens a new stream, and openStream then offers
				// binding because uid is set.
				if (token.startsWith("<stream:stream")) {
					openStream();
					continue;
				}
				if (token.startsWith("</stream:stream"))
					break;
				if (depth == 0 && !token.startsWith("<"))
					continue; // white space between stanzas (keep-alives)
				stanza.append(token);
				// Self-closing tags leave depth as it is; "<message>", "<body>", "hi", "</body>",
				// "</message>" runs depth 1, 2, 2, 1, 0, and only at 0 is the stanza parsed.
				if (token.startsWith("</"))
					depth--;
				else if (token.startsWith("<") && !token.endsWith("/>"))
					depth++;
				if (depth == 0) {
					handle(DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(stanza.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
					stanza.setLength(0);
				}
			}
			send("</stream:stream>");
		} catch (Exception e) {
			// the client has gone
		} finally {
			// jid is only set together with a sessions entry for uid, so the list looked up here
			// exists.
			synchronized (ChatServer.class) {
				if (jid != null)
					sessions.get(uid).remove(this);
			}
			if (available)
				FacebookServer.presence(uid, -1);
		}
	}

	/** The next tag, or run of text up to a tag; null at the end. */
	static String next(PushbackReader in) throws IOException {
		// A text token stops before the next '<', which is pushed back; a tag token stops at the
		// first '>' outside quotes, so "<a x='>'>" stays one token.
		int c = in.read();
		if (c < 0)
			return null;
		StringBuilder token = new StringBuilder().append((char) c);
		char quote = 0;
		while ((c = in.read()) >= 0) {
			if (token.charAt(0) != '<' && c == '<') {
				in.unread(c);
				break;
			}
			token.append((char) c);
			if (token.charAt(0) != '<')
				continue;
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'')
				quote = (char) c;
			else if (c == '>')
				break;
		}
		return token.toString();
	}

	/** The stream header and its features: SASL before authentication, binding and session after. */
	void openStream() throws IOException {
		// Before authentication only the X-FACEBOOK-PLATFORM mechanism is offered; afterwards only
		// bind and session.
		send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
				+ ReplacementServer.newId() + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
				+ (uid == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>"
						: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
				+ "</stream:features>");
	}

	void handle(Element stanza) throws IOException {
		switch (stanza.getTagName()) {
		case "auth":
			// A new nonce is made for each challenge, and auth after authentication is refused.
			if (uid == null && "X-FACEBOOK-PLATFORM".equals(stanza.getAttribute("mechanism"))) {
				nonce = ReplacementServer.newId();
				send("<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + Base64.getEncoder().encodeToString(
						("version=1&method=auth.xmpp_login&nonce=" + nonce).getBytes(StandardCharsets.UTF_8)) + "</challenge>");
			} else
				send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><invalid-mechanism/></failure>");
			break;
		case "response":
			// Text that is not Base64 throws, which ends this connection through the catch in run.
			authenticate(new String(Base64.getDecoder().decode(stanza.getTextContent().trim()), StandardCharsets.UTF_8));
			break;
		case "iq":
			iq(stanza);
			break;
		case "presence":
			String type = stanza.getAttribute("type");
			// An absent type reads as "" and means available; only changes are reported, so
			// "<presence/>" twice gives one +1, and a later type='unavailable' gives -1.
			if (jid != null && (type.isEmpty() || type.equals("unavailable")) && available != type.isEmpty()) {
				available = type.isEmpty();
				FacebookServer.presence(uid, available ? 1 : -1);
			}
			break;
		case "message":
			message(stanza);
			break;
		}
	}

	/** The answer to the challenge: its nonce, a known access token, and the app id. */
	void authenticate(String response) throws IOException {
		Map<String, String> fields = new HashMap<>();
		// Parts without '=', or with an empty name, are skipped; names and values are URL-decoded.
		for (String field : response.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
		}
		String user = FacebookServer.uidOf(fields.get("access_token"));
		// the client's login lower-cases the user name, which carries the app id
		if (nonce != null && nonce.equals(fields.get("nonce")) && "auth.xmpp_login".equals(fields.get("method"))
				&& FacebookServer.appId.equalsIgnoreCase(fields.get("api_key")) && user != null) {
			uid = user;
			send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
		} else
			send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
		// Cleared whatever the outcome, so each challenge can be answered once; a second response
		// needs a new auth.
		nonce = null;
	}

	void iq(Element iq) throws IOException {
		// id is escaped because it is echoed inside single-quoted attributes.
		String type = iq.getAttribute("type"), id = escape(iq.getAttribute("id"));
		// Stanzas of type result or error get no answer.
		if (!type.equals("get") && !type.equals("set"))
			return;
		Element bind = child(iq, "bind"), resource = bind == null ? null : child(bind, "resource");
		if (uid != null && jid == null && bind != null && type.equals("set")) {
			jid = "-" + uid + "@" + DOMAIN + "/" + (resource == null ? ReplacementServer.newId() : resource.getTextContent().trim());
			synchronized (ChatServer.class) {
				sessions.computeIfAbsent(uid, u -> new ArrayList<>()).add(this);
			}
			send("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + escape(jid) + "</jid></bind></iq>");
		} else if (jid != null && child(iq, "session") != null && type.equals("set"))
			send("<iq type='result' id='" + id + "'/>");
		else if (jid != null && child(iq, "query") != null && "jabber:iq:roster".equals(child(iq, "query").getAttribute("xmlns")) && type.equals("get")) {
			StringBuilder items = new StringBuilder();
			// The roster is read under the FacebookServer class lock, and every friend is listed
			// with subscription 'both'.
			synchronized (FacebookServer.class) {
				for (String friend : FacebookServer.friends.get(uid))
					items.append("<item jid='-").append(friend).append('@').append(DOMAIN).append("' name='")
							.append(escape(FacebookServer.names.get(friend))).append("' subscription='both'/>");
			}
			send("<iq type='result' id='" + id + "' to='" + escape(jid) + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
		} else
			send("<iq type='error' id='" + id + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
	}

	/** A message with a body to a friend: logged, then passed to each of the friend's sessions. */
	void message(Element message) {
		Matcher to = USER_JID.matcher(message.getAttribute("to"));
		Element body = child(message, "body"), thread = child(message, "thread");
		// The resource of "to" is not used: the message goes to every bound connection of that
		// friend.
		if (jid == null || body == null || !to.matches() || !FacebookServer.friends.get(uid).contains(to.group(1)))
			return;
		FacebookServer.log(uid, to.group(1), body.getTextContent());
		List<ChatServer> recipients;
		synchronized (ChatServer.class) {
			// Copied under the lock so that sending, which can block, happens without holding it.
			recipients = new ArrayList<>(sessions.getOrDefault(to.group(1), new ArrayList<>()));
		}
		for (ChatServer recipient : recipients)
			try {
				// recipient.send locks the recipient, so this write cannot interleave with that
				// connection's own writes.
				recipient.send("<message from='" + escape(jid) + "' to='" + escape(recipient.jid) + "' type='chat'><body>"
						+ escape(body.getTextContent()) + "</body>" + (thread == null ? "" : "<thread>" + escape(thread.getTextContent()) + "</thread>")
						+ "</message>");
			} catch (IOException e) {
				// that session has gone
			}
	}

	/**
	 * Only direct children are searched, and the first match wins.
	 */
	static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && ((Element) node).getTagName().equals(name))
				return (Element) node;
		return null;
	}

	synchronized void send(String xml) throws IOException {
		out.write(xml);
		out.flush();
	}

	static String escape(String s) {
		// '&' goes first so the entities added after it are not escaped again: "a<b" gives
		// "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
