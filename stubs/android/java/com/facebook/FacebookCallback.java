// Stand-in for Facebook's FacebookCallback.
package com.facebook;

public interface FacebookCallback<T>
{
	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
