// Stands in for the getAddress.io postcode look-up: GET /address/<POSTCODE>?api-key=... answers from postcodes.json, 400 when unknown.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

class AddressLookup
{
	final JSONObject codes = new JSONObject();

	AddressLookup() throws Exception
	{
		JSONObject all = new JSONObject(StubServers.resource("/postcodes.json"));
		for (Iterator<String> k = all.keys(); k.hasNext();)
		{
			String code = k.next();
			codes.put(key(code), all.getJSONObject(code));
		}
	}

	static String key(String postcode)
	{
		return postcode.replaceAll("\\s+", "").toUpperCase();
	}

	/**
	 * The api-key is never read here, while getAddress.io rejects requests without a valid key.
	 */
	void serve(HttpExchange ex, StubServers.Req r) throws Exception
	{
		JSONObject found = codes.optJSONObject(key(r.path.substring("/address/".length())));
		String body = found != null ? found.toString() : new JSONObject().put("Message", "Bad Request: Invalid postcode.").toString();
		StubServers.send(ex, found != null ? 200 : 400, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
