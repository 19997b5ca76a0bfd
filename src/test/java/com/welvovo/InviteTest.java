/*
 * Tests the invite dialog opened from the drawer. Each test taps one of its buttons through
 * invite() and checks what leaves the app: the last content passed to ShareDialog, the view
 * intents for mail and SMS, and a Twitter sign-in that runs through a WebView whose callback URL
 * is fetched by hand. Both tests log in with the same fixed account, so the second Twitter post
 * depends on the token saved by the first.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.welvovo.common.Common;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Invite friends from the drawer: Facebook, Twitter (twitter4j against the stand-in), e-mail and SMS. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest
{
	/**
	 * The drawer item is opened again on each call because the dialog closes after a choice.
	 * Toasts are cleared before the tap so callers see only the toast from this tap.
	 */
	static Dialog invite(Activity a, int button)
	{
		App.drawer(a, "Invite Friends");
		Dialog d = ShadowDialog.getLatestDialog();
		ShadowToast.reset();
		d.findViewById(button).performClick();
		App.idle();
		return d;
	}

	@Test
	public void facebookEmailAndSmsShareTheAppsTexts() throws Exception
	{
		Activity a = App.logIn("alice@example.com", "secret1");
		invite(a, R.id.btnFacebook);
		assertEquals("You share post.", ShadowToast.getTextOfLatestToast());
		List<ShareLinkContent> shared = ShareDialog.getShared();
		// ShareDialog.getShared keeps every post made so far, and the last one belongs to this
		// tap.
		ShareLinkContent post = shared.get(shared.size() - 1);
		assertEquals("Book professionals through Welvovo App", post.getContentTitle());
		assertEquals(a.getString(R.string.message_tweet_facebook), post.getContentDescription());
		assertEquals("https://play.google.com/store/apps/details?id=com.welvovo", post.getContentUrl().toString());
		String text = a.getString(R.string.send_sms_mail_customer);
		assertFalse(invite(a, R.id.btnEmail).isShowing());
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		// The subject and body are appended to the mailto URI without encoding and are compared in
		// that form.
		assertEquals("mailto:?subject=Download Welvovo app&body=" + text, mail.getDataString());
		assertFalse(invite(a, R.id.btnMessage).isShowing());
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("sms:", sms.getDataString());
		assertEquals(text, sms.getStringExtra("sms_body"));
	}

	@Test
	public void twitterSignsInOnceThenPostsDirectly() throws Exception
	{
		Activity a = App.logIn("alice@example.com", "secret1");
		invite(a, R.id.btnTwitter);
		App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.webv) != null);
		Dialog signIn = ShadowDialog.getLatestDialog();
		WebView web = (WebView) signIn.findViewById(R.id.webv);
		String page = shadowOf(web).getLastLoadedUrl();
		// The sign-in page is requested with a new screen_name. Redirects are turned off so the
		// Location header, which holds the callback URL, can be read instead of followed.
		HttpURLConnection c = (HttpURLConnection) new URL(page + "&screen_name=t" + System.nanoTime()).openConnection();
		c.setInstanceFollowRedirects(false);
		String callback = c.getHeaderField("Location");
		// The callback is passed to the app's WebViewClient as a finished page, which is how the
		// app receives the sign-in result.
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Tweet Sucessfully Posted", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isShowing());
		// After sign-in, the access token is saved in preferences in place of "NA".
		assertNotEquals("NA", Common.getSharedPreferences(a, "twitter_access"));
		// The second tap posts without signing in again, and the same text is refused as a
		// duplicate.
		invite(a, R.id.btnTwitter);
		App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Status is duplicate.", ShadowToast.getTextOfLatestToast());
	}
}
