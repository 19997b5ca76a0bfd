/*
 * Edits the signed-in user's profile: it fills a form from the "userDetail" JSON kept in shared
 * preferences, looks up addresses by postcode, takes a profile picture from the gallery or camera,
 * and saves everything as one multipart request. Button and dialog clicks all arrive at onClick,
 * which starts the matching request; processrequest then branches on the tag each sender set with
 * setRequestedfor. A successful save is followed by a fetch of the account info, which is stored
 * back into preferences and redrawn by fillUserData. State passes between steps through fields:
 * profileImagePath from onActivityResult to updateProfile, the postcode coordinates from a lookup
 * to the save, and allAddress from a lookup to the spinner's selection handler.
 */
package com.welvovo.others;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.professional.ProfessionalActivity;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams") 
public class UserProfile extends MyFragment implements View.OnClickListener {

	 /**
	  * Passed as the owner to every HttpConnection this fragment creates.
	  */
	 MyFragment myFragment = this;
	 HttpConnection http;
	 Button btnUpload, btnSave,  btnLookup;
		  
	 ArrayAdapter<String> addressAdapter;
	 EditText   etTelephone, etPostCode,etEmail ,etFirstName, etSurname, 
			   etAddress1 ,etAddress2,etAddress3,etBusinessName,etCity;
	 ImageView  ivProfile;
	/**
	 * Static so the static AnimateFirstDisplayListener can write it; it holds the last bitmap
	 * loaded by any instance of the listener.
	 */
	static  Bitmap profileImageBitmap = null; 
	 Spinner spAddress;
	 
	   
     private DisplayImageOptions options;
     private DisplayImageOptions optionsRounded;
     private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
     Dialog dialog;
	 /**
	  * Empty means no new picture was chosen, so updateProfile attaches no file; onActivityResult
	  * fills it with a local file path.
	  */
	 String profileImagePath = "";
	  
     /**
      * Display strings for the spinner, with " ," removed; this is the adapter's backing list, so
      * addressAdapter.clear() also empties it.
      */
     ArrayList<String> addresses = new ArrayList<String>();
	 /**
	  * Raw address strings kept index-aligned with addresses, so the spinner position can look up
	  * the unaltered text for parsing.
	  */
	 ArrayList<String> allAddress = new ArrayList<String>();
	 
	/**
	 * On the first lookup addressAdapter is still null, so the clearing step is skipped exactly
	 * once.
	 */
	boolean isForFirstTimeAddressAdapter = true;
  	/**
  	 * Coordinates from the last postcode lookup, used by updateProfile only when the device
  	 * location is null; they stay empty if no lookup was made.
  	 */
  	static String addressLatitude="",addressLongitude="";
	
    /**
     * Holds the path of the last request that set it, reported with any exception raised in
     * processrequest.
     */
    String url = "";
	public UserProfile(){};
	JSONObject userDetail;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_customer_profile,container, false);
		try{
		// Radius 1 is used for the form's own image view; optionsRounded, with radius 70, is used
		// for the host activity's header image.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defaultimage)
				.showImageForEmptyUri(R.drawable.defaultimage)
				.showImageOnFail(R.drawable.defaultimage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(1))
				.build();
		optionsRounded = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defaultimage)
				.showImageForEmptyUri(R.drawable.defaultimage)
				.showImageOnFail(R.drawable.defaultimage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(70))
				.build();

		 
		  etFirstName = (EditText) rootView.findViewById(R.id.etFirstName); 
		  etSurname = (EditText) rootView.findViewById(R.id.etLastName);
		  etPostCode = (EditText) rootView.findViewById(R.id.etPostCode); 
		  etTelephone = (EditText) rootView.findViewById(R.id.etTelephone);
		  etEmail = (EditText) rootView.findViewById(R.id.etEmail);
		  etAddress1 = (EditText) rootView.findViewById(R.id.etAddress1);
		  etAddress2 = (EditText) rootView.findViewById(R.id.etAddress2);
		  etAddress3 = (EditText) rootView.findViewById(R.id.etAddress3);
		  etCity = (EditText)rootView.findViewById(R.id.etCity);
		  etBusinessName = (EditText)rootView.findViewById(R.id.etBusinessName);

		  ivProfile = (ImageView) rootView.findViewById(R.id.ivProfile);
		  spAddress = (Spinner) rootView.findViewById(R.id.spAddress);
		   btnUpload = (Button) rootView.findViewById(R.id.btnUpload);
		   btnSave = (Button) rootView.findViewById(R.id.btnSave);
		   btnLookup = (Button) rootView.findViewById(R.id.btnLookup);

		   btnUpload.setOnClickListener(this);
   		   btnSave.setOnClickListener(this);
   		   btnLookup.setOnClickListener(this);

		  spAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			   @Override
			   public void onItemSelected(AdapterView<?> parent, View view,int index,long id) {
				   
				   String address3="";
				   
				   // Selected address is comma separated: lines 0-3, then city parts 4-5
				   String []mFullAddress = Common.addressParts(allAddress.get(index));
				   for(int i=0;i<mFullAddress.length;i++)
				   {
					   Log.v("UserProfile", "mFullAddress:"+mFullAddress[i]+":");
				   }
				   etAddress1.setText(mFullAddress[0].trim());
				   etAddress2.setText(mFullAddress[1].trim());

				   if(!Common.isStringEmpty(mFullAddress[2]))
					   address3 =mFullAddress[2].trim();

				   if(!Common.isStringEmpty(mFullAddress[3].trim()))
				   {
					   if(!Common.isStringEmpty(address3))
						   address3 = address3 +", "+mFullAddress[3].trim();
					   else
						   address3 = mFullAddress[3].trim();
				   }
				   // The city is parts 4 and 5 joined with ", " when part 4 is present, otherwise
				   // part 5 alone.
				   if(!Common.isStringEmpty(mFullAddress[4]) )
				   { 
					   String mCity =mFullAddress[4].trim();
					   Log.v("UserProfile", "mCity:"+mCity+":");

					   if(!Common.isStringEmpty(mFullAddress[5]))
							   mCity = mCity +", "+mFullAddress[5].trim();

					   Log.v("UserProfile", "mCity:"+mCity+":");
					   etCity.setText(mCity);
				   }
				   else
					   etCity.setText(mFullAddress[5].trim());
				    
				   etAddress3.setText(address3);
				   
				   Common.hideShowAddressFields(etAddress2);
				   Common.hideShowAddressFields(etAddress3);

			   }

			  @Override
			  public void onNothingSelected(AdapterView<?> parent) { 
			   
			  }
	   });
	// Runs after every view is bound, since it writes into all of them.
	fillUserData();
	  }
		catch(Exception e)
		{
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "UserProfile > onCreate";
			String requestData = "";
			String responseData = "";
			// The error is reported with a method label and the inflated view is still returned,
			// so a failure leaves a partly filled form rather than no view.
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData,
					responseData);
		}
	return rootView;
	}
	@Override
	public void onResume() {
	
		// The title is changed only in the customer flow.
		if(Common.getSharedPreferences(getActivity(), "firstPage").equals("Customer"))
			   CustomerActivity.changeTitle("CUSTOMER DETAILS");
		super.onResume();
	}
	
    
    /**
     * Both dialog buttons use this fragment as their listener, so their clicks land in onClick;
     * the dialog is kept in a field so onActivityResult can dismiss it after a picture arrives.
     */
    private void openGetImageDialog() 
	{
		 dialog = new Dialog(getActivity());
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(R.layout.dialog_get_image);
		 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		 Button  btnCapture=(Button)dialog.findViewById(R.id.btnCaptureImage);
		 Button btnGallary=(Button)dialog.findViewById(R.id.btnGetFromGallary);
		 btnCapture.setOnClickListener(this);
		 btnGallary.setOnClickListener(this); 
		 dialog.show();
    	
	}
    
    private void fillUserData()
    {
    	try
    	{ 
    		// Any missing key or malformed JSON throws and skips every later step; the error is
    		// reported by the catch below.
    		userDetail = new JSONObject( Common.getSharedPreferences(getActivity(),"userDetail"));
    		String username = userDetail.getString("user_name");
    		String address3 ="";
    		// The stored address is comma separated: part 0 fills the first field, part 1 the
    		// second, and every later non-blank part is joined into the third.
    		String []mFullAddress = userDetail.getString("user_address").split(",");

    		// The name splits at the first space, so "Ann Lee Ray" gives first name "Ann" and
    		// surname "Lee Ray"; with no space everything goes into the first name.
    		if(username.contains(" "))
    		{
    		String  firstname =username.substring(0, username.indexOf(" "));
    		String  lastname =	username.substring(username.indexOf(" ")+1);
     		etFirstName.setText(firstname);
     		etSurname.setText(lastname); 
    		}
    		else
    			etFirstName.setText(username);

    		   etPostCode.setText(userDetail.getString("user_postCode").toUpperCase(Locale.UK));
    		   etTelephone.setText(userDetail.getString("user_phone"));
    		   etEmail.setText(userDetail.getString("user_email"));
    		   etCity.setText(userDetail.getString("user_city"));
    		   etAddress1.setText(mFullAddress[0].trim());

    		   if(mFullAddress.length>1)
    		   etAddress2.setText(mFullAddress[1].trim());
    		   
    		   
    		   // Parts are appended untrimmed, and the joined result is trimmed once before use.
    		   for(int i =2;i<mFullAddress.length;i++)
    		   {
    			   if(!mFullAddress[i].trim().equals(""))
    			   {
    				   if(Common.isStringEmpty(address3))
    					   address3=mFullAddress[i];
            			else
            				 address3=address3+", "+mFullAddress[i];
    			   }
    		   }
    		   
    		   etAddress3.setText(address3.trim());
    		   Common.hideShowAddressFields(etAddress2);
    		   Common.hideShowAddressFields(etAddress3);

    		    // The same link is shown twice: rounded in the host activity's header, chosen by
    		    // the "firstPage" preference, and in this form's image view.
    		    if(!userDetail.getString("profile_image_link").equals("") && !userDetail.getString("profile_image_link").equals(null) )
				{
					if(Common.getSharedPreferences(getActivity(), "firstPage").equals("Customer"))
					ImageLoader.getInstance().displayImage(userDetail.getString("profile_image_link"), CustomerActivity.ivProfile, optionsRounded,animateFirstListener);
					else
						ImageLoader.getInstance().displayImage(userDetail.getString("profile_image_link"), ProfessionalActivity.ivProfile, optionsRounded,animateFirstListener);

					ImageLoader.getInstance().displayImage(userDetail.getString("profile_image_link"),  ivProfile,options,animateFirstListener);
				}
		
			// Customers never see the business name field; for others it is filled only when the
			// stored value is non-empty.
			if(Common.getSharedPreferences(getActivity(), "firstPage").equals("Customer"))
				etBusinessName.setVisibility(View.GONE);
			   else
			   {
				   if(!Common.isStringEmpty(userDetail.getString("business_name")))
				   etBusinessName.setText(userDetail.getString("business_name"));
			   }

			if(Common.getSharedPreferences(getActivity(), "firstPage").equals("Customer"))
				Localytics.tagEvent("Customer Details Screen");
    	}
    	catch(Exception e)
		{
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "UserProfile > fillUserData";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData,
					responseData);
		}
    	
    }
    /**
     * Every check runs even after one fails, rather than returning at the first failure; the email
     * pattern requires a final dot segment of at least two letters.
     */
    private boolean validateCredentials()
  	{
  		boolean isValid=true;
  		
  		if(Common.isInvalidEdittext(etFirstName,3))
  			isValid=false;
 
  		if (Common.isInvalidEdittext(etSurname,3))
  			isValid=false;
  		
  		if (Common.isInvalidEdittext(etTelephone,9))
  			isValid=false;
  		
  		if (Common.isInvalidEdittext(etPostCode,6))
  			isValid=false;
  	 	
  		if (!Common.isValidInput(etEmail,"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
  			isValid=false;

  		return isValid;
  	}
    /**
     * Builds the multipart body in the shared Common.mBuilder and hands it to the connection
     * together with the boundary it was given.
     */
    private void updateProfile() throws Exception
  	{
  		
  		url= "members/updateuseraccountinfo"; 
  		
  		http = new HttpConnection(myFragment,getActivity());
  		http.setRequestedfor("UpdateProfile");
  		http.setUrl(url);
  		http.setIsloading(true);
  		Common.mBuilder = MultipartEntityBuilder.create();
  		Common.mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
  
  		// A time-based boundary, for example "-------------" followed by the current milliseconds,
  		// is set on the builder and passed again to setBuilder.
  		String boundary =  "-------------" + System.currentTimeMillis();
  		Common.mBuilder.setBoundary(boundary);
  			  
  		// Rejoins the three address fields with ", ", skipping blank ones, in the same
  		// comma-separated form that fillUserData splits.
  		String mAddress = etAddress1.getText().toString().trim();

  	 	if(!etAddress2.getText().toString().trim().equals(""))
  		 mAddress = mAddress+", "+etAddress2.getText().toString().trim();

  	 	if(!etAddress3.getText().toString().trim().equals(""))
  	 		mAddress = mAddress+", "+etAddress3.getText().toString().trim();
  	 	  
  		if(!profileImagePath.equals(""))
   		{
   			File mFile = new File(profileImagePath);
   			// Spaces in the uploaded file name become hyphens, so "my photo.jpg" is sent as
   			// "my-photo.jpg".
   			String filename = mFile.getName().replace(" ", "-");
   			Common.mBuilder.addBinaryBody("profile_image",mFile, ContentType.MULTIPART_FORM_DATA, filename);
   		}
  		// The device location is preferred; if it is null, the coordinates from the last postcode
  		// lookup are sent instead.
  		Location mLocation =  Common.getLatLong(getActivity());

  		String mLatitude ="";
		String mLongitude ="";
  		
  		if(mLocation!=null)
		{
			mLatitude = String.valueOf( mLocation.getLatitude());
			mLongitude = String.valueOf( mLocation.getLongitude());
		}
		else
		{
			mLatitude =  addressLatitude;
			mLongitude = addressLongitude;
		}			
  		
  		ContentType mUtf8Text = ContentType.create("text/plain", "UTF-8");
  		Common.mBuilder.addTextBody("user_id",userDetail.getString("user_id"), mUtf8Text );
  		Common.mBuilder.addTextBody("first_name",etFirstName.getText().toString().trim(), mUtf8Text);
   		Common.mBuilder.addTextBody("last_name",etSurname.getText().toString().trim(), mUtf8Text);
	 	Common.mBuilder.addTextBody("email",etEmail.getText().toString(), mUtf8Text);
   		Common.mBuilder.addTextBody("address", mAddress, mUtf8Text);
  		Common.mBuilder.addTextBody("city", etCity.getText().toString().trim(), mUtf8Text);
  		Common.mBuilder.addTextBody("phone", etTelephone.getText().toString(), mUtf8Text);
   		Common.mBuilder.addTextBody("postcode",etPostCode.getText().toString().toUpperCase(Locale.UK), mUtf8Text);
   		Common.mBuilder.addTextBody("longitude",mLongitude, mUtf8Text);
   		Common.mBuilder.addTextBody("latitude",mLatitude, mUtf8Text);
    	Common.mBuilder.addTextBody("business_name",etBusinessName.getText().toString().trim(), mUtf8Text);
    	http.setBuilder(Common.mBuilder, boundary);
   		http.execute("");
   	 	
  	}
  	 
    /**
     * Called only after a successful save; it does not call setIsloading, and the progress dialog
     * opened for "UpdateProfile" is closed in processrequest under that tag.
     */
    private void getUserAccountInfo() {
		url = "members/getuseraccountinfo/"+Common.getSharedPreferences(getActivity(), "userId");   
		http = new HttpConnection(myFragment,getActivity());
		http.setRequestedfor("getUserAccountInfo");
		http.setUrl(url);
		 http.execute("");
	}
    
    /**
     * Sent as a GET whose URL is just the postcode, uppercased with spaces removed, so "ab1 2cd"
     * becomes "AB12CD".
     */
    private void getAddress() 
  	{		  
  		http  = new HttpConnection(myFragment,getActivity());
  		http.setRequestedfor("getAddress");
  		http.setIsloading(true);
  		http.setHttpGet(true);
  		http.setUrl(etPostCode.getText().toString().toUpperCase(Locale.UK).replace(" ", ""));
  		http.execute(""); 
  	}
    
    /**
     * Request code 1001 marks a gallery pick in onActivityResult; captureImage uses 1002.
     */
    private void  getImages()
	{
		Intent i = new Intent(Intent.ACTION_PICK,
				   MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		   startActivityForResult(i, 1001);
		
	}
      
public void captureImage()
{
	Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	startActivityForResult(takePicture, 1002);
}
 
/**
 * Saves the bitmap into the MediaStore images collection and returns the content Uri for that new
 * entry.
 */
public Uri getImageUri(Context inContext, Bitmap inImage) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null); 
    return Uri.parse(path);
}
   
/**
 * Reads the file path from the DATA column of the first row returned for the Uri.
 */
public String getRealPathFromURI(Uri uri) {
    Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null); 
    cursor.moveToFirst(); 
    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
    String path = cursor.getString(idx); 
    cursor.close(); 
    return path; 
}
   
   @Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
	try
	{
	// Gallery result: the picked image's file path comes from the DATA column, and the preview is
	// decoded only if that file exists.
	if (resultCode == Activity.RESULT_OK && data!= null && requestCode ==1001) 
	{
		Uri selectedImage = data.getData();

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		profileImagePath = cursor.getString(columnIndex);
		cursor.close();
		 
		File imgFile = new File(profileImagePath);
		if (imgFile.exists()) { 
				
			Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    ivProfile.setImageBitmap(imageBitmap);
		}
		dialog.dismiss();

	}
			
	// Camera result: the returned "data" extra holds only a bitmap, so it is written to the
	// MediaStore to obtain a file path that updateProfile can upload.
	if (resultCode == Activity.RESULT_OK&& data!= null && requestCode ==1002) 
	{
		
		Bitmap  imageBitmap= (Bitmap) data.getExtras().get("data");
		ivProfile.setImageBitmap(imageBitmap);
		
		Uri tempUri = getImageUri(getActivity(),imageBitmap); 
		profileImagePath = getRealPathFromURI(tempUri);
 		dialog.dismiss();

	}
	
}  
	catch(Exception e)
	{
		e.printStackTrace();
		String requestUrl = "";
		String requestMethod = "UserProfile > onActivityResult";
		String requestData = "";
		String responseData = "";
		Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData,
				responseData);
	}
	 
	
}
@Override
public void processrequest(String response, String requestfor) throws Exception {
	
	
	try
	{
		JSONObject jObj;
		
		// On success the account info is fetched and the progress dialog stays open; on an error
		// the dialog is closed and the server's message is shown.
		if(requestfor.equals("UpdateProfile"))
		{
			jObj =new JSONObject(response);
			if (!jObj.getBoolean("error")) 
			         getUserAccountInfo();
          else
          {
        	Common.stopProgressDialouge(requestfor);
        	Toast.makeText(getActivity(),jObj.getString("message"), Toast.LENGTH_SHORT).show();
          }

		}
	 
		 
		// Fresh account data replaces the stored "userDetail" and the form is redrawn from it.
		if(requestfor.equals("getUserAccountInfo"))
		{
			jObj =new JSONObject(response);
			if (!jObj.getBoolean("error"))
			{
				
				JSONObject jData = jObj.getJSONObject("data");
				Common.setSharedPreferences(getActivity(),"userDetail", jData.toString());
				fillUserData();
			}
			// Closes the dialog opened under the "UpdateProfile" tag, since this follow-up request
			// never opened its own.
			Common.stopProgressDialouge("UpdateProfile");
			Toast.makeText(getActivity(),"Your account info is updated.",Toast.LENGTH_SHORT).show();
		}
		
		if(requestfor.equals("getAddress"))
		{
			Common.stopProgressDialouge(requestfor);

			// Any response that is not a JSON object is treated as an unrecognised postcode.
			if(response.trim().startsWith("{"))
			{	
				jObj = new JSONObject(response);
				JSONArray jAddress = jObj.getJSONArray("Addresses");
				
				if(jAddress!=null)
				{
					if(! isForFirstTimeAddressAdapter)
					{
						allAddress.clear();
						addressAdapter.clear();
					}
					else
						isForFirstTimeAddressAdapter =false;
	
					// The coordinates are saved before the list is rebuilt, for use as the save
					// fallback.
					addressLatitude = 	String.valueOf( jObj.getDouble("Latitude"));
					addressLongitude = 	String.valueOf( jObj.getDouble("Longitude"));
					 
					
					int len = jAddress.length();
					for(int i=0; i<len; i++){
				       addresses.add(jAddress.get(i).toString().replace(" ,", ""));
				       allAddress.add(jAddress.get(i).toString());
				    }
				
					// A new adapter is built on every lookup, replacing the previous one on the
					// spinner.
					addressAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_services_singleline_14sp, addresses);
					addressAdapter.setDropDownViewResource(R.layout.list_services_14sp);
					spAddress.setAdapter(addressAdapter);
				}		
				else
			    	Common.showalert("Post code is not recognisable.", getActivity());
					
			}
			else
				Common.showalert("Post code is not recognisable.", getActivity());
		}	}
	catch(Exception e)
	{
		e.printStackTrace();
		String requestUrl = this.url;
		String requestMethod = "UserProfile > processRequest > "+requestfor;
		String requestData = "";
		String responseData = "";
		Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData,
				responseData);
	}
	
	
}
@Override
public void processFailure(int errorCode) {


}

@SuppressLint("NewApi")
@Override
public void onClick(View v) {
 	try
	{
		switch (v.getId() )
		{

		case R.id.btnGetFromGallary:

			 getImages();
		 	break;
			 
		case R.id.btnCaptureImage:

			  captureImage();
			  break;
		case R.id.btnLookup:

			// A blank postcode makes no lookup at all.
			if(!etPostCode.getText().toString().trim().equals(""))
				 getAddress();
			 break;
		case R.id.btnUpload:

			openGetImageDialog();
			 break;
		case R.id.btnSave: 

    		// Nothing is sent unless every field check passes; exceptions thrown while building
    		// the request are reported by the catch below.
    		if(validateCredentials())
      		updateProfile();
    		
			break;
		}
	}
	 
	catch(Exception e)
	{
		e.printStackTrace();
		String requestUrl = "";
		String requestMethod = "UserProfile > onClick";
		String requestData = "";
		String responseData = "";
		Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData,
				responseData);
	}
	
}

 /**
  * Fades an image in for 500 ms only the first time its URI finishes loading; the static,
  * synchronized list records shown URIs for every listener instance.
  */
 private static class AnimateFirstDisplayListener extends
		SimpleImageLoadingListener {

	final static List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		if (loadedImage != null) {

			// Every successful load overwrites the shared bitmap, including loads for the header
			// image view.
			profileImageBitmap = loadedImage;

			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}

  
}
