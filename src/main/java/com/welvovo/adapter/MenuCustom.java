/*
 * Adapter for the navigation drawer: each row shows icons[position] and labels[position] from two
 * parallel arrays.
 */
package com.welvovo.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvovo.R;

/**
 * The drawer rows: an icon and a label each.
 */
public class MenuCustom extends ArrayAdapter<String>
{
	Activity context;
	String[] labels;
	Integer[] icons;

	public MenuCustom(Activity context, String[] labels, Integer[] icons, boolean flag)
	{
		// The row count comes from labels, so icons needs at least as many entries, or getView
		// throws.
		super(context, R.layout.list_drawer_menu, labels);
		this.context = context;
		this.labels = labels;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// A recycled row has both its image and its text overwritten, so nothing stale remains.
		if (row == null)
			row = context.getLayoutInflater().inflate(R.layout.list_drawer_menu, parent, false);
		((ImageView) row.findViewById(R.id.ivImage)).setImageResource(icons[position]);
		((TextView) row.findViewById(R.id.tvLable)).setText(labels[position]);
		return row;
	}
}
