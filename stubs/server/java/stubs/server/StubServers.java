// Stands in for the app's remote services: starts the backend, address look-up and Twitter stand-ins on one local port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runs one loopback HTTP server in place of the app's remote services, with port 0 letting the
 * system pick a free port that getPort then reports. Each request under /api/, /address/ or
 * /twitter/ goes through route: parse merges query, form or multipart fields into a Req, the
 * request is logged with password fields masked, and the handler answers; any exception becomes a
 * 500 plain-text reply. applySettings points the app's system properties at this server, and
 * reports and mailedCode read backend state while holding the backend's lock.
 */
public class StubServers
{
	final HttpServer server;
	Backend backend;
	final ExecutorService pool = Executors.newCachedThreadPool(r ->
	{
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});

	/** One parsed request: form, query and multipart text fields in p, file parts in files. */
	static class Req
	{
		String method, path;
		Map<String, String> p = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		String v(String k)
		{
			String s = p.get(k);
			return s == null ? "" : s.trim();
		}
	}

	interface Route
	{
		void serve(HttpExchange ex, Req r) throws Exception;
	}

	StubServers(HttpServer server)
	{
		this.server = server;
	}

	public static StubServers start(int port) throws IOException
	{
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServers st = new StubServers(s);
		String base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		try
		{
			st.route("/api/", (st.backend = new Backend(base + "api/"))::serve);
			st.route("/address/", new AddressLookup()::serve);
		}
		catch(Exception e)
		{
			s.stop(0);
			throw new IOException("cannot load stub data", e);
		}
		st.route("/twitter/", new TwitterService(base + "twitter/")::serve);
		s.setExecutor(st.pool);
		s.start();
		return st;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The exception reports the backend has received. */
	public List<JSONObject> reports()
	{
		synchronized (backend)
		{
			return new ArrayList<>(backend.reports);
		}
	}

	/** The verification code the backend last mailed to this address for a forgotten password. */
	public String mailedCode(String email)
	{
		synchronized (backend)
		{
			return backend.codes.get(email.toLowerCase());
		}
	}

	public void stop()
	{
		server.stop(0);
		pool.shutdownNow();
	}

	public void applySettings()
	{
		String base = "http://127.0.0.1:" + getPort() + "/";
		System.setProperty("welvovo.url", base + "api/");
		System.setProperty("welvovo.address.url", base + "address/");
		System.setProperty("twitter4j.restBaseURL", base + "twitter/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "twitter/oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "twitter/oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "twitter/oauth/access_token");
	}

	public static void main(String[] args) throws Exception
	{
		StubServers s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.applySettings();
		for (String k : new String[] {"welvovo.url", "welvovo.address.url", "twitter4j.restBaseURL", "twitter4j.oauth.requestTokenURL"})
			System.out.println(k + " = " + System.getProperty(k));
		Thread.currentThread().join();
	}

	void route(String prefix, Route route)
	{
		server.createContext(prefix, ex ->
		{
			try
			{
				Req r = parse(ex);
				Map<String, String> shown = new LinkedHashMap<>(r.p);
				shown.replaceAll((k, v) -> k.contains("password") ? "***" : v);
				StringBuilder files = new StringBuilder();
				r.files.forEach((k, v) -> files.append(" file ").append(k).append(" (").append(v.length).append(" bytes)"));
				log(r.method + " " + ex.getRequestURI() + " " + shown + files);
				route.serve(ex, r);
			}
			catch(Exception e)
			{
				log("error in " + ex.getRequestURI() + ": " + e);
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	static String header(HttpExchange ex, String name)
	{
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	static synchronized void log(String line)
	{
		System.out.println("[stubs] " + line.replaceAll("[\r\n]+", " "));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static String resource(String name) throws IOException
	{
		try (InputStream in = StubServers.class.getResourceAsStream(name))
		{
			if (in == null)
				throw new IOException("missing class-path resource " + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Req parse(HttpExchange ex) throws IOException
	{
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		form(ex.getRequestURI().getRawQuery(), "UTF-8", r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = header(ex, "Content-Type");
		Matcher cs = Pattern.compile("charset=\"?([\\w-]+)").matcher(type);
		String charset = cs.find() ? cs.group(1) : r.path.startsWith("/twitter/") || type.toLowerCase().startsWith("multipart/") ? "UTF-8" : "ISO-8859-1";
		if (type.toLowerCase().startsWith("multipart/"))
			multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), charset, r);
		else
			form(new String(body, StandardCharsets.ISO_8859_1), charset, r.p);
		return r;
	}

	static void form(String s, String charset, Map<String, String> out) throws IOException
	{
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&"))
		{
			int i = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), charset), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), charset));
		}
	}

	static void multipart(byte[] b, String boundary, String charset, Req r) throws IOException
	{
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(b, delim, 0);
		while (i >= 0 && i + delim.length + 1 < b.length && b[i + delim.length] != '-')
		{
			int start = i + delim.length + 2, next = indexOf(b, delim, start);
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(head, "name"), file = attr(head, "filename");
			if (file != null)
				r.files.put(name, content);
			else if (name != null)
				r.p.put(name, new String(content, charset));
			i = next;
		}
	}

	static String attr(String head, String name)
	{
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] b, byte[] what, int from)
	{
		outer:
		for (int i = from; i <= b.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
