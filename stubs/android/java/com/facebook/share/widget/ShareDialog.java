// Stand-in for Facebook's ShareDialog: records what is shared and answers success.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog
{
	private static final List<ShareLinkContent> shared = new ArrayList<>();
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity)
	{
	}

	/**
	 * Always true in this stub, whereas the SDK checks whether a share mode is available for the
	 * content type.
	 */
	public static boolean canShow(Class<?> contentType)
	{
		return true;
	}

	public static List<ShareLinkContent> getShared()
	{
		return shared;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		this.callback = callback;
	}

	public void show(ShareLinkContent content)
	{
		shared.add(content);
		if (callback != null)
			callback.onSuccess(new Sharer.Result());
	}
}
