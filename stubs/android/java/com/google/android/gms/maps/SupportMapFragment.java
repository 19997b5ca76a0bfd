// Stand-in for Google Maps' SupportMapFragment (old API with getMap()): a blank view and a GoogleMap that keeps state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap()
	{
		if (getView() == null)
			return null;
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
