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
    private LoggerDate newDateTime;
    boolean settingClock;
    private DateFormat timeStampFormat = DateFormat.getDateTimeInstance(3, 2);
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
        Calendar instance = Calendar.getInstance();
        instance.setTime(this.newDateTime.to_calendar().getTime());
        TimePickerDialogFragment.newInstance(instance.get(11), instance.get(12)).show(getSupportFragmentManager(), "timePicker");
    }

    @Override // com.calrivik.loggerlink.TimePickerDialogFragment.TimePickerListener
    public void onTimeSet(int i, int i2) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(this.newDateTime.to_calendar().getTime());
        DatePickerDialogFragment.newInstance(instance.get(1), instance.get(2), instance.get(5)).show(getSupportFragmentManager(), "datePicker");
        this.newDateTime.set_time(i, i2, 0L, 0L);
        updateNewTime();
    }

    @Override // com.calrivik.loggerlink.DatePickerDialogFragment.DatePickerListener
    public void onDateSet(int i, int i2, int i3) {
        this.newDateTime.set_date(i, i2 + 1, i3);
        updateNewTime();
    }

    private void SetClock() {
        this.settingClock = true;
        try {
            // Clock adjustment is given in nanoseconds
            Station.getInstance().datalogger.add_transaction(new ClockSetTran(this, (this.newDateTime.get_secs_since_1990() - this.loggerTime.get_secs_since_1990()) * 1000000000L));
        } catch (Exception e) {
            Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
        }
    }

    private void CheckClock() {
        try {
            Station.getInstance().datalogger.add_transaction(new ClockSetTran(this, 0L));
        } catch (Exception e) {
            Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
        }
    }

    @Override // com.calrivik.pakbus.ClockSetClient
    public void on_complete(ClockSetTran clockSetTran, int i) throws Exception {
        String str = "";
        if (i == 0) {
            str = getString(R.string.unknown_error);
        } else if (i == 2) {
            finish();
        } else if (i == 3) {
            str = getString(R.string.connection_failed);
        } else if (i == 4) {
            str = getString(R.string.port_failed);
        } else if (i == 5) {
            str = getString(R.string.comm_timeout);
        } else if (i == 6) {
            str = getString(R.string.unroutable);
        } else if (i == 7) {
            str = getString(R.string.unsupported_transaction);
        } else if (i == 8) {
            new SecurityCodeDialog(this).show();
        } else if (i == 9) {
            str = getString(R.string.encryption_required);
        } else if (i == 10) {
            str = getString(R.string.invalid_encryption_key);
        }
        if (i == 1) {
            this.loggerTime = clockSetTran.get_logger_time();
            if (!this.settingClock) {
                CheckClock();
            }
        } else if (Station.isCommFailureMessage(this, str)) {
            Utility.showCustomToast(this, getString(R.string.communication_failure), str);
        } else if (!str.equals("")) {
            Utility.showToast(this, getString(R.string.check_failed) + " " + str);
        }
    }

    private void updateNewTime() {
        ((TextView) findViewById(R.id.textViewNewTime)).setText(this.timeStampFormat.format(this.newDateTime.to_calendar().getTime()));
    }

    private void updateCurrentTime() {
        TextView textView = (TextView) findViewById(R.id.textViewCurrentTime);
        LoggerDate loggerDate = this.loggerTime;
        if (loggerDate != null) {
            textView.setText(this.timeStampFormat.format(loggerDate.to_calendar().getTime()));
        }
    }

    private void startCurrentTimeUpdating() {
        updateCurrentTime();
        this.updateHandler = new Handler() {

            public void handleMessage(Message message) {
                super.handleMessage(message);
                SetClockActivity.this.updateCurrentTime();
            }
        };
        new Thread(new Runnable() {

            public void run() {
                while (!SetClockActivity.this.isDestroyed()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SetClockActivity.this.updateHandler.sendMessage(SetClockActivity.this.updateHandler.obtainMessage());
                }
            }
        }).start();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.set).setShowAsAction(1);
        menu.add(0, 2, 0, R.string.cancel).setShowAsAction(1);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        int itemId = menuItem.getItemId();
        if (itemId != 1) {
            if (itemId == 2) {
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

    @Override // com.calrivik.loggerlink.SecurityCodeDialog.SecurityDialogListener
    public void onSecurityOkClick() {
        if (this.settingClock) {
            SetClock();
        } else {
            CheckClock();
        }
    }

    @Override // com.calrivik.loggerlink.SecurityCodeDialog.SecurityDialogListener
    public void onSecurityCancelClick() {
        onBackPressed();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("settingClock", this.settingClock);
        bundle.putSerializable("newDateTime", this.newDateTime);
    }
}
