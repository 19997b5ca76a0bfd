/*
 * Robolectric tests drive the customer's booking screens against the backend that App starts,
 * creating fresh customers and professionals through App.api so each test works on its own data.
 * The helpers below wrap App's clicks, waits and alerts: search fires the search action, results,
 * services and times wait until their lists have laid-out rows, and names binds every adapter
 * position so rows off screen count too. A static block copies payment log lines printed to
 * System.out into payments, which tests clear before paying and then match with a regular
 * expression. Card approval is switched on with approve(true) and switched off again in a finally
 * block. The class's tall screen qualifier lets most lists lay out all their rows, so getChildAt
 * can reach them.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;
import com.welvovo.common.Common;
import com.welvovo.customer.CustomerHome;
import com.welvovo.customer.SearchProfessionals;
import com.welvovo.payment.AddCardDetail;
import com.welvovo.payment.BillDetail;
import com.welvovo.payment.PaymentSuccessful;
import com.welvovo.professional.ProfessionalDetail;
import com.welvovo.professional.ReviewDetail;
import com.welvovo.professional.Reviews;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The customer's booking jobs: find, sort, profile, reviews, follow, book, promo code, card, phone calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BookingTest
{
	/**
	 * BANDS holds two travel bands: up to 1 mile with amount 0, and up to 5 miles with amount 30.
	 * The promo-code test shows the 30 acting as the minimum booking amount inside 5 miles, so a
	 * £4 service booked at Alice's saved address is refused.
	 */
	static final String ALICE = "alice@example.com", PW = "secret1",
			BANDS = "[{\"distance\":\"1\",\"amount\":\"0\",\"isgreatervalue\":0},{\"distance\":\"5\",\"amount\":\"30\",\"isgreatervalue\":0}]";
	/** The payment/sendtokan forms the backend logged. */
	static final List<String> payments = new CopyOnWriteArrayList<>();
	/** The id of the professional pro() made last. */
	static String proId;

	/**
	 * Replaces System.out once, when the class loads, with an autoflushing stream that wraps the
	 * old one, so output still reaches the console. Only println(String) is overridden, so lines
	 * printed through other print methods are not captured.
	 */
	static
	{
		System.setOut(new PrintStream(System.out, true)
		{
			@Override
			public void println(String s)
			{
				// A line counts when it starts with the prefix for a POST to payment/sendtokan.
				// The list is a CopyOnWriteArrayList because println may be called from threads
				// other than the test's.
				if (s != null && s.startsWith("[stubs] POST /api/payment/sendtokan"))
					payments.add(s);
				// Every line is passed on, captured or not, so console output is unchanged.
				super.println(s);
			}
		});
	}

	@Test
	public void categoryAndNameFindProfessionalsNearTheDevice() throws Exception
	{
		Activity a = App.logIn(ALICE, PW);
		// The fix is set on the shadow LocationManager before any search. Sophie's row below
		// reports 1.0 miles from it.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(51.52056);
		l.setLongitude(-0.07497);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		// Each row of found pairs with the tile at the same index: the title the results screen
		// must show, a name that must be listed, and a name that must not be.
		int[] tiles = { R.id.rlHair, R.id.rlMakeup, R.id.rlFacial, R.id.rlTans, R.id.rlWaxing, R.id.rlMassage };
		String[][] found = { { "Hair", "Sophie Hale", "Priya Shah" }, { "Makeup", "Sophie Hale", "James Cole" }, { "Facial", "James Cole", "Sophie Hale" },
				{ "Tans", "James Cole", "Priya Shah" }, { "Waxing", "Priya Shah", "James Cole" }, { "Massage", "James Cole", "Priya Shah" } };
		for (int i = 0; i < tiles.length; i++)
		{
			App.click(a, tiles[i]);
			List<String> names = names(results(a));
			assertEquals(found[i][0], text(a, R.id.tvTitle));
			assertTrue(found[i][0], names.contains(found[i][1]) && !names.contains(found[i][2]));
			// Back returns to the home tiles, so the next tile click starts a fresh search.
			a.onBackPressed();
		}
		App.click(a, R.id.rlNails);
		ListView lv = results(a);
		assertEquals("Nail", text(a, R.id.tvTitle));
		List<String> names = names(lv);
		// If Priya were missing, her indexOf would be -1 and the check would fail, so both must be
		// listed, with Sophie first.
		assertTrue(names.indexOf("Sophie Hale") >= 0 && names.indexOf("Sophie Hale") < names.indexOf("Priya Shah"));
		// Binding with a null convertView builds a fresh row from the adapter, whatever rows are
		// on screen.
		View sophie = lv.getAdapter().getView(names.indexOf("Sophie Hale"), null, lv);
		assertEquals("4 Bell Yard, London", text(sophie, R.id.tvAddress));
		assertEquals("£20.00", text(sophie, R.id.tvMaxPrice));
		assertEquals("1.0 Miles away.Travels up to 10 miles.", text(sophie, R.id.tvDistance));
		assertEquals(5, ((RatingBar) sophie.findViewById(R.id.ratingBar)).getRating(), 0);
		// The follow icon's tag holds the drawable id it shows: filled for a professional Alice
		// follows, outline for one she does not.
		assertEquals(R.drawable.pink_filled, sophie.findViewById(R.id.ivFollowUnfollow).getTag());
		assertEquals(R.drawable.pink_outline, lv.getAdapter().getView(names.indexOf("Priya Shah"), null, lv).findViewById(R.id.ivFollowUnfollow).getTag());

		((Spinner) a.findViewById(R.id.spEstimateTime)).setSelection(3);
		// The time-filtered search answers asynchronously into the same list, so the test waits
		// for Sophie to drop out rather than asserting at once.
		App.click(a, R.id.btnSearchProf);
		App.waitFor(() -> !names(lv).contains("Sophie Hale"));
		assertTrue(names(lv).contains("Priya Shah"));

		a.onBackPressed();
		// The lower-case query must still find exactly Sophie Hale.
		search(a, "sophie hale");
		assertEquals(Arrays.asList("Sophie Hale"), names(results(a)));
		// she works no evenings, so the earlier results go
		((Spinner) a.findViewById(R.id.spEstimateTime)).setSelection(3);
		App.click(a, R.id.btnSearchProf);
		// An empty answer shows tvNoRecord and leaves the list with no rows.
		App.waitFor(() -> a.findViewById(R.id.tvNoRecord).getVisibility() == View.VISIBLE);
		assertEquals(0, results(a).getCount());
	}

	@Test
	public void resultsSortByDistancePriceAndRatingAlsoWhenTied() throws Exception
	{
		// nanoTime makes the shared first name unique to this run, so the name search below finds
		// just these 33.
		String tie = "Tie" + System.nanoTime();
		// user_type 1 registers professionals. i % 3 * 0.05 spreads them over three latitudes (i =
		// 4 gives 51.55), so many rows tie on distance.
		for (int i = 0; i < 33; i++)
			App.api("auth/register", "first_name", tie, "last_name", "N" + i, "email", tie + i + "@example.com", "password", PW, "user_type", "1",
					"latitude", "" + (51.5 + i % 3 * 0.05), "longitude", "-0.1");
		Activity a = App.logIn(ALICE, PW);
		App.click(a, R.id.rlNails);
		ListView lv = results(a);
		String[][] orders = { { "Distance: low to high", "Priya Shah" }, { "Distance: high to low", "Sophie Hale" },
				{ "Price: low to high", "Sophie Hale" }, { "Price: high to low", "Priya Shah" },
				{ "Rating: low to high", "Priya Shah" }, { "Rating: high to low", "Sophie Hale" } };
		for (String[] o : orders)
		{
			sort(a, o[0]);
			List<String> names = names(lv);
			// Only the two seeded professionals are compared, so other professionals in the
			// results cannot change which one comes first.
			names.retainAll(Arrays.asList("Sophie Hale", "Priya Shah"));
			assertEquals(o[0], o[1], names.get(0));
		}
		a.onBackPressed();
		search(a, tie);
		ListView ties = results(a);
		// All 33 must be listed, and after sorting by price the adapter must still hold 33, so
		// rows with equal keys are neither dropped nor merged.
		assertEquals(33, ties.getCount());
		sort(a, "Price: high to low");
		assertEquals(33, ties.getAdapter().getCount());
	}

	@Test
	public void withoutAnyLocationResultsShowTheBestRatedFirstAndRefuseDistanceSorts() throws Exception
	{
		// customer() registers without latitude or longitude, and this test sets no last known
		// location, so neither source gives a position.
		Activity a = App.logIn(customer(), PW);
		App.click(a, R.id.rlNails);
		ListView lv = results(a);
		assertEquals("Sorry, we are unable to get your Location", ShadowToast.getTextOfLatestToast());
		List<String> names = names(lv);
		// Without a location Sophie still comes before Priya, and her distance text loses the
		// miles-away part.
		assertTrue(names.indexOf("Sophie Hale") >= 0 && names.indexOf("Sophie Hale") < names.indexOf("Priya Shah"));
		assertEquals("Travels up to 10 miles.", text(lv.getAdapter().getView(names.indexOf("Sophie Hale"), null, lv), R.id.tvDistance));
		sort(a, "Distance: low to high");
		// The distance sort is refused with a toast whose wording differs from the earlier one.
		assertEquals("Sorry, We are not able to get your Location", ShadowToast.getTextOfLatestToast());
		// The order must stay exactly as it was before the refused sort.
		assertEquals(names, names(lv));
	}

	@Test
	public void profileShowsItsTabsMapAndPhotosAndSurvivesComingBack() throws Exception
	{
		Activity a = App.logIn(ALICE, PW);
		// open searches by name, taps the first result and waits for the services list.
		ListView services = open(a, "Sophie Hale");
		assertEquals("Sophie Hale", text(a, R.id.tvName));
		assertEquals("2", text(a, R.id.tvTotalPost));
		assertEquals("Travels up to 10 miles.", text(a, R.id.tvTravelDistance));
		assertEquals(5, services.getCount());
		// A group header is visible only on the first row of each group, so the second and third
		// Hair rows expect null.
		String[] groups = { "Hair", null, null, "Makeup", "Nails" };
		for (int i = 0; i < groups.length; i++)
		{
			// getChildAt reaches all five rows only because the tall screen qualifier lets them
			// all be laid out.
			TextView header = (TextView) services.getChildAt(i).findViewById(R.id.tvGroupServiceName);
			assertEquals(groups[i], header.getVisibility() == View.VISIBLE ? header.getText().toString() : null);
		}

		App.click(a, R.id.llInformation);
		assertEquals("4 Bell Yard, London, EC1A 1BB", text(a, R.id.tvAddress));
		ProfessionalDetail detail = (ProfessionalDetail) App.shown(a);
		// The map fragment is a child of ProfessionalDetail, so it is reached through that
		// fragment's child fragment manager.
		GoogleMap map = ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
		assertEquals("Sophie Hale", map.getMarkers().get(0).getTitle());
		// Coordinates are compared within 1e-4 degrees.
		assertEquals(51.52022, map.getMarkers().get(0).getPosition().latitude, 1e-4);
		assertEquals(-0.09771, map.getCameraTarget().longitude, 1e-4);
		assertEquals(15, map.getCameraZoom(), 0);

		App.click(a, R.id.llImages);
		// allImages fills as the images load; the wait ends once both entries are present and
		// neither is null.
		App.waitFor(() -> ProfessionalDetail.allImages.size() == 2 && !ProfessionalDetail.allImages.contains(null));
		GridView grid = (GridView) a.findViewById(R.id.gvGallary);
		grid.getChildAt(0).findViewById(R.id.ivImage).performClick();
		Dialog viewer = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) viewer.findViewById(R.id.ivImage);
		viewer.findViewById(R.id.ivNext).performClick();
		// assertSame checks that the viewer shows the very Bitmap held in allImages: next moves
		// from index 0 to 1, and previous moves back to 0.
		assertSame(ProfessionalDetail.allImages.get(1), ((BitmapDrawable) image.getDrawable()).getBitmap());
		viewer.findViewById(R.id.ivPrevious).performClick();
		assertSame(ProfessionalDetail.allImages.get(0), ((BitmapDrawable) image.getDrawable()).getBitmap());
		viewer.findViewById(R.id.ivClose).performClick();

		// After opening reviews and pressing back, a pause and resume of the activity must rebuild
		// the services list with all five rows.
		App.click(a, R.id.tvReview);
		a.onBackPressed();
		ListView again = services(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		App.idle();
		assertEquals(5, again.getChildCount());
	}

	@Test
	public void profileOpensFromAQuote() throws Exception
	{
		// Dates are sent as yyyy/MM/dd; the request is for tomorrow, so the slot lies in the
		// future.
		String name = pro("Gil", BANDS), email = customer(), day = new SimpleDateFormat("yyyy/MM/dd").format(tomorrow().getTime());
		// The customer's user_id comes from logging in through the API; the returned request_id
		// ties the professional's quote to this request.
		String request = App.api("search/makerequest", "user_id", App.api("auth/login", "email", email, "password", PW).getJSONObject("data").getString("user_id"),
				"service_type_id", "14", "service_dates", "[\"" + day + "\"]", "service_from_times", "[\"10:00\"]", "service_to_times", "[\"10:30\"]",
				"no_people", "1").getJSONObject("data").getString("request_id");
		// proId is the id that pro() set for this professional.
		App.api("members/submitquote", "professional_user_id", proId, "request_id", request, "cost", "6", "treatmenttime", "30", "message", "Happy to");
		Activity a = App.logIn(email, PW);
		App.drawer(a, "Bookings & Requests");
		App.click(a, R.id.btnRequest);
		ListView requests = (ListView) a.findViewById(R.id.lvRequest);
		// Each wait counts laid-out rows: one request for this fresh customer, then one quote on
		// it.
		App.waitFor(() -> requests.getChildCount() == 1);
		requests.getChildAt(0).findViewById(R.id.btn).performClick();
		App.idle();
		ListView quotes = (ListView) a.findViewById(R.id.lvViewQuote);
		App.waitFor(() -> quotes.getChildCount() == 1);
		quotes.getChildAt(0).findViewById(R.id.btnViewProfile).performClick();
		services(a);
		assertEquals(name, text(a, R.id.tvName));
	}

	@Test
	public void reviewsListAndDetailAndNoReviews() throws Exception
	{
		Activity a = App.logIn(ALICE, PW);
		open(a, "Sophie Hale");
		assertEquals("2 reviews", text(a, R.id.tvReview));
		App.click(a, R.id.llReviews);
		assertTrue(App.shown(a) instanceof Reviews);
		ListView lv = (ListView) a.findViewById(R.id.lvReviews);
		assertEquals(2, lv.getCount());
		// Row 1 shows 02 May 2025, while row 0 opens the 14 Mar 2025 review checked below.
		assertEquals("02 May 2025", text(lv.getChildAt(1), R.id.tvReviewDate));
		lv.getChildAt(0).performClick();
		App.idle();
		assertTrue(App.shown(a) instanceof ReviewDetail);
		assertEquals("Alice Brown", text(a, R.id.tvReviewName));
		assertEquals("14 Mar 2025", text(a, R.id.tvReviewDate));
		assertEquals("Lovely cut, very friendly.", text(a, R.id.tvReview));
		assertEquals(5, ((RatingBar) a.findViewById(R.id.ratingBarReview)).getRating(), 0);

		// James Cole has no reviews, so the tap only toasts and the profile stays shown.
		App.drawer(a, "Book Professional");
		open(a, "James Cole");
		App.click(a, R.id.llReviews);
		assertEquals("No Reviews", ShadowToast.getTextOfLatestToast());
		assertTrue(App.shown(a) instanceof ProfessionalDetail);
	}

	@Test
	public void followAndUnfollowFromSearchProfileMenuAndFollowingList() throws Exception
	{
		// A fresh professional and customer start with no follow between them, so the Following
		// screen first shows its empty view.
		String name = pro("Dee", BANDS);
		Activity a = App.logIn(customer(), PW);
		App.drawer(a, "Following");
		App.waitFor(() -> a.findViewById(R.id.llNoProfessionals).getVisibility() == View.VISIBLE);
		App.drawer(a, "Book Professional");
		search(a, name);
		ListView lv = results(a);
		// Following from a search row shows an alert and fills the row's icon.
		lv.getChildAt(0).findViewById(R.id.ivFollowUnfollow).performClick();
		assertEquals("You are following " + name, alert());
		assertEquals(R.drawable.pink_filled, lv.getChildAt(0).findViewById(R.id.ivFollowUnfollow).getTag());

		lv.getChildAt(0).performClick();
		services(a);
		assertEquals("Following", text(a, R.id.tvFollowingStatus));
		assertEquals("1", text(a, R.id.tvTotalFollowers));
		// menu picks from the popup that btnOpenFollowPopUp opens. Choosing the state already in
		// force only toasts and changes nothing.
		menu(a, R.id.btnOpenFollowPopUp, "Follow");
		assertEquals("Professional is already followed.", ShadowToast.getTextOfLatestToast());
		// llFollow toggles the current state, here from following to unfollowed, and the follower
		// count drops to 0.
		App.click(a, R.id.llFollow);
		assertEquals("You have unfollowed " + name, alert());
		assertEquals("0", text(a, R.id.tvTotalFollowers));
		menu(a, R.id.btnOpenFollowPopUp, "Unfollow");
		assertEquals("Professional is not followed.", ShadowToast.getTextOfLatestToast());
		menu(a, R.id.btnOpenFollowPopUp, "Follow");
		assertEquals("You are following " + name, alert());
		assertEquals("1", text(a, R.id.tvTotalFollowers));

		App.drawer(a, "Following");
		GridView grid = (GridView) a.findViewById(R.id.gvProfessionals);
		App.waitFor(() -> grid.getChildCount() == 1);
		assertEquals(name, text(grid.getChildAt(0), R.id.tvName));
		// Unfollowing in the Following grid keeps the row in place; its btnBook then opens the
		// profile, which must show Follow.
		grid.getChildAt(0).findViewById(R.id.ivFollowUnfollow).performClick();
		assertEquals("You have unfollowed " + name, alert());
		// the row bound again, as when scrolled off and back, stays unfollowed
		assertEquals(R.drawable.pink_outline, grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivFollowUnfollow).getTag());
		grid.getChildAt(0).findViewById(R.id.btnBook).performClick();
		services(a);
		assertEquals(name + "/Follow", text(a, R.id.tvName) + "/" + text(a, R.id.tvFollowingStatus));
	}

	@Test
	@Config(qualifiers = "w400dp-h300dp")
	public void followedRowsFarDownShowFollowedWhenBoundFirst() throws Exception
	{
		// A per-run tag names all six professionals, so the search returns exactly them.
		String tag = "Row" + System.nanoTime();
		Activity a = App.logIn(customer(), PW);
		for (int i = 0; i < 6; i++)
		{
			pro(tag, BANDS);
			// Each follow is made through the API with the logged-in customer's id from shared
			// preferences, so the app learns of it only from the server.
			App.api("members/submitprofessionalfollow/", "user_id", Common.getSharedPreferences(a, "userId"), "professional_id", proId);
		}
		search(a, tag);
		ListView lv = results(a);
		// On this short screen fewer than five of the six rows are laid out, so row 5 is bound
		// before any row above it.
		assertTrue(lv.getChildCount() < 5 && lv.getCount() == 6);
		// the last row bound before the rows above it, as after a jump down the list
		assertEquals(R.drawable.pink_filled, lv.getAdapter().getView(5, null, lv).findViewById(R.id.ivFollowUnfollow).getTag());
		App.drawer(a, "Following");
		GridView grid = (GridView) a.findViewById(R.id.gvProfessionals);
		// The Following grid is checked the same way, on its sixth item.
		App.waitFor(() -> grid.getChildCount() > 0);
		assertTrue(grid.getChildCount() < 5 && grid.getCount() == 6);
		assertEquals(R.drawable.pink_filled, grid.getAdapter().getView(5, null, grid).findViewById(R.id.ivFollowUnfollow).getTag());
	}

	@Test
	public void bookingChecksTheBillPaysByCardAndBooksAgain() throws Exception
	{
		// pro gives Eyebrow Threading at £4 for 30 min and Full Face Threading at £33 for 75 min.
		// Both rows together cost £37 and take 105 minutes.
		String name = pro("Bea", BANDS);
		Activity a = App.logIn(ALICE, PW);
		ListView services = open(a, name);
		App.click(a, R.id.btnBook);
		assertEquals("Please select at least one service and tap Book.", ShadowToast.getTextOfLatestToast());
		services.getChildAt(0).performClick();
		services.getChildAt(1).performClick();
		App.click(a, R.id.btnBook);
		ListView times = times(a);
		// Slots run every 30 minutes from 09:00 to 17:00 inclusive, 17 entries, so index i starts
		// at 09:00 plus i × 30 minutes: index 12 is 15:00 and index 13 is 15:30.
		assertEquals(17, times.getCount());
		// 105 minutes from 15:30 would run past 17:00
		assertEquals("Unavailable", text(times.getChildAt(13), R.id.tvBookNow));
		// 15:00 plus 105 minutes ends at 16:45, inside the working day.
		times.getChildAt(12).performClick();
		App.idle();
		App.type(a, R.id.etPromoCode, "WELCOME10");
		App.click(a, R.id.btnPromo);
		// WELCOME10 takes 10% off: £37.00 × 0.9 = £33.30.
		App.waitFor(() -> text(a, R.id.tvTotal).equals("£33.30"));
		// Going back and choosing the slot again builds a new bill, where the total is £37.00
		// without the promo.
		a.onBackPressed();
		times(a).getChildAt(12).performClick();
		App.idle();
		String date = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(tomorrow().getTime()) + " 03:00 PM";
		assertEquals(date, text(a, R.id.tvServiceDate));
		assertEquals("Full Face Threading (£33) (75 min)", child(a, R.id.llSelectedServices, 1));
		assertEquals("Duration: 105 min", text(a, R.id.tvDuration));
		assertEquals("£37.00", text(a, R.id.tvTotal));

		// A four-digit telephone number gets a field error before any travel check.
		App.type(a, R.id.etTelephone, "0770");
		App.click(a, R.id.btnProceed);
		assertNotNull(((EditText) a.findViewById(R.id.etTelephone)).getError());
		App.type(a, R.id.etTelephone, "07700900001");
		App.type(a, R.id.etPostCode, "M1 1AE");
		// M1 1AE lies beyond the professional's 5-mile band. SW1A 1AA then passes, and the app
		// moves to the card form.
		App.click(a, R.id.btnProceed);
		assertEquals("Sorry, this professional travels only up to 5 miles.", alert());
		App.type(a, R.id.etPostCode, "SW1A 1AA");
		App.click(a, R.id.btnProceed);
		App.waitFor(() -> App.shown(a) instanceof AddCardDetail);

		App.click(a, R.id.btnSubmit);
		// Submitting an empty card form sets an error on the number field.
		assertNotNull(((EditText) a.findViewById(R.id.etNumber)).getError());
		card(a);
		App.click(a, R.id.btnSubmit);
		// Before approve(true) the card is declined. payments is cleared, so the next captured
		// form is this booking's.
		assertEquals("Your card was declined.", alert());
		payments.clear();
		approve(true);
		// approve is reset in finally, so a failed assertion cannot leave cards approved for the
		// next submit.
		try
		{
			App.click(a, R.id.btnSubmit);
			paid(a);
		}
		finally
		{
			approve(false);
		}
		// The logged form must show amount 37.0, a card token starting tok_, and an empty promo
		// code and discount.
		assertTrue(payments.get(0), payments.get(0).matches(".* amount=37\\.0, .* token=tok_\\w+, promocode=, discount=\\}"));
		assertEquals(date, text(a, R.id.tvSelectedDate));
		// The booking keeps the saved street and city but uses the edited postcode.
		assertEquals("12 Market Street, London, SW1A 1AA", text(a, R.id.tvAddress));
		assertEquals("Total Cost: £37.00", text(a, R.id.tvTotal));
		assertEquals("Threading - Full Face Threading", child(a, R.id.llSelectedServices, 1, 1));
		// The follow link is waited for before tapping, and the tap's effect is waited for until
		// its label flips.
		App.waitFor(() -> a.findViewById(R.id.llFollowProfessional).getVisibility() == View.VISIBLE);
		App.click(a, R.id.tvFollowProfessional);
		App.waitFor(() -> text(a, R.id.tvFollowProfessional).equals("Unfollow Professional"));

		// Book again opens the same professional's services with one back stack entry.
		App.click(a, R.id.tvBookAgain);
		services = services(a);
		assertEquals(1, ((FragmentActivity) a).getSupportFragmentManager().getBackStackEntryCount());
		App.click(a, R.id.btnBook);
		View taken = times(a).getChildAt(12);
		// Slot 12 (15:00) is now taken by the booking just made.
		assertEquals("Unavailable", text(taken, R.id.tvBookNow));
		// 105 minutes from 13:30 would run into the booking at 15:00
		assertEquals("Unavailable/Book Now", text(times(a).getChildAt(9), R.id.tvBookNow) + "/" + text(times(a).getChildAt(8), R.id.tvBookNow));
		// Tapping a taken slot only toasts instead of opening the bill.
		taken.findViewById(R.id.tvBookNow).performClick();
		assertEquals("I\u2019m not available at this time. Choose another time slot.", ShadowToast.getTextOfLatestToast());
		((ViewGroup) a.findViewById(R.id.my_recycler_view)).getChildAt(1).performClick();
		ListView later = (ListView) a.findViewById(R.id.lvTime);
		// Picking the second recycler view entry reloads lvTime, where slot 12 is bookable.
		App.waitFor(() -> later.getChildCount() > 12 && text(later.getChildAt(12), R.id.tvBookNow).equals("Book Now"));

		App.drawer(a, "Bookings & Requests");
		ListView bookings = (ListView) a.findViewById(R.id.lvBookings);
		App.waitFor(() -> bookings.getAdapter() != null);
		// Rows are bound by adapter position, so rows off screen are searched too; the row naming
		// the professional opens the profile.
		for (int i = 0; i < bookings.getCount(); i++)
		{
			View row = bookings.getAdapter().getView(i, null, bookings);
			if (text(row, R.id.tvCustomerName).equals(name))
				row.findViewById(R.id.tvCustomerName).performClick();
		}
		App.idle();
		services(a);
		assertEquals(name, text(a, R.id.tvName));
	}

	@Test
	public void aSlotTakenMeanwhileIsRefusedWithoutLeavingTheProgressDialog() throws Exception
	{
		String name = pro("Eve", BANDS);
		// bill picks row 1 (Full Face Threading, 75 min) at slot 0, 09:00, with Alice's saved
		// address.
		Activity a = bill(name, 1);
		// A booking with user_id 1 from 09:00 to 09:30 on the same day is made through the API
		// after the slot was picked, so the slots Alice saw are out of date when she pays.
		App.api("members/createbooking", "user_id", "1", "professional_id", Common.lastVisitedProfessoinalId, "service_type_id", "[14]",
				"service_dates", "[\"" + new SimpleDateFormat("yyyy/MM/dd").format(tomorrow().getTime()) + "\"]", "service_from_times", "[\"09:00\"]",
				"service_to_times", "[\"09:30\"]");
		App.click(a, R.id.btnProceed);
		card(a);
		approve(true);
		try
		{
			App.click(a, R.id.btnSubmit);
			// The refusal arrives as an alert after the card is submitted.
			assertEquals("Sorry, this time is no longer available.", alert());
		}
		finally
		{
			approve(false);
		}
		// No dialog may remain showing, including any progress dialog opened while paying.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	@Test
	public void slotsAnsweredWithAnErrorPageCloseTheProgressDialog() throws Exception
	{
		String name = pro("Gil", BANDS);
		Activity a = App.logIn(ALICE, PW);
		open(a, name).getChildAt(0).performClick();
		// answerNext points the app at a one-shot server that replies 200 with an HTML page and
		// then restores the backend URL.
		HttpServer s = App.answerNext(200, "<html><body>Service unavailable</body></html>");
		try
		{
			App.click(a, R.id.btnBook);
			// The wait needs both the page served and no dialog left up, so a progress dialog left
			// open after the unreadable reply makes the test time out.
			App.waitFor(() -> App.answered != null && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		}
		finally
		{
			// Stopping the server in finally frees its port even when the wait fails.
			s.stop(0);
		}
		assertEquals("/members/getproffessionalavailabletime", App.answered);
	}

	@Test
	public void aRotationOnBookingCompleteBringsBackItAndTheScreensBehind() throws Exception
	{
		String name = pro("Hal", BANDS);
		// Row 0 is Eyebrow Threading at £4. Postcode EC1A 1BB is the professional's own, inside
		// the 1-mile band whose amount is 0.
		Activity a = bill(name, 0);
		App.type(a, R.id.etPostCode, "EC1A 1BB");
		App.click(a, R.id.tvPromoCode);
		App.type(a, R.id.etPromoCode, "TREAT5");
		App.click(a, R.id.btnPromo);
		// TREAT5 takes £5 off £4 and the total shows £0.00, so paid waits for the completion
		// screen without any card step.
		App.waitFor(() -> text(a, R.id.tvTotal).equals("£0.00"));
		App.click(a, R.id.btnProceed);
		paid(a);
		a.recreate();
		App.idle();
		// a still refers to the activity as it was before recreate, so the loop gathers fragments
		// not attached to it, such as those restored into the new activity.
		Set<Class<?>> back = new HashSet<>();
		for (Fragment f : Common.getmFragmentManager().getFragments())
			if (f != null && f.getActivity() != a)
				back.add(f.getClass());
		// The search, bill and completion screens must all be among them; the set is printed if
		// not.
		assertTrue(back.toString(), back.containsAll(Arrays.asList(SearchProfessionals.class, BillDetail.class, PaymentSuccessful.class)));
	}

	@Test
	public void anEditedPostcodeIsCheckedAgainstTheSameTotalAsTheSavedAddress() throws Exception
	{
		// A single band: 30+ miles, with isgreatervalue 1 and amount 30.
		String name = pro("Fay", "[{\"distance\":\"30+\",\"amount\":\"30\",\"isgreatervalue\":1}]");
		Activity a = bill(name, 1);
		App.type(a, R.id.etPromoCode, "WELCOME10");
		App.click(a, R.id.btnPromo);
		// £33 less 10% is £29.70, below the band's 30.
		App.waitFor(() -> text(a, R.id.tvTotal).equals("£29.70"));
		App.type(a, R.id.etPostCode, "EC1A 1BB");
		App.click(a, R.id.btnProceed);
		App.waitFor(() -> App.shown(a) instanceof AddCardDetail || App.alert() != null);
		// The card form must open; if an alert appears instead, its text becomes the failure
		// message.
		assertTrue(App.alert(), App.shown(a) instanceof AddCardDetail);
	}

	@Test
	public void promoCodesLowerTheTotalToZeroWhichBooksWithoutCardAndGoesInThePhoneCalendar() throws Exception
	{
		String name = pro("Cy", BANDS);
		Activity a = App.logIn(ALICE, PW);
		// Row 0 is the £4, 30-minute service; slot 15 is 09:00 + 15 × 30 min = 16:30.
		open(a, name).getChildAt(0).performClick();
		App.click(a, R.id.btnBook);
		times(a).getChildAt(15).performClick();
		App.idle();
		App.click(a, R.id.btnProceed);
		// At Alice's saved address the 5-mile band applies, and £4 is under its £30 minimum.
		assertEquals("The minimum booking amount for a distance of up to 5 miles is £30.", alert());
		// EC1A 1BB falls in the 1-mile band, whose amount is 0.
		App.type(a, R.id.etPostCode, "EC1A 1BB");

		App.click(a, R.id.tvPromoCode);
		// Applying an empty code sets a field error.
		App.click(a, R.id.btnPromo);
		assertNotNull(((EditText) a.findViewById(R.id.etPromoCode)).getError());
		// Each code pairs with the expected total or alert text: WELCOME10 gives £4 × 0.9 = £3.60,
		// and TREAT5 gives £0.00.
		String[][] codes = { { "WELCOME10", "£3.60" }, { "NOPE", "Promo code is not recognised." }, { "TREAT5", "£0.00" } };
		for (String[] c : codes)
		{
			App.type(a, R.id.etPromoCode, c[0]);
			App.click(a, R.id.btnPromo);
			if (c[1].startsWith("£"))
				App.waitFor(() -> text(a, R.id.tvTotal).equals(c[1]));
			else
				assertEquals(c[1], alert());
		}
		payments.clear();
		App.click(a, R.id.btnProceed);
		paid(a);
		// A zero total is paid with the token promocode_apply, plus the code and its 5.0 discount,
		// instead of a card token.
		assertTrue(payments.get(0), payments.get(0).matches(".* amount=0\\.0, .* token=promocode_apply, promocode=TREAT5, discount=5\\.0\\}"));
		assertEquals("Total Cost: £0.00", text(a, R.id.tvTotal));

		App.click(a, R.id.tvAddToCalendar);
		Intent event = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		Calendar start = tomorrow();
		start.set(Calendar.HOUR_OF_DAY, 16);
		start.set(Calendar.MINUTE, 30);
		long begin = event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
		// tomorrow() keeps the current seconds, so begin is compared in whole minutes.
		assertEquals(start.getTimeInMillis() / 60000, begin / 60000);
		// The event lasts the service's 30 minutes.
		assertEquals(begin + 30 * 60000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Welvovo: Appointment with Professional", event.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("12 Market Street, London, EC1A 1BB", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertFalse(event.hasExtra(CalendarContract.Events.RRULE));

		// Home clears the back stack and shows CustomerHome, and the new professional can still be
		// found by name.
		App.click(a, R.id.tvHome);
		assertTrue(App.shown(a) instanceof CustomerHome);
		assertEquals(0, ((FragmentActivity) a).getSupportFragmentManager().getBackStackEntryCount());
		search(a, name);
		assertEquals(Arrays.asList(name), names(results(a)));
	}

	/** A new customer with no saved location; returns the e-mail. */
	static String customer() throws Exception
	{
		// nanoTime keeps each e-mail unique; user_type 0 is sent with no latitude or longitude.
		String email = "cust" + System.nanoTime() + "@example.com";
		App.api("auth/register", "first_name", "Cara", "last_name", "Nash", "email", email, "password", PW, "user_type", "0");
		return email;
	}

	/**
	 * A new professional at EC1A 1BB: Eyebrow Threading £4 (30 min) and Full Face Threading £33 (75 min), every day
	 * 09:00-17:00, with these travel bands (BANDS: within 1 mile from £0, 5 miles from £30). Returns the full name.
	 */
	static String pro(String first, String bands) throws Exception
	{
		// The first name is made unique with nanoTime and also forms the e-mail, so repeated calls
		// with the same name get distinct accounts.
		first += System.nanoTime();
		// proId is set as a side effect for callers that need the id.
		String id = proId = App.api("auth/register", "first_name", first, "last_name", "Test", "email", first + "@example.com", "password", PW,
				"user_type", "1", "latitude", "51.52022", "longitude", "-0.09771").getJSONObject("data").getString("user_id");
		// The three arrays match by position: service 14 costs 4 for 30 minutes, and service 15
		// costs 33 for 75.
		App.api("members/updateprofessionalservices", "user_id", id, "service_type_id", "[14,15]", "service_price", "[4,33]", "service_time", "[30,75]",
				"distance_callout", bands);
		String days = "{\"1\":\"09:00\",\"2\":\"09:00\",\"3\":\"09:00\",\"4\":\"09:00\",\"5\":\"09:00\",\"6\":\"09:00\",\"7\":\"09:00\"}";
		// Keys 1 to 7 each start at 09:00. replace turns every "09" into "17", so each end time
		// reads 17:00, while the keys, which hold no "09", stay the same.
		App.api("members/updateprofessionalavailibility", "user_id", id, "availability_start_time", days, "availability_end_time", days.replace("09", "17"));
		return first + " Test";
	}

	static void search(Activity a, String name)
	{
		// Only the text and the search editor action are sent; the reply is awaited by results,
		// not here.
		EditText et = (EditText) a.findViewById(R.id.etSearch);
		et.setText(name);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		App.idle();
	}

	/** The results list once the search has answered. */
	static ListView results(Activity a) throws Exception
	{
		ListView lv = (ListView) a.findViewById(R.id.lvProfessionals);
		// && binds before ||, so the wait ends when the adapter is set and either the list is
		// empty or has laid-out rows, or when tvNoRecord is visible.
		App.waitFor(() -> lv.getAdapter() != null && (lv.getCount() == 0 || lv.getChildCount() > 0) || a.findViewById(R.id.tvNoRecord).getVisibility() == View.VISIBLE);
		return lv;
	}

	static List<String> names(ListView lv)
	{
		List<String> names = new ArrayList<>();
		// Each position is bound with a null convertView, so names includes rows that are off
		// screen.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(text(lv.getAdapter().getView(i, null, lv), R.id.tvName));
		return names;
	}

	/** Searches by name and opens the first result's profile; returns its services list. */
	static ListView open(Activity a, String name) throws Exception
	{
		search(a, name);
		// The first laid-out row is the one tapped.
		results(a).getChildAt(0).performClick();
		App.idle();
		return services(a);
	}

	static ListView services(Activity a) throws Exception
	{
		// The services list can be absent until the profile screen is attached, hence the null
		// check before counting its children.
		App.waitFor(() -> a.findViewById(R.id.lvServices) != null && ((ListView) a.findViewById(R.id.lvServices)).getChildCount() > 0);
		return (ListView) a.findViewById(R.id.lvServices);
	}

	static ListView times(Activity a) throws Exception
	{
		// Same wait, for the time slot list.
		App.waitFor(() -> a.findViewById(R.id.lvTime) != null && ((ListView) a.findViewById(R.id.lvTime)).getChildCount() > 0);
		return (ListView) a.findViewById(R.id.lvTime);
	}

	/** Logs Alice in, books the professional's service at that row and takes the first slot; returns on the bill. */
	static Activity bill(String name, int service) throws Exception
	{
		Activity a = App.logIn(ALICE, PW);
		open(a, name).getChildAt(service).performClick();
		App.click(a, R.id.btnBook);
		// Slot 0 is 09:00.
		times(a).getChildAt(0).performClick();
		App.idle();
		return a;
	}

	static Calendar tomorrow()
	{
		Calendar c = Calendar.getInstance();
		// Only the date moves; the time of day stays the current one.
		c.add(Calendar.DATE, 1);
		return c;
	}

	/** Fills in the card form with a card that the stand-in takes. */
	static void card(Activity a)
	{
		App.type(a, R.id.etNumber, "4242424242424242");
		App.type(a, R.id.etMonth, "12");
		App.type(a, R.id.etYear, "2030");
		App.type(a, R.id.etCvc, "123");
	}

	/** Sets the card stand-in to approve (or decline) cards. */
	static void approve(boolean approve) throws Exception
	{
		// Reflection writes the static field approve on com.stripe.android.Stripe; set(null, ...)
		// works because the field is static.
		Field f = Class.forName("com.stripe.android.Stripe").getDeclaredField("approve");
		f.setAccessible(true);
		f.set(null, approve);
	}

	/** Waits for the booking-complete screen with its data. */
	static void paid(Activity a) throws Exception
	{
		// The date text is waited for too, in case the screen shows before its data is filled.
		App.waitFor(() -> App.shown(a) instanceof PaymentSuccessful && text(a, R.id.tvSelectedDate).length() > 0);
		assertTrue(App.shown(a) instanceof PaymentSuccessful);
	}

	static void sort(Activity a, String item) throws Exception
	{
		menu(a, R.id.ivSort, item);
	}

	/** Taps the button, then the item of the popup menu it opened. */
	static void menu(Activity a, int button, String item)
	{
		App.click(a, button);
		// The popup is taken to be the newest window the shadow window manager holds, so the last
		// view in its list is searched for the menu's ListView.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		ListView lv = list(windows.get(windows.size() - 1));
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().equals(item))
			{
				// The item click passes the laid-out child at that position, then idles so the
				// menu's action runs.
				lv.performItemClick(lv.getChildAt(i), i, i);
				App.idle();
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	static ListView list(View v)
	{
		// Depth-first search: the first ListView found is returned, or null when the tree has
		// none.
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			ListView lv = list(((ViewGroup) v).getChildAt(i));
			if (lv != null)
				return lv;
		}
		return null;
	}

	/** Waits for a Common.showalert dialog, closes it and returns its text. */
	static String alert() throws Exception
	{
		App.waitFor(() -> App.alert() != null);
		String text = App.alert();
		// Tapping OK dismisses the dialog, so a later alert wait cannot return this same text
		// again.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		return text;
	}

	static String text(Activity a, int id)
	{
		// Both text helpers trim the text, so padding in layouts does not affect comparisons.
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	/** The text of the view reached from the view with this id through the children at these indexes. */
	static String child(Activity a, int id, int... at)
	{
		// Each index steps one level down, so child(a, R.id.llSelectedServices, 1, 1) takes child
		// 1 of child 1 of that layout.
		View v = a.findViewById(id);
		for (int i : at)
			v = ((ViewGroup) v).getChildAt(i);
		return ((TextView) v).getText().toString().trim();
	}
}
