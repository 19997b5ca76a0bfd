package com.welvovo.common;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its parent fragment (else its activity) when the map can be used.
 */
public class CustomMapFragment extends SupportMapFragment
{
	public interface OnMapReadyListener
	{
		void onMapReady();
	}

	public static CustomMapFragment newInstance()
	{
		return new CustomMapFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getParentFragment() instanceof OnMapReadyListener)
			((OnMapReadyListener) getParentFragment()).onMapReady();
		else if (getActivity() instanceof OnMapReadyListener)
			((OnMapReadyListener) getActivity()).onMapReady();
	}
}
