// Stand-in for Facebook's ShareLinkContent.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class, this stub has no ShareContent base, so it has no hashtag, people or place
 * fields.
 */
public final class ShareLinkContent
{
	private final String contentTitle, contentDescription;
	private final Uri contentUrl, imageUrl;

	private ShareLinkContent(Builder b)
	{
		contentTitle = b.contentTitle;
		contentDescription = b.contentDescription;
		contentUrl = b.contentUrl;
		imageUrl = b.imageUrl;
	}

	public String getContentTitle()
	{
		return contentTitle;
	}

	public String getContentDescription()
	{
		return contentDescription;
	}

	public Uri getContentUrl()
	{
		return contentUrl;
	}

	public Uri getImageUrl()
	{
		return imageUrl;
	}

	public static final class Builder
	{
		private String contentTitle, contentDescription;
		private Uri contentUrl, imageUrl;

		public Builder setContentTitle(String contentTitle)
		{
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription)
		{
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl)
		{
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl)
		{
			this.imageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build()
		{
			return new ShareLinkContent(this);
		}
	}
}
