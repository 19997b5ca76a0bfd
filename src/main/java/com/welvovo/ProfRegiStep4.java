/*
 * Lets a professional pick a photo from the device gallery and upload it to their profile gallery,
 * then shows the refreshed gallery in a grid. The upload button starts the picker. The picked
 * image's file path is resolved in onActivityResult, and if the file exists uploadImage sends it
 * as a multipart request. A successful upload triggers a profile fetch whose profile_photos array
 * feeds the grid adapter. The next button moves the registration pager on.
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvovo.adapter.GallaryImages;
import com.welvovo.common.Common;
import com.welvovo.common.ExpandableGridView;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.io.File;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfRegiStep4 extends MyFragment implements View.OnClickListener
{
	String TAG = "ProfRegiStep4";
	HttpConnection http;
	/**
	 * Written in onActivityResult and read by uploadImage, so a pick must complete before an
	 * upload.
	 */
	String profileImagePath;
	MyFragment myFragment = this;
	Button btnNext,btnUpload;
	ExpandableGridView gvImages;
	String url = "";
	LinearLayout llDemo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frg_prof_regi_step4, container, false);
		try
		{
			gvImages = (ExpandableGridView)rootView.findViewById(R.id.gvGallary);
			btnNext = (Button)rootView.findViewById(R.id.btnNext);
			btnUpload = (Button)rootView.findViewById(R.id.btnUpload);
			llDemo = (LinearLayout)rootView.findViewById(R.id.llDemo);
			btnNext.setOnClickListener(this);
			btnUpload.setOnClickListener(this);
			Localytics.tagEvent("Professional Registration Step 4 Screen");
		}
		catch(Exception e)
		{
			String requestUrl = "";
			String requestMethod = "ProfRegiStep4 > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
		return rootView;
	}
	
	private void getImages()
	{
		// Request code 1001 must match the check in onActivityResult, otherwise the result is
		// ignored.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1001);
	}
	
	private void uploadImage() throws Exception
	{
		url = "members/uploadgalaryimage/" + Common.getSharedPreferences(getActivity(), "userId");
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("updateGallaryImage");
		http.setIsloading(true);
		http.setUrl(url);
		// The builder sits in the static Common.mBuilder and is replaced on each upload. The
		// time-based boundary is given to both the builder and the connection so the header and
		// body agree.
		Common.mBuilder = MultipartEntityBuilder.create();
		Common.mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		String boundary = "-------------" + System.currentTimeMillis();
		Common.mBuilder.setBoundary(boundary); 
		
		// An empty path still sends the request, just without a file part.
		if(!profileImagePath.equals(""))
		{
			File file = new File(profileImagePath);
			// Spaces in the sent file name become hyphens, for example "my pic.jpg" becomes
			// "my-pic.jpg".
			String filename = file.getName().replace(" ", "-");
			Common.mBuilder.addBinaryBody("listbiz_gallery", file, ContentType.MULTIPART_FORM_DATA, filename);
		}
		http.setBuilder(Common.mBuilder, boundary);
		http.execute("");
	}
	
	private void getGallaryImages()
	{
		url = "members/getprofessionalprofiledetail/" + Common.getSharedPreferences(getActivity(), "userId");
		// The demo layout is hidden as soon as a gallery fetch starts, before the grid is filled.
		llDemo.setVisibility(View.GONE);
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getProfessionalDetail");
		http.setIsloading(true);
		http.setUrl(url);
		http.execute("");	
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);	
        // Cancelled picks, other request codes and a null result are all ignored.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 1001)
        {
            try
            {
	            Uri selectedImage = data.getData();
	        	String[] filePathColumn = {MediaStore.Images.Media.DATA}; 
	        	// Looks up the MediaStore DATA column to turn the content URI into a file path;
	        	// the finally block closes the cursor even if reading the row fails.
	        	Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		        try
		        {
		        	cursor.moveToFirst();
		        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        	profileImagePath = cursor.getString(columnIndex);
		        }
		        finally
		        {
		        	cursor.close();
		        }
		        File imgFile = new File(profileImagePath); 
				// Errors thrown by uploadImage are only printed to the log here, not passed to
				// Common.sendException.
				if(imgFile.exists())
				{
					try
					{
						uploadImage();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					Toast.makeText(getActivity(), "There is some Technical problem.", Toast.LENGTH_SHORT).show();
				}
            }
			catch(Exception e)
			{
				String requestUrl = "";
				String requestMethod = "ProfRegiStep4 > onAcitivityResult";
				String requestData = "";
				String responseData = "";
				Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
			}
		}
    }
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v)
	{
		try
		{
			switch (v.getId())
			{
				case R.id.btnUpload:
					getImages();
					break;
				case R.id.btnNext:
					// Moving on needs no upload; ProfRegiStep.setPage(4) is called directly.
					ProfRegiStep.setPage(4);
					break;
				default:
					break;
			}
		}
		catch(Exception e)
		{
			String requestUrl = "";
			String requestMethod = "ProfRegiStep4 > onClick";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}
			
	@Override
	public void processrequest(String response, String requestfor) throws Exception
	{
		try
		{
			// A successful upload chains into getGallaryImages, whose response arrives below as
			// getProfessionalDetail.
			if (requestfor.equals("updateGallaryImage"))
			{
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if(jObj.getBoolean("error") == false)
				{
					getGallaryImages();
				}
				else
				{
					Toast.makeText(getActivity(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
			if (requestfor.equals("getProfessionalDetail"))
			{
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if(jObj.getBoolean("error") == false)
				{
					// Expects the photos at data.profile_photos; the adapter gets the raw
					// JSONArray and this screen's TAG.
					JSONArray jArray = jObj.getJSONObject("data").getJSONArray("profile_photos");
					GallaryImages adap = new GallaryImages(getActivity(), jArray, TAG);
					gvImages.setAdapter(adap);
					gvImages.setExpanded(true);
				}
				else
				{
					Toast.makeText(getActivity(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception e)
		{
			String requestUrl = url;
			String requestMethod = "ProfRegiStep4 > processRequest";
			String requestData = "";
			String responseData = response;
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}
	
	@Override
	public void processFailure(int errorCode)
	{
		
	}
}
