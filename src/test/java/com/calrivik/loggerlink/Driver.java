package com.calrivik.loggerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Plays the user and the host: starts screens as the app asks, hands back results, waits for the link. */
final class Driver {
    private Driver() {
    }

    /** The launcher, the splash delay, then the logger list. */
    static LoggerListActivity startApp() {
        freshProcess();
        SERVICES.clear();
        // the device's storage is mounted and its Wi-Fi on
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.WIFI_ON, 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return next(splash, LoggerListActivity.class);
    }

    /** Drops the app's singletons, as a new process of the app starts without them. */
    static void freshProcess() {
        try {
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Class<?> c : new Class<?>[] {Station.class, ApplicationPrefs.class, USBConnection.class, CsiFileIndex.class,
                HistoricSetup.class, OfflineGraphSetup.class}) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == c) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** Starts the activity that from asked for last, which must be of class cls. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, parcelled(intent)).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** The controller of an activity that next() started, to move it through its lifecycle. */
    static ActivityController<?> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** A copy of an intent as another activity receives it, its extras serialized and read back. */
    static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        assertEquals("not finished", true, finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                parcelled(shadowOf(finished).getResultIntent()));
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lays a list out so that its rows exist, as the screen would. */
    static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses a row of a list and picks an item of the context menu that shows. */
    static void contextMenu(ListView list, int row, int item) {
        laidOut(list).getChildAt(row).performLongClick();
        dialog().getListView().performItemClick(null, item, 0);
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static final Map<String, ServiceController<?>> SERVICES = new java.util.HashMap<>();

    /** Plays the host for services: creates and starts those the app started, destroys those it stopped. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = SERVICES.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                SERVICES.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<?> service = SERVICES.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (java.util.Iterator<ServiceController<?>> it = SERVICES.values().iterator(); it.hasNext(); ) {
            ServiceController<?> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
    }

    /** Runs the main looper and the services until the condition holds, as the link's thread delivers its messages. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) break;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A stand-in datalogger on free ports, with the given options. */
    static com.calrivik.standin.StandInLogger standIn(String... options) throws java.io.IOException {
        String[] args = new String[options.length + 4];
        args[0] = "--port";
        args[1] = "0";
        args[2] = "--discovery-port";
        args[3] = "0";
        System.arraycopy(options, 0, args, 4, options.length);
        return new com.calrivik.standin.StandInLogger(args).start();
    }

    /** Taps a logger in the list, answers the first-time prevent-sleep question, and waits for the outcome. */
    static MainConnectedActivity connect(LoggerListActivity list, int row) {
        ListView loggers = laidOut((ListView) list.findViewById(R.id.loggerListView));
        loggers.performItemClick(loggers.getChildAt(row), row, loggers.getItemIdAtPosition(row));
        AlertDialog question = dialog();
        if (question != null && question.isShowing()
                && list.getString(R.string.ask_prevent_sleep).equals(shadowOf(question).getMessage().toString())) {
            press(question, AlertDialog.BUTTON_NEGATIVE);
        }
        waitFor("the connection's outcome", () -> shadowOf(list).peekNextStartedActivity() != null
                || Station.getInstance().connectionState == Station.ConnectionState.disconnected);
        if (shadowOf(list).peekNextStartedActivity() == null) return null;
        return next(list, MainConnectedActivity.class);
    }

    /** The title and reason of the custom toast that the app shows for a failure. */
    static String failureToast() {
        View view = org.robolectric.shadows.ShadowToast.getLatestToast().getView();
        return ((android.widget.TextView) view.findViewById(R.id.text)).getText() + ": "
                + ((android.widget.TextView) view.findViewById(R.id.description)).getText();
    }

    /**
     * Sends a file to the stand-in and, with a command, runs a file control on it (6 compiles and runs a
     * program), as another client of the logger would, over a link of its own; returns the last result.
     */
    static int toStandIn(com.calrivik.standin.StandInLogger logger, String name, byte[] content, int command) throws Exception {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", logger.port())) {
            com.calrivik.pakbus.Network network = new com.calrivik.pakbus.Network((short) 4090,
                    socket.getInputStream(), socket.getOutputStream());
            com.calrivik.pakbus.Datalogger other = new com.calrivik.pakbus.Datalogger((short) 1, (short) 0);
            network.add_station(other);
            int[] result = {-1};
            com.calrivik.pakbus.FileControlTran control = new com.calrivik.pakbus.FileControlTran(
                    (t, code, holdOff) -> result[0] = code, command, name);
            if (content == null) {
                other.add_transaction(control);
            } else {
                other.add_transaction(new com.calrivik.pakbus.SendFileTran(new com.calrivik.pakbus.SendFileClient() {
                    @Override
                    public boolean on_progress(com.calrivik.pakbus.SendFileTran tran, int total, int sent) {
                        return true;
                    }

                    @Override
                    public void on_complete(com.calrivik.pakbus.SendFileTran tran, int code) {
                        result[0] = code;
                        try {
                            if (command > 0) other.add_transaction(control);
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                }, new java.io.ByteArrayInputStream(content), name));
            }
            long end = System.currentTimeMillis() + 30000;
            while ((result[0] < 0 || (command > 0 && result[0] == 0)) && System.currentTimeMillis() < end) {
                network.check_state();
                Thread.sleep(20);
            }
            return result[0];
        }
    }

    /** Sends a program to the stand-in and compiles and runs it, keeping the data. */
    static int loadProgram(com.calrivik.standin.StandInLogger logger, String name, String text) throws Exception {
        return toStandIn(logger, name, text.getBytes(), 6);
    }
}
