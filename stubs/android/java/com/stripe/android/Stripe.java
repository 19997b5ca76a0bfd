// Stand-in for the Stripe card-payment SDK: declines every card (a test may set approve by reflection).
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe
{
	private static boolean approve;

	public Stripe(Context context, String publishableKey)
	{
	}

	public void createToken(Card card, TokenCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (approve)
				callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
			else
				callback.onError(new Exception("Your card was declined."));
		});
	}
}
