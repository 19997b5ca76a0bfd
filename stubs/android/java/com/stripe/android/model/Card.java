// Stand-in for Stripe's Card.
package com.stripe.android.model;

public class Card
{
	public Card(String number, Integer expMonth, Integer expYear, String cvc)
	{
	}
}
