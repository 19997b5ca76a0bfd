/*
 * Shows photos from a JSONArray, loading each at a larger size, and changes behavior by the isFor
 * string. For "ProfessionalDetail", loaded bitmaps are collected into
 * ProfessionalDetail.allImages, and tapping a photo opens a dialog viewer with previous and next
 * buttons. For "ServiceDetail", each row shows a delete button that calls the server and then
 * reloads the ServiceDetail fragment. context, isFor and openedImagePosition are static so the
 * static image listener and openImage can reach them, so the values of the most recently
 * constructed adapter apply to all instances. A row's position reaches the listener through the
 * image view's tag.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welvovo.R;
import com.welvovo.common.BaseClass;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.professional.ProfessionalDetail;
import com.welvovo.professional.ServiceDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class GallaryImages extends BaseAdapter implements BaseClass{
	private static Activity context;
	private final JSONArray data;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	HttpConnection http;
	View rowView;
	static String isFor = "";
	// Index into allImages of the photo shown in the viewer dialog, moved by the next and previous
	// buttons.
	static int openedImagePosition = 0;
	BaseClass delegate = this;
	
	public GallaryImages(Activity context , JSONArray data, String isFor) {
		// one slot per photo, filled as the bitmaps finish loading
		ProfessionalDetail.allImages = new ArrayList<Bitmap>(data.length());
		for (int i = 0; i < data.length(); i++) {
			ProfessionalDetail.allImages.add(null);
		}
		this.context = context;
		this.data = data;
		this.isFor = isFor;
		
		
		// No corner rounding (radius 0); defaultimage shows while loading and for empty or failed
		// links.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defaultimage)
		.showImageForEmptyUri(R.drawable.defaultimage) 
		.showImageOnFail(R.drawable.defaultimage) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(0))
		.build();
	}
	
	
	@SuppressLint("NewApi")
	public View getView(final int position, View view, ViewGroup parent) {
		 rowView = view; 
		 try
		 {
		 Holder holder = null; 
		 if (rowView == null) {  
				// Inflate layout list_gallary.xml
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.list_gallary, parent, false);

				// Initialize Holder
				holder = new Holder(rowView);
				rowView.setTag(holder);
			}
			else
			{
				holder = (Holder) rowView.getTag();
			}
		 
		 JSONObject jObjProfile = data.getJSONObject(position);

		 	// Swaps the size suffix in the link, so "a-73x73.jpg" becomes "a-800x600.jpg"; a link
		 	// without that suffix is used unchanged.
		 	String link = jObjProfile.getString("profile_image_link").replace("-73x73", "-800x600");
		 	// The listener reads this tag to know which allImages slot to fill, so it must be set
		 	// before displayImage.
		 	holder.ivImage.setTag(position);		
		 	ImageLoader.getInstance().displayImage(link, holder.ivImage, options, animateFirstListener);
		 	final String photoId = jObjProfile.getString("photo_id");
		 	// Only this branch makes the delete button visible; otherwise its visibility is
		 	// whatever the layout gives.
		 	if(isFor.equals("ServiceDetail")){
		 		holder.ivDelete.setVisibility(View.VISIBLE);
	    		holder.ivDelete.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						deletePhoto(photoId);
					}
				});
	    	}
		 }
		 catch (Exception e) {
			 String requestMethod = "GallaryImages > getView";
			 String requestUrl = "";
			 String requestData = "";
			 String responseData = "";
			 Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);
		}
		return rowView;
	}

	@Override
	public int getCount() {
		return data.length(); 
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	static void openImage(){
		try{
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_image);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
			final ImageView ivImage = (ImageView) dialog.findViewById(R.id.ivImage);
			ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
			final ImageView ivPrevious = (ImageView) dialog.findViewById(R.id.ivPrevious);
			final ImageView ivNext = (ImageView) dialog.findViewById(R.id.ivNext);
			
			// Shows the slot for openedImagePosition; openImage is reached from the click listener
			// set on a loaded photo, whose slot was filled just before.
			ivImage.setImageBitmap(ProfessionalDetail.allImages.get(openedImagePosition));
			// The arrow images mark the ends: plain left_btn at index 0, plain right_btn at the
			// last index, and the _select variants elsewhere. With 3 photos opened at index 1,
			// both arrows use _select.
			if(openedImagePosition == 0){
				ivPrevious.setImageResource(R.drawable.left_btn);
			}else{
				ivPrevious.setImageResource(R.drawable.left_btn_select);
			}
			if(openedImagePosition == ProfessionalDetail.allImages.size()-1){
				ivNext.setImageResource(R.drawable.right_btn);
			}else{
				ivNext.setImageResource(R.drawable.right_btn_select);
			}
			ivClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();			
				}
			});
			ivNext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(openedImagePosition < ProfessionalDetail.allImages.size()-1 ){
						// Moves only when the next bitmap has loaded; a null slot leaves the
						// viewer on the current photo.
						if(ProfessionalDetail.allImages.get(openedImagePosition+1) != null ){
							openedImagePosition ++;
							ivImage.setImageBitmap(ProfessionalDetail.allImages.get(openedImagePosition));
							ivPrevious.setImageResource(R.drawable.left_btn_select);
							if(openedImagePosition == ProfessionalDetail.allImages.size()-1){
								ivNext.setImageResource(R.drawable.right_btn);
							}
						}
					}
				}
			});
			ivPrevious.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(openedImagePosition > 0 ){
						// Same rule going back: the index drops only if the previous slot holds a
						// bitmap, and reaching 0 switches the left arrow to its plain image.
						if(ProfessionalDetail.allImages.get(openedImagePosition-1) != null ){
							openedImagePosition --;
							ivImage.setImageBitmap(ProfessionalDetail.allImages.get(openedImagePosition));
							ivNext.setImageResource(R.drawable.right_btn_select);
							if(openedImagePosition == 0){
								ivPrevious.setImageResource(R.drawable.left_btn);
							}
						}
					}
				}
			});
			dialog.show();
		}
		catch (Exception e) {
			 String requestMethod = "FollowingAdapter > openImage";
			 String requestUrl = "";
			 String requestData = "";
			 String responseData = "";
			 Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);
		}
		
	} 
	
	private void deletePhoto(String photoId) {
		http = new HttpConnection (delegate, context);
		http.setRequestedfor("DeletePhoto");
		// Both ids go into the URL path, user id from shared preferences first and then the photo
		// id, and no form parameters are set.
		http.setUrl("members/deletephoto/"+Common.getSharedPreferences(context, "userId")+"/"+photoId);
		http.setIsloading(true);
		http.execute("");
	}
	@Override
	public void httpResponse(String result, String requestedFor) throws Exception {
		if(requestedFor.equals("DeletePhoto")){
			
			// The reply body is not read; the progress dialog stops and the ServiceDetail fragment
			// held by ProfilePager reloads its data.
			Common.stopProgressDialouge(requestedFor);
			((ServiceDetail) ProfilePager.fragmentServiceDetail).getProfessionalDetail();
			
		}
	}
	static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);

				if (firstDisplay) {

					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				
				// The tag is the position set in getView; the cast unboxes the stored Integer.
				final int  position =  (int) imageView.getTag();
				if(isFor.equals("ProfessionalDetail")){
					ProfessionalDetail.allImages.set(position, loadedImage);
					imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 openedImagePosition = position;
						 openImage();				
					}
				});
				}
				if(isFor.equals("ServiceDetail")){
					// Fixes the image height at 65 dp, converted to pixels with the static
					// context.
					imageView.getLayoutParams().height = Common.dpToPx(context, 65);
				}
				
			}
			
		}
	}

	public class Holder {
		ImageView ivImage = (ImageView) rowView.findViewById(R.id.ivImage);
		ImageView ivDelete = (ImageView) rowView.findViewById(R.id.ivDelete);

		public Holder(View row) {
		}
	}
}
