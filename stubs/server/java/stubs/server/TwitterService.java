// Stands in for Twitter's OAuth 1.0a sign-in and the REST calls twitter4j 4.0.7 makes (users/show.json, statuses/update.json); signatures are not checked.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fakes Twitter's OAuth 1.0a three-step sign-in and two REST calls, keeping tokens, verifiers,
 * users and tweets in maps under one lock. A request token from request_token must be authorized
 * to get a verifier, and the verifier is then traded at access_token for an access token that
 * statuses/update needs.
 */
class TwitterService
{
	final String base;
	final Map<String, String> callbacks = new HashMap<>(), verifiers = new HashMap<>(), authorized = new HashMap<>(), secrets = new HashMap<>();
	final Map<String, Long> accessUsers = new HashMap<>();
	final Map<Long, JSONObject> users = new HashMap<>();
	final Map<Long, List<String>> statuses = new HashMap<>();
	long seq = 1000;

	TwitterService(String base)
	{
		this.base = base;
	}

	synchronized void serve(HttpExchange ex, StubServers.Req r) throws Exception
	{
		Matcher m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(StubServers.header(ex, "Authorization"));
		while (m.find())
			r.p.putIfAbsent(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		String path = r.path.substring("/twitter/".length()), token = r.v("oauth_token");
		switch (path)
		{
			case "oauth/request_token":
				token = "rt" + UUID.randomUUID().toString().replace("-", "");
				// When the callback is "oob", this stub redirects to its own callback page,
				// whereas Twitter shows the user a PIN to type in.
				callbacks.put(token, r.v("oauth_callback").isEmpty() || r.v("oauth_callback").equals("oob") ? base + "callback" : r.v("oauth_callback"));
				text(ex, 200, tokenReply(token) + "&oauth_callback_confirmed=true");
				return;
			// Twitter shows a sign-in and consent page here; this stub redirects to the callback
			// at once, with a new verifier, for the given screen_name or "welvovo_tester".
			case "oauth/authorize":
			case "oauth/authenticate":
				if (!callbacks.containsKey(token))
				{
					text(ex, 401, "Invalid request token.");
					return;
				}
				String screenName = r.v("screen_name").isEmpty() ? "welvovo_tester" : r.v("screen_name"), verifier = UUID.randomUUID().toString().substring(0, 8);
				verifiers.put(token, verifier);
				authorized.put(token, screenName);
				String cb = callbacks.get(token);
				ex.getResponseHeaders().set("Location", cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
				text(ex, 302, "");
				return;
			case "oauth/access_token":
				if (!verifiers.containsKey(token) || !verifiers.get(token).equals(r.v("oauth_verifier")))
				{
					text(ex, 401, "Invalid request token or verifier.");
					return;
				}
				JSONObject u = user(authorized.get(token));
				verifiers.remove(token);
				callbacks.remove(token);
				String access = u.getLong("id") + "-" + UUID.randomUUID().toString().replace("-", "");
				accessUsers.put(access, u.getLong("id"));
				text(ex, 200, tokenReply(access) + "&user_id=" + u.getLong("id") + "&screen_name=" + URLEncoder.encode(u.getString("screen_name"), "UTF-8"));
				return;
			case "callback":
				send(ex, 200, "text/html; charset=utf-8", "<html><body>Signed in with Twitter.</body></html>");
				return;
			// This stub checks no token here, and it only knows users created through
			// access_token, unlike Twitter, which requires authentication and can look up any
			// existing account.
			case "1.1/users/show.json":
				JSONObject shown = null;
				for (JSONObject x : users.values())
					if (r.v("user_id").equals(x.getString("id_str")) || r.v("screen_name").equalsIgnoreCase(x.getString("screen_name")))
						shown = x;
				if (shown == null)
					error(ex, 404, 50, "User not found.");
				else
					send(ex, 200, "application/json; charset=utf-8", shown.toString());
				return;
			case "1.1/statuses/update.json":
				Long id = accessUsers.get(token);
				if (id == null)
				{
					error(ex, 401, 89, "Invalid or expired token.");
					return;
				}
				List<String> mine = statuses.computeIfAbsent(id, k -> new ArrayList<>());
				if (r.v("status").isEmpty() || mine.contains(r.v("status")))
				{
					error(ex, 403, r.v("status").isEmpty() ? 170 : 187, r.v("status").isEmpty() ? "Missing required parameter: status." : "Status is a duplicate.");
					return;
				}
				mine.add(r.v("status"));
				JSONObject u2 = users.get(id).put("statuses_count", mine.size());
				StubServers.log("tweet by @" + u2.getString("screen_name") + ": " + r.v("status"));
				long sid = ++seq;
				send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("id", sid).put("id_str", "" + sid).put("text", r.v("status"))
						.put("created_at", date()).put("source", "Welvovo").put("truncated", false).put("user", u2).toString());
				return;
		}
		error(ex, 404, 34, "Sorry, that page does not exist.");
	}

	String tokenReply(String token)
	{
		secrets.putIfAbsent(token, UUID.randomUUID().toString().replace("-", ""));
		return "oauth_token=" + token + "&oauth_token_secret=" + secrets.get(token);
	}

	JSONObject user(String screenName) throws Exception
	{
		for (JSONObject u : users.values())
			if (u.getString("screen_name").equals(screenName))
				return u;
		long id = ++seq;
		JSONObject u = new JSONObject().put("id", id).put("id_str", "" + id).put("name", "Welvovo Tester " + id).put("screen_name", screenName)
				.put("created_at", date()).put("description", "").put("location", "London").put("followers_count", 0).put("friends_count", 0)
				.put("statuses_count", 0).put("protected", false).put("verified", false).put("profile_image_url_https", "");
		users.put(id, u);
		return u;
	}

	static String date()
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static void error(HttpExchange ex, int code, int errorCode, String message) throws Exception
	{
		send(ex, code, "application/json; charset=utf-8", "{\"errors\":[{\"code\":" + errorCode + ",\"message\":\"" + message + "\"}]}");
	}

	static void text(HttpExchange ex, int code, String body) throws Exception
	{
		send(ex, code, "text/plain; charset=utf-8", body);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws Exception
	{
		StubServers.send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
