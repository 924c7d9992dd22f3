/*
 * Supplies color swatches from an int array to an adapter view. Position is both the item id and
 * the index into colors, getItem returns the color value, and getPosition looks up a color's
 * index.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ColorAdapter extends BaseAdapter
{
	Context context;
	LayoutInflater inflater;
	Resources resources;
	int[] colors;
	
	public ColorAdapter(Context context, int[] colors)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		this.colors = colors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		// A recycled view is reused, and only its background color is reset.
		if (convertView == null)
		{
			view = (View) inflater.inflate(R.layout.color, parent, false);
		}
		else 
		{
			view = convertView;
		}

		((ImageView)view.findViewById(R.id.colorView)).setBackgroundColor(colors[position]);
		
		return view;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		ImageView view = (ImageView) getView(position, convertView, parent);
		// Drop-down entries get the same swatch with 10 pixels of padding on each side.
		view.setPadding(10, 10, 10, 10);
		return view;
	}
	
	@Override
	public int getCount()
	{
		return colors.length;
	}

	@Override
	public Object getItem(int position)
	{
		return colors[position];
	}
	
	/**
	 * Returns the first index holding this color; for a duplicate the later copies are never
	 * found, and it returns -1 if the color is absent.
	 */
	public int getPosition(int color)
	{
		for (int i=0; i<colors.length; i++)
		{
			if (colors[i] == color)
				return i;
		}
		return -1;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

}
