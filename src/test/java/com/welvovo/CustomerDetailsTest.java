/*
 * Tests the customer's profile screen. The helpers open the profile fragment from the header
 * image, read and type into its fields by view id, press save and wait for a toast, and download
 * the uploaded photo through the link kept in preferences. The first test checks a required field,
 * a refused email, the postcode look-up and that the saved values return after a fresh start. The
 * second test feeds gallery and camera results back into the activity and compares the uploaded
 * bytes with the local image. Both tests log in with the first value that RequestsTest.register()
 * returns.
 */
package com.welvovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvovo.common.Common;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.others.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.phone.PhoneProvider;

/** The customer's account details and photo (UserProfile from the header image). */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailsTest
{
	/**
	 * Clicks the static profile image of CustomerActivity, runs queued work and asserts that
	 * UserProfile is shown. It returns the same activity so the call can wrap App.logIn directly.
	 */
	static Activity details(Activity a)
	{
		CustomerActivity.ivProfile.performClick();
		App.idle();
		assertTrue(App.shown(a) instanceof UserProfile);
		return a;
	}

	static String title(Activity a)
	{
		// Reads tvTitle from the custom view of the support action bar, so the activity must be an
		// AppCompatActivity with a custom action bar view.
		return ((TextView) ((AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString();
	}

	static String text(Activity a, int id)
	{
		// Searches only the view of the currently shown fragment, so ids outside that fragment are
		// not found.
		return ((TextView) App.shown(a).getView().findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly without key events, so only listeners that react to text changes
	 * fire.
	 */
	static void type(Activity a, int id, String s)
	{
		((TextView) App.shown(a).getView().findViewById(id)).setText(s);
	}

	static void save(Activity a) throws Exception
	{
		// The toast is cleared first so the wait below passes only on a toast raised by this save,
		// not on one left over from an earlier step.
		ShadowToast.reset();
		App.shown(a).getView().findViewById(R.id.btnSave).performClick();
		App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	static byte[] photo() throws Exception
	{
		// The user details are kept as a JSON string under the "userDetail" preference, and
		// profile_image_link is the URL the photo was uploaded to.
		String link = new JSONObject(Common.getSharedPreferences(RuntimeEnvironment.getApplication(), "userDetail")).getString("profile_image_link");
		try (InputStream in = new URL(link).openStream())
		{
			// The whole response is read into memory and compared byte for byte by the callers.
			return in.readAllBytes();
		}
	}

	/** Taps a button of the photo dialog; returns the intent the app started for a result. */
	static Intent pick(Activity a, int button)
	{
		// Opens the photo dialog, then taps the chosen button in the most recent dialog. The
		// intent returned is the one later handed to receiveResult so the result reaches the
		// matching request.
		App.shown(a).getView().findViewById(R.id.btnUpload).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void detailsAreSavedAndKeptAfterARestart() throws Exception
	{
		Activity a = details(App.logIn(RequestsTest.register()[0], "secret1"));
		assertEquals("CUSTOMER DETAILS", title(a));
		assertEquals("Cara", text(a, R.id.etFirstName));
		assertEquals("Flat 2", text(a, R.id.etAddress2));
		// The business name field belongs to professionals and is hidden on a customer's profile.
		assertEquals(View.GONE, App.shown(a).getView().findViewById(R.id.etBusinessName).getVisibility());
		type(a, R.id.etFirstName, "");
		// A plain click is used here instead of save() because an empty required field sets an
		// error at once and raises no toast to wait for.
		App.shown(a).getView().findViewById(R.id.btnSave).performClick();
		assertEquals("Required", ((EditText) App.shown(a).getView().findViewById(R.id.etFirstName)).getError().toString());
		type(a, R.id.etFirstName, "Carla");
		type(a, R.id.etEmail, "alice@example.com");
		save(a);
		assertEquals("This email address is not valid or already registered.", ShadowToast.getTextOfLatestToast());
		// Once the refusal toast appears, the latest dialog must already be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Each pair holds a view id as a string and the text to type, so one String[][] can drive
		// both the typing and the later checks. nanoTime makes the email new on every run so it is
		// not refused as already registered. The accented last name checks that non-ASCII text
		// survives the round trip.
		String[][] edits = { { "" + R.id.etFirstName, "Carla" }, { "" + R.id.etLastName, "Wiśniewski-Zoë" }, { "" + R.id.etEmail, "d" + System.nanoTime() + "@example.com" },
				{ "" + R.id.etTelephone, "07700900999" }, { "" + R.id.etPostCode, "LS1 4AP" } };
		for (String[] e : edits)
			type(a, Integer.parseInt(e[0]), e[1]);
		App.shown(a).getView().findViewById(R.id.btnLookup).performClick();
		App.waitFor(() -> ((Spinner) App.shown(a).getView().findViewById(R.id.spAddress)).getCount() == 1);
		assertEquals("5 Park Row", text(a, R.id.etAddress3));
		save(a);
		assertEquals("Your account info is updated.", ShadowToast.getTextOfLatestToast());
		// The server joins the first and last names into user_name.
		assertEquals("Carla Wiśniewski-Zoë", App.api("members/getuseraccountinfo/" + Common.getSharedPreferences(a, "userId")).getJSONObject("data").getString("user_name"));
		// A new MainActivity and the activity it starts are used, so the values are read from
		// saved state and not from the old views.
		Activity b = details(App.next(App.start()));
		for (String[] e : edits)
			assertEquals(e[1], text(b, Integer.parseInt(e[0])));
		assertEquals("Flat 2", text(b, R.id.etAddress1));
		assertEquals("Mill House", text(b, R.id.etAddress2));
		assertEquals("5 Park Row", text(b, R.id.etAddress3));
		assertEquals("Leeds", text(b, R.id.etCity));
	}

	@Test
	public void photoFromTheGalleryAndFromTheCameraIsUploaded() throws Exception
	{
		// PhoneProvider is registered under the "media" authority, so the MediaStore insert and
		// query below go to it.
		Robolectric.setupContentProvider(PhoneProvider.class, "media");
		Activity a = details(App.logIn(RequestsTest.register()[0], "secret1"));
		Intent gallery = pick(a, R.id.btnGetFromGallary);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The space in the file name checks that the app handles paths with spaces.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my photo.png");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// An 8 by 8 bitmap is written as PNG. PNG is lossless, so the quality value of 100 has
			// no effect.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, f.getPath());
		// The row stores the file path in DATA, and the app resolves the picked Uri back to this
		// file.
		Uri picked = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		App.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		save(a);
		// The upload must match the file byte for byte, so the picked image is sent without being
		// re-encoded.
		assertArrayEquals(Files.readAllBytes(f.toPath()), photo());

		Intent camera = pick(a, R.id.btnCaptureImage);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap shot = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
		// The camera result carries its bitmap in the "data" extra, as a thumbnail capture does.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		App.idle();
		save(a);
		// Sorting by _id in descending order puts the newest media row first, which is the file
		// the app wrote from the camera bitmap; that file must equal the uploaded photo.
		try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" }, null, null, "_id DESC"))
		{
			c.moveToFirst();
			assertArrayEquals(Files.readAllBytes(new File(c.getString(0)).toPath()), photo());
		}
	}
}
