/*
 * A list adapter that shows each drawable resource id from the given array as one ImageView, with
 * extra padding in the drop-down list. getView reuses convertView by casting it to ImageView.
 * getItem returns the id itself, and getItemId returns the position.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
	
	Context context;
    Resources resources;
    LayoutInflater inflater;
	int[] imageResIds;


	public ImageAdapter(Context c, int[] destinationImages) {
		
		this.context = c;
	    this.inflater = LayoutInflater.from(context);
	    this.resources = context.getResources();
	    this.imageResIds = destinationImages;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    ImageView imageView;
	    if (convertView != null) {
	        imageView = (ImageView) convertView;
	    }
	    else {
	        imageView = new ImageView(context);
	    }

	    imageView.setImageResource(imageResIds[position]);
	    return imageView;
	}
	
    @Override 
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reuses getView, then adds pixel padding of 10 left and right and 14 top and bottom to
        // each drop-down row.
        ImageView imageView = (ImageView) getView(position, convertView, parent);
        imageView.setPadding(10, 14, 10, 14);
        return imageView;
    }

	public int getCount() {
	    return this.imageResIds.length;
	}
	
	public Object getItem(int position) {
	    // Returns the resource id, boxed as Integer.
	    return imageResIds[position];
	}

	public long getItemId(int position) {
	    return position;
	}	
	
}
