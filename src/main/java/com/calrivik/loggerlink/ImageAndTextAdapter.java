/*
 * A list adapter whose rows show a string resource with a drawable to its left, built from an
 * array of ImageAndText pairs. Rows are inflated from the layout id given to the constructor. That
 * layout must hold a TextView with id label, and the drop-down path casts the row's root itself to
 * TextView.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ImageAndTextAdapter extends BaseAdapter {
	
	Context context;
    Resources resources;
    LayoutInflater inflater;
    int textViewResourceId;
	ImageAndText[] objects;
	
	/**
	 * Pairs one string resource id with one drawable resource id for a row.
	 */
	public static class ImageAndText
	{
		public ImageAndText(int stringResourceId, int imageResourceId) {
			this.stringResourceId = stringResourceId;
			this.imageResourceId = imageResourceId;
		}

		public int stringResourceId;
		public int imageResourceId;
	}

	public ImageAndTextAdapter(Context c, int textViewResourceId, ImageAndText[] objectData) {
		
		this.context = c;
	    this.inflater = LayoutInflater.from(context);
	    this.resources = context.getResources();
	    this.textViewResourceId = textViewResourceId;
	    this.objects = objectData;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Inflates a row only when no recycled view is supplied; otherwise the recycled view is
		// refilled.
		if (view == null) {
		    view = inflater.inflate(textViewResourceId, parent, false);
		}
		TextView textView = (TextView) view.findViewById(R.id.label);
		
		ImageAndText obj = objects[position];
		textView.setText(obj.stringResourceId);
		// Puts the image on the left; 0 means no drawable on the other three sides.
		textView.setCompoundDrawablesWithIntrinsicBounds(obj.imageResourceId, 0, 0, 0);

		return view;
	}
	
    @Override 
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) getView(position, convertView, parent);
        // Drop-down rows use text size 20 (scaled pixels by default) and the same padding in
        // pixels as ImageAdapter.
        textView.setTextSize(20);
        textView.setPadding(10, 14, 10, 14);
        return textView;
    }

	public int getCount() {
	    return this.objects.length;
	}
	
	public Object getItem(int position) {
	    return this.objects[position];
	}

	public long getItemId(int position) {
	    return position;
	}	
	
}
