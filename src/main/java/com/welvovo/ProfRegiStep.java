/*
 * Runs a multi-step professional registration screen: a custom view pager holds the step pages and
 * an indicator image shows which of five steps is current. The pager, indicator and current
 * position are static, so setPage can change steps without an instance and onResume can restore
 * the last step. Back, whether from the on-screen arrow or from the activity, steps back one page
 * until step 0, then falls through to normal back handling.
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvovo.adapter.RegistratoinPager;
import com.welvovo.common.Common;
import com.welvovo.common.MyFragment;
import com.welvovo.common.NonSwipeableViewPager;

public class ProfRegiStep extends MyFragment implements View.OnClickListener {

	Context context;
	RegistratoinPager  defaultPagerAdapter;
	static NonSwipeableViewPager defaultViewpager;
	/**
	 * Reset to 0 on each onCreateView, so a newly built screen starts at the first step.
	 */
	static int currentItemPosition=0;
	boolean isForFirstTime =true;
	static ImageView ivTab,ivBack;
	FragmentManager manager;
	MyFragment myFragment=this;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_registration,container, false);
		
		try
		{
			
			
			
			defaultViewpager= (NonSwipeableViewPager) view.findViewById(R.id.viewpager_default);
			ivTab=(ImageView) view.findViewById(R.id.ivTab);
			ivBack=(ImageView) view.findViewById(R.id.ivBack);
			
			
			manager = (getActivity()).getSupportFragmentManager();
		    defaultPagerAdapter = new RegistratoinPager(manager);
		    defaultViewpager.setAdapter(defaultPagerAdapter);
		    currentItemPosition=0;
		    
		    ivBack.setOnClickListener(this);
		    
		}
		
		catch(Exception ex)
		{
			Common.sendException(getActivity(), ex, "", "ProfRegiStep > onCreate", "", "");
		}
		
		return view;
	}
	@Override
	public void onResume() {

		// Refreshes the pages, then reapplies the saved step so the pager and the indicator agree
		// after the fragment resumes.
		defaultPagerAdapter.notifyDataSetChanged();
		setPage(currentItemPosition);
		super.onResume();
	}
	public static void setPage(int i)
	{
		defaultViewpager.setCurrentItem(i);
		currentItemPosition=i;
		// Positions 0 to 4 show step1 to step5; any other value moves the pager but leaves the
		// indicator image unchanged.
		switch(i)
		{
			case 0:
				ivTab.setImageResource(R.drawable.step1);
				break;
			case 1:
				ivTab.setImageResource(R.drawable.step2);
				break;
			case 2:
				ivTab.setImageResource(R.drawable.step3);
				break;
			case 3:
				ivTab.setImageResource(R.drawable.step4);
				break;
			case 4:
				ivTab.setImageResource(R.drawable.step5);
				break;
			default:
				break;
			
		}
		
	}
	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {
		
	}
	@Override
	public void processFailure(int errorCode) {
		
		
	}
	public void onBackPressed(){
		if(currentItemPosition>0){
			setPage(currentItemPosition-1);	
	    } else {
	    	// When the host is MainActivity, its handler finds no step to go back to and uses
	    	// default back behaviour, so this call does not loop back here.
	    	getActivity().onBackPressed();
	    }
		
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
			case R.id.ivBack :
				onBackPressed();
				break;
				
		}
		
	}

	
	
	
}
