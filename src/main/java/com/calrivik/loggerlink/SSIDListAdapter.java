package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SSIDListAdapter extends ArrayAdapter<String> {
    private final Activity myActivity;
    private final List<String> networkList;

    public SSIDListAdapter(Activity activity, List<String> list) {
        super(activity, R.layout.ssid_setting_layout, list);
        this.myActivity = activity;
        this.networkList = list;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        View inflatedView;
        LayoutInflater layoutInflater = this.myActivity.getLayoutInflater();
        if (view == null) {
            inflatedView = layoutInflater.inflate(R.layout.ssid_setting_layout, null, true);
        } else {
            inflatedView = view;
        }
        String str = this.networkList.get(i);
        try {
            // Entries hold four fields separated by '*'
            int indexOf = str.indexOf("*");
            String substring = str.substring(0, indexOf);
            String substring2 = str.substring(indexOf + 1, str.length());
            int indexOf2 = substring2.indexOf("*");
            String substring3 = substring2.substring(0, indexOf2);
            String substring4 = substring2.substring(indexOf2 + 1, substring2.length());
            int indexOf3 = substring4.indexOf("*");
            substring4.substring(0, indexOf3);
            String substring5 = substring4.substring(indexOf3 + 1, substring4.length());
            ((TextView) inflatedView.findViewById(R.id.tv_ssid_setting)).setText(substring);
            String sb = (substring3 + "") + " dBM";
            ((TextView) inflatedView.findViewById(R.id.tv_signal)).setText(sb);
            ImageView imageView = (ImageView) inflatedView.findViewById(R.id.iv_encrypted);
            if (substring5.equals("1")) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            int intValue = Integer.valueOf(substring3).intValue();
            ImageView imageView2 = (ImageView) inflatedView.findViewById(R.id.iv_signal_strength);
            if (intValue >= -50) {
                imageView2.setImageResource(R.drawable.ic_wifi_high);
            } else if (intValue >= -60) {
                imageView2.setImageResource(R.drawable.ic_wifi_high);
            } else if (intValue >= -70) {
                imageView2.setImageResource(R.drawable.ic_wifi_medium);
            } else if (intValue >= -80) {
                imageView2.setImageResource(R.drawable.ic_wifi_low);
            } else {
                imageView2.setImageResource(R.drawable.ic_wifi_none);
            }
        } catch (Exception e) {
        }
        return inflatedView;
    }
}
