// Stand-in for Google Maps' GoogleMap: keeps its markers and camera target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public interface CancelableCallback
	{
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<>();
	private LatLng cameraTarget;
	private float cameraZoom;

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update)
	{
		if (update.target != null)
			cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	/**
	 * Ignores durationMs and calls onFinish at once; Google Maps animates over that time, then
	 * calls it.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
	{
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public List<Marker> getMarkers()
	{
		return markers;
	}

	public LatLng getCameraTarget()
	{
		return cameraTarget;
	}

	public float getCameraZoom()
	{
		return cameraZoom;
	}
}
