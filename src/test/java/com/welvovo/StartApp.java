/*
 * Renders the app's first screen once so it can be looked at: App.start() launches the app, the
 * view tree is walked for its visible texts, and the decor view is then drawn into a bitmap and
 * written out as a PNG. A final sleep keeps the test process alive.
 */
package com.welvovo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the replacement servers and the app from MainActivity, prints the
 * first screen's texts and saves it as target/first-screen.png. -Dstart.seconds keeps the servers up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity activity = App.start();
		App.waitFor(() -> true);
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		print(root);
		// Bitmap.createBitmap throws on a zero width or height, so the decor view has to be laid
		// out by now. NATIVE graphics mode gives the drawing real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/first-screen.png; servers at port " + App.servers.getPort());
		// start.seconds defaults to 0, so without the property the test ends straight away.
		Thread.sleep(Long.getLong("start.seconds", 0) * 1000);
	}

	/**
	 * Prints the text of each visible TextView, buttons included, depth first. A hidden view's
	 * whole subtree is skipped, and empty texts are left out.
	 */
	static void print(View v)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
