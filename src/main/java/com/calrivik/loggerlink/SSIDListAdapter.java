/*
 * Fills one list row per scanned wireless network from a string entry, showing its name, its
 * signal in dBm, a lock icon when encrypted and a strength icon chosen from the signal value.
 * getView reuses the row view it is handed, or inflates ssid_setting_layout, then splits the entry
 * at '*' and sets each view.
 */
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
    /**
     * Same list handed to the superclass; getView reads each entry from it by position.
     */
    private final List<String> networkList;

    public SSIDListAdapter(Activity myActivity, List<String> networkList) {
        super(myActivity, R.layout.ssid_setting_layout, networkList);
        this.myActivity = myActivity;
        this.networkList = networkList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View inflatedView;
        LayoutInflater layoutInflater = this.myActivity.getLayoutInflater();
        if (view == null) {
            // A recycled row is reused as it is, so each value set below overwrites what the
            // previous entry showed.
            inflatedView = layoutInflater.inflate(R.layout.ssid_setting_layout, null, true);
        } else {
            inflatedView = view;
        }
        String str = this.networkList.get(position);
        try {
            // Entries hold four fields separated by '*': name, signal, channel, encrypted
            int n = str.indexOf("*");
            // Example: "Home*-55*6*1" gives name Home, signal -55, channel 6 and encrypted 1. A
            // missing '*' makes indexOf return -1, so substring throws and the catch ends the
            // update.
            String networkName = str.substring(0, n);
            str = str.substring(n + 1);
            n = str.indexOf("*");
            String signal = str.substring(0, n);
            str = str.substring(n + 1);
            n = str.indexOf("*");
            String channel = str.substring(0, n);
            String encrypted = str.substring(n + 1);
            ((TextView) inflatedView.findViewById(R.id.tv_ssid_setting)).setText(networkName);
            ((TextView) inflatedView.findViewById(R.id.tv_signal)).setText(signal + " dBM");
            ImageView imageView = (ImageView) inflatedView.findViewById(R.id.iv_encrypted);
            if (encrypted.equals("1")) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            // A signal that is not an integer throws here, so the strength icon is left as it was.
            int strength = Integer.parseInt(signal);
            ImageView imageView2 = (ImageView) inflatedView.findViewById(R.id.iv_signal_strength);
            // Thresholds in dBm: -60 and above both use the high icon. For example, -65 gives
            // medium, -75 gives low and -85 gives none.
            if (strength >= -50) {
                imageView2.setImageResource(R.drawable.ic_wifi_high);
            } else if (strength >= -60) {
                imageView2.setImageResource(R.drawable.ic_wifi_high);
            } else if (strength >= -70) {
                imageView2.setImageResource(R.drawable.ic_wifi_medium);
            } else if (strength >= -80) {
                imageView2.setImageResource(R.drawable.ic_wifi_low);
            } else {
                imageView2.setImageResource(R.drawable.ic_wifi_none);
            }
        } catch (Exception e) {
        }
        return inflatedView;
    }
}
