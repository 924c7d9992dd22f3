/*
 * Screen that reads the datalogger's clock and lets the user pick a new date and time to set it
 * to. Clock transactions go through the shared Station datalogger. A zero adjustment is used for
 * checking, and its reply supplies the logger time. A nonzero adjustment shifts the clock by the
 * difference between the picked time and the last reading. Until a set is requested, each
 * successful check queues another. A one-second background loop redraws the last reading, and the
 * security dialog reruns whichever request was refused.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calrivik.pakbus.ClockSetClient;
import com.calrivik.pakbus.ClockSetTran;
import com.calrivik.pakbus.LoggerDate;

import java.text.DateFormat;
import java.util.Calendar;

public class SetClockActivity extends ConnectedFragmentActivity implements ClockSetClient, TimePickerDialogFragment.TimePickerListener, DatePickerDialogFragment.DatePickerListener, SecurityCodeDialog.SecurityDialogListener {
    private static final int CANCEL_MENUITEM = 2;
    private static final int SET_MENUITEM = 1;
    private LoggerDate loggerTime;
    /**
     * Time the user picked, starting at the phone's current time; it survives recreation through
     * the saved state, while loggerTime is read again.
     */
    private LoggerDate newDateTime;
    /**
     * Decides which request the security dialog repeats, and stops the repeated checks once a set
     * is sent.
     */
    boolean settingClock;
    private DateFormat timeStampFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    private Handler updateHandler;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.set_clock));
        }
        setContentView(R.layout.setclock_layout);
        if (bundle != null) {
            this.newDateTime = (LoggerDate) bundle.getSerializable("newDateTime");
            this.settingClock = bundle.getBoolean("settingClock");
        } else {
            this.newDateTime = new LoggerDate(Calendar.getInstance().getTime());
            this.settingClock = false;
        }
        updateNewTime();
        CheckClock();
        startCurrentTimeUpdating();
    }

    public void changeClockHandler(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.newDateTime.to_calendar().getTime());
        TimePickerDialogFragment.newInstance(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).show(getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.newDateTime.to_calendar().getTime());
        DatePickerDialogFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getSupportFragmentManager(), "datePicker");
        // The date picker is opened before the picked hour and minute are stored, with both
        // remaining fields set to zero.
        this.newDateTime.set_time(hourOfDay, minute, 0L, 0L);
        updateNewTime();
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        // The picker was seeded with the zero-based Calendar.MONTH, so one is added before
        // set_date.
        this.newDateTime.set_date(year, month + 1, day);
        updateNewTime();
    }

    private void SetClock() {
        this.settingClock = true;
        // The seconds difference is multiplied by 1e9, so a pick 90 s ahead of the logger sends
        // 90,000,000,000. loggerTime must already hold a reading; otherwise the exception is
        // caught and logged.
        try {
            // Clock adjustment is given in nanoseconds
            Station.getInstance().datalogger.add_transaction(new ClockSetTran(this, (this.newDateTime.get_secs_since_1990() - this.loggerTime.get_secs_since_1990()) * 1000000000L));
        } catch (Exception e) {
            Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
        }
    }

    private void CheckClock() {
        try {
            // Sends a zero adjustment; on_complete keeps the logger time from the reply.
            Station.getInstance().datalogger.add_transaction(new ClockSetTran(this, 0L));
        } catch (Exception e) {
            Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
        }
    }

    @Override
    public void on_complete(ClockSetTran tran, int result) throws Exception {
        String message = "";
        // Result 1 is success, 2 closes the screen and 8 opens the security dialog; the other
        // listed codes choose a message. Results 2 and 8 and any unlisted code leave the message
        // empty.
        if (result == 0) {
            message = getString(R.string.unknown_error);
        } else if (result == 2) {
            finish();
        } else if (result == 3) {
            message = getString(R.string.connection_failed);
        } else if (result == 4) {
            message = getString(R.string.port_failed);
        } else if (result == 5) {
            message = getString(R.string.comm_timeout);
        } else if (result == 6) {
            message = getString(R.string.unroutable);
        } else if (result == 7) {
            message = getString(R.string.unsupported_transaction);
        } else if (result == 8) {
            new SecurityCodeDialog(this).show();
        } else if (result == 9) {
            message = getString(R.string.encryption_required);
        } else if (result == 10) {
            message = getString(R.string.invalid_encryption_key);
        }
        if (result == 1) {
            this.loggerTime = tran.get_logger_time();
            if (!this.settingClock) {
                // Until a set is requested, each reply queues another check, which keeps
                // loggerTime refreshed from the logger.
                CheckClock();
            }
        } else if (Station.isCommFailureMessage(this, message)) {
            Utility.showCustomToast(this, getString(R.string.communication_failure), message);
        } else if (!message.equals("")) {
            Utility.showToast(this, getString(R.string.check_failed) + " " + message);
        }
    }

    private void updateNewTime() {
        ((TextView) findViewById(R.id.textViewNewTime)).setText(this.timeStampFormat.format(this.newDateTime.to_calendar().getTime()));
    }

    private void updateCurrentTime() {
        TextView textView = (TextView) findViewById(R.id.textViewCurrentTime);
        // Nothing is shown until the first reply arrives.
        if (this.loggerTime != null) {
            textView.setText(this.timeStampFormat.format(this.loggerTime.to_calendar().getTime()));
        }
    }

    private void startCurrentTimeUpdating() {
        updateCurrentTime();
        // Created on the main thread in onCreate, so handleMessage updates the view on the UI
        // thread.
        this.updateHandler = new Handler() {

            public void handleMessage(Message message) {
                super.handleMessage(message);
                updateCurrentTime();
            }
        };
        new Thread(new Runnable() {

            public void run() {
                // Ticks once a second until the activity is destroyed. Each tick only redraws
                // loggerTime, which changes only when a reply arrives.
                while (!isDestroyed()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    updateHandler.sendMessage(updateHandler.obtainMessage());
                }
            }
        }).start();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, SET_MENUITEM, 0, R.string.set).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, CANCEL_MENUITEM, 0, R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // When the superclass handles the item, false is returned and the items below are not
        // checked.
        if (super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        int itemId = menuItem.getItemId();
        // Set sends the adjustment, Cancel closes the screen, home acts like Back, and any other
        // item is not handled.
        if (itemId != SET_MENUITEM) {
            if (itemId == CANCEL_MENUITEM) {
                finish();
                return true;
            } else if (itemId != android.R.id.home) {
                return false;
            } else {
                onBackPressed();
                return true;
            }
        } else {
            SetClock();
            return true;
        }
    }

    @Override
    public void onSecurityOkClick() {
        // Repeats whichever request was refused, as recorded by settingClock.
        if (this.settingClock) {
            SetClock();
        } else {
            CheckClock();
        }
    }

    @Override
    public void onSecurityCancelClick() {
        onBackPressed();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys match the ones read back in onCreate.
        bundle.putBoolean("settingClock", this.settingClock);
        bundle.putSerializable("newDateTime", this.newDateTime);
    }
}
