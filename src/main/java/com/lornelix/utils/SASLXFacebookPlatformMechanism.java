package com.lornelix.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * SASL mechanism X-FACEBOOK-PLATFORM. Login passes the app id as user name and the access token
 * as password. The server's challenge is a query string with method and nonce; the answer is a
 * query string with method, nonce, access_token, api_key, call_id and v=1.0, both Base64.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-FACEBOOK-PLATFORM";
	}

	/**
	 * Keeps the app id, host and token and opens the exchange with an empty auth element. The
	 * base class would go through javax.security.sasl, which Android lacks.
	 */
	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		this.authenticationId = apiKey;
		this.hostname = host;
		this.password = accessToken;

		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		byte[] decoded = Base64.decode(challenge);
		Map<String, String> values = new HashMap<String, String>();
		if (decoded != null) {
			for (String pair : new String(decoded, "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		String response = "method=" + encode(values.get("method"))
				+ "&nonce=" + encode(values.get("nonce"))
				+ "&access_token=" + encode(password)
				+ "&api_key=" + encode(authenticationId)
				+ "&call_id=" + System.currentTimeMillis()
				+ "&v=1.0";

		getSASLAuthentication().send(new Response(Base64.encodeBytes(response.getBytes("UTF-8"), Base64.DONT_BREAK_LINES)));
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
