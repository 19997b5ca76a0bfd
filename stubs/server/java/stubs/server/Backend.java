// Stands in for the app's backend API (Common.URL_WELVOVO): accounts, search, profiles, bookings, requests and quotes in memory, seeded from seed.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Backend
{
	final String base;
	final JSONArray groups, types;
	/**
	 * Everything is kept in these in-memory maps and lists. The constructor fills them from
	 * seed.json, so nothing outlasts the Backend object.
	 */
	final Map<String, JSONObject> typeById = new HashMap<>(), promos = new HashMap<>(), users = new LinkedHashMap<>(),
			bookings = new LinkedHashMap<>(), requests = new LinkedHashMap<>(), quotes = new LinkedHashMap<>(), privates = new LinkedHashMap<>();
	final Map<String, byte[]> photos = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	final Set<String> follows = new LinkedHashSet<>();
	final List<JSONObject> reviews = new ArrayList<>(), payments = new ArrayList<>(), emails = new ArrayList<>(), reports = new ArrayList<>();
	final Random random = new Random();
	/**
	 * One shared counter gives the ids of new users, photos, requests, quotes, bookings and
	 * payments; the first one handed out is 101.
	 */
	int seq = 100;

	Backend(String base) throws Exception
	{
		this.base = base;
		JSONObject seed = new JSONObject(StubServers.resource("/seed.json"));
		groups = seed.getJSONArray("groups");
		types = seed.getJSONArray("types");
		for (int i = 0; i < types.length(); i++)
			typeById.put(types.getJSONObject(i).getString("serviceType_id"), types.getJSONObject(i));
		JSONArray a = seed.getJSONArray("promos");
		for (int i = 0; i < a.length(); i++)
			promos.put(a.getJSONObject(i).getString("promocode").toUpperCase(), a.getJSONObject(i));
		JSONObject ph = seed.getJSONObject("photos");
		for (Iterator<String> k = ph.keys(); k.hasNext();)
		{
			String id = k.next();
			photos.put(id, Base64.getDecoder().decode(ph.getString(id)));
		}
		a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			addUser(a.getJSONObject(i));
		a = seed.getJSONArray("reviews");
		for (int i = 0; i < a.length(); i++)
			reviews.add(a.getJSONObject(i));
		a = seed.getJSONArray("follows");
		for (int i = 0; i < a.length(); i++)
			follows.add(a.getJSONArray(i).getString(0) + "/" + a.getJSONArray(i).getString(1));
	}

	void serve(HttpExchange ex, StubServers.Req r) throws Exception
	{
		if (r.path.startsWith("/api/photo/"))
		{
			byte[] b;
			synchronized (this)
			{
				// Any size suffix or extension is cut off, so "/api/photo/105-73x73" returns photo
				// 105's stored bytes unscaled.
				b = photos.get(r.path.substring(11).replaceAll("[-.].*", ""));
			}
			// The content type is guessed from the first byte alone: 0x89 is labelled PNG and
			// anything else is labelled JPEG.
			StubServers.send(ex, b == null ? 404 : 200, b != null && b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b == null ? new byte[0] : b);
			return;
		}
		String json;
		synchronized (this)
		{
			// Every API path answers with status 200 while holding the object's lock. A failure
			// shows only as error true in the JSON body.
			json = handle(r, r.path.substring(5).split("/")).toString();
		}
		StubServers.send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	JSONObject handle(StubServers.Req r, String[] s) throws Exception
	{
		String a1 = s.length > 1 ? s[1] : "", a2 = s.length > 2 ? s[2] : "", a3 = s.length > 3 ? s[3] : "";
		JSONObject u = users.get(r.v("user_id")), pro = pro(r.v("professional_id"));
		switch (s[0] + "/" + a1)
		{
			case "auth/register":
				return register(r);
			case "auth/login":
				for (JSONObject x : users.values())
					if (x.getString("email").equalsIgnoreCase(r.v("email")) && x.getString("password").equals(r.v("password")) && !r.v("password").isEmpty())
						return ok("Login successful.", user(x));
				return err("Invalid email or password.");
			case "auth/fb_login":
				for (JSONObject x : users.values())
					if (!r.v("fb_tokan_id").isEmpty() && x.optString("fb").equals(r.v("fb_tokan_id")))
						return ok("Login successful.", user(x));
				return err("No account is linked to this Facebook id.");
			case "auth/fb_register":
				if (r.v("fb_tokan_id").isEmpty() || !r.v("email").contains("@"))
					return err("A Facebook id and an email address are required.");
				u = byEmail(r.v("email"));
				if (u == null)
					u = addUser(new JSONObject().put("id", "" + ++seq).put("type", "0").put("first", r.v("first_name")).put("last", r.v("last_name"))
							.put("email", r.v("email")).put("password", ""));
				u.put("fb", r.v("fb_tokan_id"));
				return ok("Registration successful.", user(u));
			case "auth/forgotpassword":
				u = byEmail(r.v("email"));
				if (u == null)
					return err("Email does not exist in our system.");
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(u.getString("email").toLowerCase(), code);
				// The six-digit code is only written to the log, not mailed, though the reply says
				// it was sent.
				StubServers.log("verification code for " + u.getString("email") + ": " + code);
				return ok("A verification code has been sent to your email.", new JSONObject());
			case "auth/resetforgotpassword":
				u = byEmail(r.v("email"));
				// A code works once, because a successful reset removes it.
				if (u == null || !r.v("verification_code").equals(codes.get(u.getString("email").toLowerCase())))
					return err("The verification code is not valid.");
				if (r.v("password").length() < 6)
					return err("Password must be at least 6 characters.");
				u.put("password", r.v("password"));
				codes.remove(u.getString("email").toLowerCase());
				return ok("Your password has been changed.", new JSONObject());
			case "search/getservicegroups":
				return ok("", groups);
			case "search/getservicetypes":
				JSONArray out = new JSONArray();
				for (int i = 0; i < types.length(); i++)
					if (r.v("groupid").isEmpty() || types.getJSONObject(i).getString("service_groupid").equals(r.v("groupid")))
						out.put(types.getJSONObject(i));
				return ok("", out);
			case "search/professionalsearch":
				return search(r);
			case "search/makerequest":
				return makeRequest(r, u);
			case "search/getpromodetail":
				JSONObject promo = promos.get(r.v("promocode").toUpperCase());
				return promo == null ? err("Promo code is not recognised.") : ok("", promo);
			case "search/submitemail":
				// The message is stored and logged; nothing is mailed.
				emails.add(new JSONObject(r.p).put("time", now()));
				StubServers.log("email kept from " + r.v("name") + " <" + r.v("email") + "> " + r.v("phone") + ": " + r.v("message"));
				return ok("Thank you, your message has been sent.", new JSONObject());
			case "exception/report":
				// Reports are only stored and logged.
				reports.add(new JSONObject(r.p).put("time", now()));
				StubServers.log("exception report: " + r.v("exception") + " | " + r.v("request_method") + " | " + r.v("request_url") + " | " + r.v("request_data") + " | " + r.v("response_data"));
				return ok("Report received.", new JSONObject());
			case "payment/sendtokan":
				return pay(r);
		}
		if (!s[0].equals("members"))
			return err("Unknown path: " + r.path);
		switch (a1)
		{
			case "updateprofessionalservices":
				if ((u = pro(r.v("user_id"))) == null)
					return err("Professional not found.");
				u.put("services", services(r)).put("callout", arr(r.v("distance_callout")));
				return ok("Services updated.", new JSONObject());
			case "updateprofessionalavailibility":
				if ((u = pro(r.v("user_id"))) == null)
					return err("Professional not found.");
				u.put("avail", availability(r.v("availability_start_time"), r.v("availability_end_time")));
				return ok("Availability updated.", new JSONObject());
			case "updateprofessionalprofile":
				if ((u = pro(r.v("user_id"))) == null)
					return err("Professional not found.");
				u.put("title", r.v("title")).put("about", r.v("description"));
				if (r.p.containsKey("service_type_id"))
					u.put("callout", arr(r.v("distance_callout"))).put("services", services(r))
							.put("avail", availability(r.v("availability_start_time"), r.v("availability_end_time")));
				return ok("Your profile has been updated.", new JSONObject());
			case "deleteprofessionalservices":
				if ((u = pro(a2)) == null)
					return err("Professional not found.");
				JSONArray kept = new JSONArray(), sv = u.getJSONArray("services");
				for (int i = 0; i < sv.length(); i++)
					if (!sv.getJSONObject(i).getString("id").equals(a3))
						kept.put(sv.getJSONObject(i));
				if (kept.length() == sv.length())
					return err("This service is not on your profile.");
				u.put("services", kept);
				return ok("Service deleted.", new JSONObject());
			case "addprivateappoinments":
				if ((u = pro(r.v("user_id"))) == null)
					return err("Professional not found.");
				JSONArray ap = arr(r.v("appoinments_data"));
				int added = 0;
				for (int i = 0; i < ap.length(); i++)
				{
					JSONObject o = ap.getJSONObject(i);
					String d = day(o.optString("appoinment_date")), st = hms(o.optString("appoinment_starttime")), en = hms(o.optString("appoinment_endtime"));
					String key = u.getString("id") + "|" + d + "|" + st + "|" + en + "|" + o.optString("detail");
					if (d != null && st != null && en != null && !privates.containsKey(key))
					{
						privates.put(key, new JSONObject().put("user_id", u.getString("id")).put("appoinment_date", d).put("appoinment_starttime", st)
								.put("appoinment_endtime", en).put("detail", o.optString("detail")));
						added++;
					}
				}
				return ok(added + " appointments added.", new JSONObject());
			case "uploadgalaryimage":
				if ((u = pro(a2)) == null || !r.files.containsKey("listbiz_gallery"))
					return err("Please choose an image to upload.");
				String pid = "" + ++seq;
				photos.put(pid, r.files.get("listbiz_gallery"));
				u.getJSONArray("photos").put(pid);
				return ok("Image uploaded.", new JSONObject().put("photo_id", pid).put("profile_image_link", base + "photo/" + pid + "-73x73"));
			case "deletephoto":
				if ((u = pro(a2)) == null)
					return err("Professional not found.");
				JSONArray ph = u.getJSONArray("photos"), left = new JSONArray();
				for (int i = 0; i < ph.length(); i++)
					if (!ph.getString(i).equals(a3))
						left.put(ph.getString(i));
				if (left.length() == ph.length())
					return err("Photo not found.");
				u.put("photos", left);
				photos.remove(a3);
				return ok("Photo deleted.", new JSONObject());
			case "getprofessionalprofiledetail":
				return (u = pro(a2)) == null ? err("Professional not found.") : ok("", profile(u, r.v("customer_user_id")));
			case "submitprofessionalfollow":
			case "submitprofessionalunfollow":
				if (u == null || pro == null)
					return err("User or professional not found.");
				boolean follow = a1.equals("submitprofessionalfollow");
				if (follow)
					follows.add(u.getString("id") + "/" + pro.getString("id"));
				else
					follows.remove(u.getString("id") + "/" + pro.getString("id"));
				return ok((follow ? "You are following " : "You have unfollowed ") + name(pro), new JSONObject());
			case "getprofessionalfollow":
				return u == null || pro == null ? err("User or professional not found.")
						: ok("", new JSONObject()).put("isfollowed", follows.contains(u.getString("id") + "/" + pro.getString("id")));
			case "getfavoriteprofessionals":
				if (u == null)
					return err("User not found.");
				JSONArray fav = new JSONArray();
				for (JSONObject p : users.values())
					if (follows.contains(u.getString("id") + "/" + p.getString("id")))
						fav.put(new JSONObject().put("accountinfo", new JSONObject().put("user_id", p.getString("id")).put("user_name", name(p))
								.put("user_address", p.optString("address"))).put("profile", new JSONObject().put("profile_image_link", image(p)))
								.put("rating", rating(p)).put("reviews_count", "" + reviewsOf(p).length()).put("isfollowed", true));
				return ok("", fav);
			case "getproffessionalavailabletime":
				return slots(pro, day(r.v("date")));
			case "createbooking":
				return book(r, u, pro);
			case "bookings":
				if ((u = users.get(a2)) == null)
					return err("User not found.");
				JSONArray bk = new JSONArray();
				boolean proView = !u.getString("type").equals("0");
				for (JSONObject b : bookings.values())
					if (b.getString(proView ? "f_professional_id" : "f_user_id").equals(a2))
						bk.put(bookingItem(b, proView));
				return ok("", bk);
			case "updatebookingstatus":
				JSONObject b = bookings.get(r.v("booking_id"));
				if (b == null || !b.getString("f_user_id").equals(r.v("user_id")) || r.v("status").isEmpty())
					return err("Booking not found.");
				// Any non-empty status word is accepted and upper-cased, and only the booking's
				// customer may set it.
				b.put("booking_status", r.v("status").toUpperCase()).put("reason", r.v("reason"));
				return ok("Booking status updated.", new JSONObject());
			case "getrequests":
				if ((u = users.get(a2)) == null)
					return err("User not found.");
				return ok("", requestList(u));
			case "viewquotes":
				JSONObject rq = requests.get(r.v("request_id"));
				if (rq == null || !r.v("requestor_user_id").isEmpty() && !r.v("requestor_user_id").equals(rq.getString("user_id")))
					return err("Request not found.");
				JSONArray qs = new JSONArray();
				for (JSONObject q : quotes.values())
					if (q.getString("request_id").equals(rq.getString("id")) && (r.v("submitter_user_id").isEmpty() || r.v("submitter_user_id").equals(q.getString("professional_user_id"))))
						qs.put(quoteItem(q));
				return ok("", qs);
			case "submitquote":
			case "updatequote":
				return quote(r, a1.equals("updatequote"));
			case "calendar":
				return calendar(a2, Integer.parseInt(a3), Integer.parseInt(s.length > 4 ? s[4] : "0"));
			case "getuseraccountinfo":
				return (u = users.get(a2)) == null ? err("User not found.") : ok("", user(u));
			case "updateuseraccountinfo":
				return updateAccount(r, u);
		}
		return err("Unknown path: " + r.path);
	}

	JSONObject register(StubServers.Req r) throws Exception
	{
		if (!r.v("email").contains("@") || r.v("first_name").isEmpty())
			return err("Please enter your name and a valid email address.");
		if (r.v("password").length() < 6)
			return err("Password must be at least 6 characters.");
		if (byEmail(r.v("email")) != null)
			return err("This email address is already registered.");
		JSONObject u = addUser(new JSONObject().put("id", "" + ++seq).put("type", r.v("user_type").equals("1") ? "1" : "0").put("first", r.v("first_name"))
				.put("last", r.v("last_name")).put("email", r.v("email")).put("password", r.v("password")).put("phone", r.v("phone"))
				.put("address", r.v("address")).put("city", r.v("city")).put("postcode", r.v("postcode")).put("business", r.v("business_name"))
				.put("lat", r.v("latitude")).put("lng", r.v("longitude")));
		return ok("Registration successful.", new JSONObject().put("user_id", u.getString("id")));
	}

	JSONObject search(StubServers.Req r) throws Exception
	{
		String name = r.v("name").toLowerCase(), group = r.v("service_group_id"), type = r.v("service_type_id");
		String[] loc = r.v("location").split(",");
		JSONArray out = new JSONArray();
		for (JSONObject p : users.values())
		{
			if (p.getString("type").equals("0") || !(name(p) + " " + p.optString("business")).toLowerCase().contains(name))
				continue;
			double max = -1;
			JSONArray sv = p.getJSONArray("services");
			for (int i = 0; i < sv.length(); i++)
			{
				JSONObject t = typeById.get(sv.getJSONObject(i).getString("id"));
				if ((group.isEmpty() || t.getString("service_groupid").equals(group)) && (type.isEmpty() || t.getString("serviceType_id").equals(type)))
					max = Math.max(max, num(sv.getJSONObject(i).getString("price")));
			}
			if ((!group.isEmpty() || !type.isEmpty()) && max < 0 || !availableWhen(p, r.v("date"), r.v("time")))
				continue;
			JSONObject o = new JSONObject().put("user_id", p.getString("id")).put("user_name", name(p)).put("business_name", p.optString("business"))
					.put("user_address", p.optString("address")).put("user_city", p.optString("city")).put("user_lat", "" + p.optDouble("lat", 0))
					.put("user_lng", "" + p.optDouble("lng", 0)).put("service_max_price", max < 0 ? "" : String.format(Locale.UK, "%.2f", max))
					.put("rating", rating(p)).put("profile_image_link", image(p)).put("distance_callout", p.getJSONArray("callout"))
					.put("isfollowed", follows.contains(r.v("user_id") + "/" + p.getString("id")));
			// Distance is added only when location is "lat,lng" with both parts numeric.
			if (loc.length == 2 && !Double.isNaN(num(loc[0])) && !Double.isNaN(num(loc[1])))
				o.put("distance", String.format(Locale.UK, "%.1f", miles(num(loc[0]), num(loc[1]), p.optDouble("lat", 0), p.optDouble("lng", 0))));
			out.put(o);
		}
		return ok(out.length() + " professionals found.", out);
	}

	/** date: 0 any, 1 within 7 days, 2 today, 3 tomorrow; time: 0 any, 1 morning, 2 afternoon, 3 evening. */
	boolean availableWhen(JSONObject p, String date, String time) throws Exception
	{
		JSONObject av = p.getJSONObject("avail");
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		for (int d = 1; d <= 7; d++)
		{
			JSONObject a = av.optJSONObject("" + d);
			boolean dayOk = date.equals("2") ? d == today : date.equals("3") ? d == today % 7 + 1 : true;
			if (a == null || !dayOk)
				continue;
			int from = min(a.getString("from")), to = min(a.getString("to"));
			if (time.equals("1") ? from < 720 : time.equals("2") ? from < 1020 && to > 720 : !time.equals("3") || to > 1020)
				return true;
		}
		// If no day matches, the professional still passes when the date is empty, or when the
		// date is 0 and the time is empty or 0. So a professional with no hours set is listed in
		// those searches.
		return date.isEmpty() || date.equals("0") && (time.isEmpty() || time.equals("0"));
	}

	JSONObject makeRequest(StubServers.Req r, JSONObject u) throws Exception
	{
		JSONObject t = typeById.get(r.v("service_type_id"));
		String d = day(arr(r.v("service_dates")).optString(0)), from = hms(arr(r.v("service_from_times")).optString(0)), to = hms(arr(r.v("service_to_times")).optString(0));
		if (u == null || t == null || d == null || from == null || to == null)
			return err("Please choose a service, a date and a time.");
		String id = "" + ++seq;
		requests.put(id, new JSONObject().put("id", id).put("user_id", u.getString("id")).put("service_id", t.getString("serviceType_id"))
				.put("service_name", t.getString("serviceType_title")).put("date", d).put("from", from).put("to", to).put("no_people", r.v("no_people"))
				.put("name", (r.v("first_name") + " " + (r.v("surname").equals(r.v("first_name")) ? "" : r.v("surname"))).trim()).put("email", r.v("email"))
				.put("address", join(r.v("addressline1"), r.v("addressline2"))).put("city", r.v("city")).put("postcode", r.v("postcode"))
				.put("phone", r.v("phone")).put("created", now()));
		return ok("Your request has been submitted.", new JSONObject().put("request_id", id));
	}

	JSONArray requestList(JSONObject u) throws Exception
	{
		JSONArray out = new JSONArray();
		boolean proView = !u.getString("type").equals("0");
		String uid = u.getString("id");
		for (JSONObject rq : requests.values())
		{
			int total = 0, mine = 0;
			for (JSONObject q : quotes.values())
				if (q.getString("request_id").equals(rq.getString("id")))
				{
					total++;
					mine += q.getString("professional_user_id").equals(uid) ? 1 : 0;
				}
			if (proView ? mine == 0 && service(u, rq.getString("service_id")) == null : !rq.getString("user_id").equals(uid))
				continue;
			out.put(new JSONObject().put("id", rq.getString("id")).put("datetime", rq.getString("created")).put("user_phone", rq.getString("phone"))
					.put("user_name", rq.getString("name")).put("service_name", rq.getString("service_name")).put("no_people", rq.getString("no_people"))
					.put("user_address", rq.getString("address")).put("user_city", rq.getString("city")).put("user_postCode", rq.getString("postcode"))
					.put("service_date_time", shown(rq.getString("date"), rq.getString("from"))).put("service_date_time1", shown(rq.getString("date"), rq.getString("to")))
					.put("service_id", rq.getString("service_id")).put("totalquote", total).put("quote_status", mine));
		}
		return out;
	}

	JSONObject quote(StubServers.Req r, boolean update) throws Exception
	{
		JSONObject p = pro(r.v("professional_user_id")), rq = requests.get(r.v("request_id")), q = quotes.get(r.v("quote_id"));
		if (p == null || rq == null)
			return err("Request not found.");
		if (Double.isNaN(num(r.v("cost"))) || Double.isNaN(num(r.v("treatmenttime"))) || num(r.v("treatmenttime")) <= 0)
			return err("Please enter a valid cost and treatment time.");
		for (JSONObject x : quotes.values())
			if (q == null && x.getString("request_id").equals(rq.getString("id")) && x.getString("professional_user_id").equals(p.getString("id")))
				q = x;
		if (update ? q == null || !q.getString("professional_user_id").equals(p.getString("id")) : q != null)
			return err(update ? "Quote not found." : "You have already sent a quote for this request.");
		if (q == null)
		{
			q = new JSONObject().put("id", "" + ++seq).put("request_id", rq.getString("id")).put("professional_user_id", p.getString("id"));
			quotes.put(q.getString("id"), q);
		}
		q.put("cost", r.v("cost")).put("treatmenttime", "" + (int) num(r.v("treatmenttime"))).put("message", r.v("message"));
		return ok(update ? "Your quote has been updated." : "Your quote has been sent.", new JSONObject().put("id", q.getString("id")));
	}

	JSONObject quoteItem(JSONObject q) throws Exception
	{
		JSONObject p = users.get(q.getString("professional_user_id"));
		return new JSONObject(q.toString()).put("professional", new JSONObject().put("rating", rating(p)).put("accountinfo", new JSONObject()
				.put("user_name", name(p)).put("user_phone", p.optString("phone")).put("user_lat", "" + p.optDouble("lat", 0)).put("user_lng", "" + p.optDouble("lng", 0))));
	}

	JSONObject slots(JSONObject p, String date) throws Exception
	{
		if (p == null || date == null)
			return err("Professional or date not recognised.");
		LocalDate ld = LocalDate.parse(date);
		JSONObject a = p.getJSONObject("avail").optJSONObject("" + (ld.getDayOfWeek().getValue() % 7 + 1));
		if (a == null || ld.isBefore(LocalDate.now()))
			return err("No times available on this day.");
		Calendar c = Calendar.getInstance();
		int now = ld.equals(LocalDate.now()) ? c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) : -1;
		JSONObject out = new JSONObject();
		for (int m = min(a.getString("from")), to = min(a.getString("to")); m <= to; m += 30)
			out.put(String.format("%02d:%02d:00", m / 60, m % 60), m + 30 <= to && m > now && !busy(p.getString("id"), date, m, m + 30) ? "true" : "false");
		return ok("", out);
	}

	boolean busy(String pid, String date, int from, int to) throws Exception
	{
		for (JSONObject b : bookings.values())
			if (b.getString("f_professional_id").equals(pid) && b.getString("date").equals(date) && !b.getString("booking_status").equals("CANCELED")
					&& min(b.getString("from")) < to && min(b.getString("to")) > from)
				return true;
		for (JSONObject a : privates.values())
			if (a.getString("user_id").equals(pid) && a.getString("appoinment_date").equals(date) && min(a.getString("appoinment_starttime")) < to
					&& min(a.getString("appoinment_endtime")) > from)
				return true;
		return false;
	}

	JSONObject book(StubServers.Req r, JSONObject c, JSONObject p) throws Exception
	{
		if (c == null || p == null)
			return err("Customer or professional not found.");
		String d = day(arr(r.v("service_dates")).optString(0)), from = hms(arr(r.v("service_from_times")).optString(0)), to = hms(arr(r.v("service_to_times")).optString(0));
		if (d == null || from == null || to == null || from.compareTo(to) >= 0)
			return err("Please choose a valid date and time.");
		if (busy(p.getString("id"), d, min(from), min(to)))
			return err("Sorry, this time is no longer available.");
		JSONArray ids = arr(r.v("service_type_id")), chosen = new JSONArray();
		double price = 0;
		for (int i = 0; i < ids.length(); i++)
		{
			String sid = ids.optString(i);
			JSONObject sv = service(p, sid), t = typeById.get(sid), q = null, rq = null;
			for (JSONObject x : quotes.values())
			{
				JSONObject y = requests.get(x.getString("request_id"));
				if (x.getString("professional_user_id").equals(p.getString("id")) && y.getString("user_id").equals(c.getString("id"))
						&& y.getString("service_id").equals(sid) && y.getString("date").equals(d))
				{
					q = x;
					rq = y;
				}
			}
			if (t == null || sv == null && q == null)
				continue;
			// The price comes from a matching quote's cost, or else from the professional's listed
			// price. No price sent by the app is read.
			price += num(q != null ? q.getString("cost") : sv.getString("price"));
			chosen.put(new JSONObject().put("serviceType_title", t.getString("serviceType_title"))
					.put("profileServiceType_time", q != null ? q.getString("treatmenttime") : sv.getString("time")).put("no_people", rq != null ? rq.getString("no_people") : "1"));
		}
		if (chosen.length() == 0)
			return err("Please choose at least one service.");
		String id = "" + ++seq;
		JSONObject b = new JSONObject().put("booking_id", id).put("booking_number", "WV" + id).put("f_user_id", c.getString("id"))
				.put("f_professional_id", p.getString("id")).put("services", chosen).put("date", d).put("from", from).put("to", to)
				.put("booking_price", String.format(Locale.UK, "%.2f", price)).put("name", (r.v("first_name") + " " + r.v("surname").trim()).trim())
				.put("email", r.v("email")).put("phone", r.v("phone")).put("address", r.v("address")).put("notes", r.v("notes"))
				.put("booking_status", "PENDING").put("booking_create", now());
		bookings.put(id, b);
		return ok("Booking created.", new JSONObject().put("booking_id", id).put("booking_number", "WV" + id).put("booking_price", b.getString("booking_price")));
	}

	JSONObject pay(StubServers.Req r) throws Exception
	{
		JSONObject b = bookings.get(r.v("bookingid"));
		if (b == null || !b.getString("f_user_id").equals(r.v("user_id")))
			return err("Booking not found.");
		if (!b.getString("booking_status").equals("PENDING"))
			return err("This booking is not awaiting payment.");
		// No card is charged. The token, amount and discount are only recorded as sent, and the
		// amount is not compared with booking_price before the booking turns CONFIRMED.
		JSONObject pay = new JSONObject().put("payment_id", "" + ++seq).put("booking_id", b.getString("booking_id")).put("amount", r.v("amount"))
				.put("currency", r.v("currency")).put("token", r.v("token")).put("promocode", r.v("promocode")).put("discount", r.v("discount")).put("time", now());
		payments.add(pay);
		b.put("booking_status", "CONFIRMED").put("payment", pay);
		return ok("Payment successful.", pay);
	}

	JSONObject bookingItem(JSONObject b, boolean proView) throws Exception
	{
		JSONObject p = users.get(b.getString("f_professional_id"));
		return new JSONObject().put("booking_id", b.getString("booking_id")).put("f_professional_id", p.getString("id")).put("f_user_id", b.getString("f_user_id"))
				.put("booking_create", b.getString("booking_create")).put("booking_price", b.getString("booking_price"))
				.put("user_phone", proView ? b.getString("phone") : p.optString("phone")).put("professional_name", name(p)).put("user_name", b.getString("name"))
				.put("booking_number", b.getString("booking_number")).put("booking_billingAddress", b.getString("address"))
				.put("service_date_time", shown(b.getString("date"), b.getString("from"))).put("service_date_time1", shown(b.getString("date"), b.getString("to")))
				.put("services", b.getJSONArray("services")).put("booking_status", b.getString("booking_status")).put("notes", b.getString("notes"));
	}

	JSONObject calendar(String uid, int year, int month) throws Exception
	{
		if (!users.containsKey(uid) || month < 1 || month > 12)
			return err("Calendar not found.");
		JSONObject bk = new JSONObject(), pa = new JSONObject();
		int days = LocalDate.of(year, month, 1).lengthOfMonth();
		for (int i = 1; i <= days; i++)
		{
			bk.put("" + i, new JSONArray());
			pa.put("" + i, new JSONArray());
		}
		for (JSONObject b : bookings.values())
		{
			LocalDate d = LocalDate.parse(b.getString("date"));
			if (d.getYear() != year || d.getMonthValue() != month || b.getString("booking_status").equals("CANCELED")
					|| !b.getString("f_professional_id").equals(uid) && !b.getString("f_user_id").equals(uid))
				continue;
			JSONObject p = users.get(b.getString("f_professional_id"));
			StringBuilder titles = new StringBuilder();
			JSONArray sv = b.getJSONArray("services");
			for (int i = 0; i < sv.length(); i++)
				titles.append(i > 0 ? ", " : "").append(sv.getJSONObject(i).getString("serviceType_title"));
			bk.getJSONArray("" + d.getDayOfMonth()).put(new JSONObject().put("booking_servicesInStr", titles.toString()).put("booking_time", b.getString("from"))
					.put("booking_to_time", b.getString("to")).put("booking_name", b.getString("name")).put("booking_phone", b.getString("phone"))
					.put("booking_billingAddress", b.getString("address")).put("booking_number", b.getString("booking_number"))
					.put("booking_date", b.getString("date")).put("profile_title", p.optString("title").isEmpty() ? name(p) : p.getString("title")));
		}
		for (JSONObject a : privates.values())
		{
			LocalDate d = LocalDate.parse(a.getString("appoinment_date"));
			if (a.getString("user_id").equals(uid) && d.getYear() == year && d.getMonthValue() == month)
				pa.getJSONArray("" + d.getDayOfMonth()).put(a);
		}
		return ok("", new JSONObject().put("booking", bk).put("private_appointment", pa));
	}

	JSONObject profile(JSONObject p, String customer) throws Exception
	{
		JSONArray sv = new JSONArray(), photoList = new JSONArray(), av = new JSONArray(), ps = p.getJSONArray("services"), ph = p.getJSONArray("photos");
		for (int i = 0; i < ps.length(); i++)
		{
			JSONObject t = typeById.get(ps.getJSONObject(i).getString("id"));
			sv.put(new JSONObject(t.toString()).put("profileServiceType_price", ps.getJSONObject(i).getString("price"))
					.put("profileServiceType_time", ps.getJSONObject(i).getString("time")));
		}
		for (int i = 0; i < ph.length(); i++)
			photoList.put(new JSONObject().put("photo_id", ph.getString(i)).put("profile_image_link", base + "photo/" + ph.getString(i) + "-73x73"));
		for (int d = 1; d <= 7; d++)
		{
			JSONObject a = p.getJSONObject("avail").optJSONObject("" + d);
			if (a != null)
				av.put(new JSONObject().put("availability_dayInWeek", d).put("availability_from", a.getString("from")).put("availability_to", a.getString("to")));
		}
		int followers = 0;
		for (String f : follows)
			followers += f.endsWith("/" + p.getString("id")) ? 1 : 0;
		return new JSONObject().put("accountinfo", user(p).put("user_lat", "" + p.optDouble("lat", 0)).put("user_lng", "" + p.optDouble("lng", 0)))
				.put("profile", new JSONObject().put("profile_title", p.optString("title")).put("profile_about", p.optString("about")).put("profile_image_link", image(p)))
				.put("service_types", sv).put("profile_photos", photoList).put("availabilities", av).put("distance_callout", p.getJSONArray("callout"))
				.put("reviews", reviewsOf(p)).put("isfollowed", follows.contains(customer + "/" + p.getString("id")))
				.put("totalimages", ph.length()).put("totalfollowers", followers).put("rating", rating(p));
	}

	JSONObject updateAccount(StubServers.Req r, JSONObject u) throws Exception
	{
		if (u == null)
			return err("User not found.");
		JSONObject other = byEmail(r.v("email"));
		if (!r.v("email").contains("@") || other != null && other != u)
			return err("This email address is not valid or already registered.");
		u.put("first", r.v("first_name")).put("last", r.v("last_name")).put("email", r.v("email")).put("address", r.v("address")).put("city", r.v("city"))
				.put("phone", r.v("phone")).put("postcode", r.v("postcode"));
		if (!u.getString("type").equals("0"))
			u.put("business", r.v("business_name"));
		// Coordinates change only when both parse as numbers; otherwise the old ones stay.
		if (!Double.isNaN(num(r.v("latitude"))) && !Double.isNaN(num(r.v("longitude"))))
			u.put("lat", num(r.v("latitude"))).put("lng", num(r.v("longitude")));
		if (r.files.containsKey("profile_image"))
		{
			String pid = "" + ++seq;
			photos.put(pid, r.files.get("profile_image"));
			u.put("image", pid);
		}
		return ok("Your account info is updated.", user(u));
	}

	JSONObject addUser(JSONObject u) throws Exception
	{
		for (String k : new String[] {"phone", "address", "city", "postcode", "business", "image", "title", "about", "fb"})
			u.put(k, u.optString(k));
		for (String k : new String[] {"services", "callout", "photos"})
			u.put(k, u.optJSONArray(k) == null ? new JSONArray() : u.getJSONArray(k));
		u.put("avail", u.optJSONObject("avail") == null ? new JSONObject() : u.getJSONObject("avail"));
		u.put("lat", Double.isNaN(u.optDouble("lat")) ? 0 : u.optDouble("lat")).put("lng", Double.isNaN(u.optDouble("lng")) ? 0 : u.optDouble("lng"));
		users.put(u.getString("id"), u);
		return u;
	}

	/** Coordinates 0, 0 stand for none: the user's are then sent as null. */
	JSONObject user(JSONObject u) throws Exception
	{
		boolean placed = u.getDouble("lat") != 0 || u.getDouble("lng") != 0;
		return new JSONObject().put("user_id", u.getString("id")).put("user_type", u.getString("type")).put("user_name", name(u))
				.put("user_email", u.getString("email")).put("user_phone", u.getString("phone")).put("user_address", u.getString("address"))
				.put("user_city", u.getString("city")).put("user_postCode", u.getString("postcode")).put("user_lat", placed ? u.getDouble("lat") : JSONObject.NULL)
				.put("user_lng", placed ? u.getDouble("lng") : JSONObject.NULL).put("full_address", join(u.getString("address"), u.getString("city"), u.getString("postcode")))
				.put("profile_image_link", image(u)).put("business_name", u.getString("business"));
	}

	JSONArray reviewsOf(JSONObject p) throws Exception
	{
		JSONArray out = new JSONArray();
		for (JSONObject v : reviews)
			if (v.getString("professional_id").equals(p.getString("id")))
			{
				JSONObject by = users.get(v.getString("user_id"));
				out.put(new JSONObject(v.toString()).put("user_name", name(by)).put("profile_image", image(by)));
			}
		return out;
	}

	int rating(JSONObject p) throws Exception
	{
		JSONArray rv = reviewsOf(p);
		double sum = 0;
		for (int i = 0; i < rv.length(); i++)
			sum += rv.getJSONObject(i).getInt("review_rating");
		return rv.length() == 0 ? 0 : (int) Math.round(sum / rv.length());
	}

	JSONArray services(StubServers.Req r) throws Exception
	{
		JSONArray ids = arr(r.v("service_type_id")), price = arr(r.v("service_price")), time = arr(r.v("service_time")), out = new JSONArray();
		for (int i = 0; i < ids.length(); i++)
			if (typeById.containsKey(ids.optString(i)))
				out.put(new JSONObject().put("id", ids.optString(i)).put("price", price.optString(i, "0")).put("time", time.optString(i, "30")));
		return out;
	}

	/** Objects keyed by day number (Sunday 1 .. Saturday 7), as registration and the profile editor send them. */
	JSONObject availability(String start, String end) throws Exception
	{
		JSONObject out = new JSONObject();
		if (start.startsWith("{"))
		{
			JSONObject s = new JSONObject(start), e = new JSONObject(end.isEmpty() ? "{}" : end);
			for (Iterator<String> k = s.keys(); k.hasNext();)
			{
				String d = k.next();
				putDay(out, Integer.parseInt(d), s.optString(d), e.optString(d));
			}
		}
		return out;
	}

	void putDay(JSONObject out, int day, String from, String to) throws Exception
	{
		from = hms(from);
		to = hms(to);
		if (from != null && to != null && from.compareTo(to) < 0 && day >= 1 && day <= 7)
			out.put("" + day, new JSONObject().put("from", from).put("to", to));
	}

	JSONObject pro(String id)
	{
		JSONObject u = users.get(id);
		// Any type other than "0" counts as a professional.
		return u == null || u.optString("type").equals("0") ? null : u;
	}

	JSONObject service(JSONObject p, String id) throws Exception
	{
		JSONArray sv = p.getJSONArray("services");
		for (int i = 0; i < sv.length(); i++)
			if (sv.getJSONObject(i).getString("id").equals(id))
				return sv.getJSONObject(i);
		return null;
	}

	JSONObject byEmail(String email) throws Exception
	{
		for (JSONObject u : users.values())
			if (u.getString("email").equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	String name(JSONObject u) throws Exception
	{
		return (u.getString("first") + " " + u.getString("last")).trim();
	}

	String image(JSONObject u) throws Exception
	{
		return u.getString("image").isEmpty() ? "" : base + "photo/" + u.getString("image");
	}

	static JSONObject ok(String message, Object data) throws Exception
	{
		return new JSONObject().put("error", false).put("message", message).put("data", data);
	}

	static JSONObject err(String message) throws Exception
	{
		return new JSONObject().put("error", true).put("message", message).put("data", new JSONObject());
	}

	static JSONArray arr(String s) throws Exception
	{
		s = s.trim();
		if (s.startsWith("["))
			return new JSONArray(s);
		JSONArray a = new JSONArray();
		for (String x : s.split(","))
			if (!x.trim().isEmpty())
				a.put(x.trim());
		return a;
	}

	static double num(String s)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch(Exception e)
		{
			return Double.NaN;
		}
	}

	/** "yyyy/MM/dd" or "yyyy-MM-dd" to "yyyy-MM-dd", else null. */
	static String day(String s)
	{
		return s != null && s.trim().matches("\\d{4}[/-]\\d{2}[/-]\\d{2}") ? s.trim().replace('/', '-') : null;
	}

	/** "H:mm", "HH:mm:ss" or "hh:mm AM" to "HH:mm:ss", else null. */
	static String hms(String s)
	{
		Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AaPp][Mm])?").matcher(s == null ? "" : s.trim());
		if (!m.matches())
			return null;
		int h = Integer.parseInt(m.group(1)) % (m.group(4) == null ? 24 : 12) + (m.group(4) != null && m.group(4).equalsIgnoreCase("pm") ? 12 : 0);
		return String.format("%02d:%s:%s", h, m.group(2), m.group(3) == null ? "00" : m.group(3));
	}

	static int min(String hms)
	{
		return Integer.parseInt(hms.substring(0, 2)) * 60 + Integer.parseInt(hms.substring(3, 5));
	}

	static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The form the request and booking lists show and RequestsAdapter parses back: "dd MMM yyyy hh:mm aa". */
	static String shown(String day, String hms) throws Exception
	{
		return new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(day + " " + hms));
	}

	static String join(String... parts)
	{
		StringBuilder b = new StringBuilder();
		for (String p : parts)
			if (p != null && !p.trim().isEmpty())
				b.append(b.length() > 0 ? ", " : "").append(p.trim());
		return b.toString();
	}

	static double miles(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		// This is a straight great-circle distance by the haversine formula; routes are not
		// considered.
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
