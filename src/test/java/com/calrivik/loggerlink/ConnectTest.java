package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static com.calrivik.loggerlink.LoggerListTest.addTcp;
import static com.calrivik.loggerlink.LoggerListTest.external;
import static com.calrivik.loggerlink.LoggerListTest.openAdd;
import static com.calrivik.loggerlink.LoggerListTest.stored;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calrivik.standin.StandInLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends ConnectedTest {
    /** Adds a TCP logger for the stand-in with a security code, password and key as typed. */
    static void addFor(LoggerListActivity list, StandInLogger logger, String name, String security, String password, String key) {
        LoggerSetupActivity setup = openAdd(list);
        type(setup, R.id.EditTextName, name);
        type(setup, R.id.EditTextTCPAddress, "127.0.0.1");
        type(setup, R.id.EditTextTCPPort, Integer.toString(logger.port()));
        type(setup, R.id.EditTextPakBusSecurity, security);
        type(setup, R.id.EditTextPakBusTcpPassword, password);
        type(setup, R.id.EditTextPakBusEncryptionKey, key);
        menu(setup, 5);
        // The setup screen's result is passed back to the list, which then holds the new entry.
        returnResult(list, setup);
    }

    @Test
    public void connectingOpensTheHubCachesTheTableDefinitionsAndLeavingDisconnects() throws Exception {
        logger = standIn();
        LoggerListActivity list = startApp();
        addFor(list, logger, "Field", "", "", "");

        MainConnectedActivity hub = connect(list, 0);
        assertNotNull(hub);
        File tdf = external("TableDefinitions", "Field.tdf");
        assertTrue(tdf.exists());
        assertEquals("CPU:Default.CR1X", stored("Field").lastKnownProgramName);
        assertTrue(Station.getInstance().loggerProps.tables.containsKey("Table1"));

        hub.finish();
        returnResult(list, hub);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(Station.ConnectionState.disconnected, Station.getInstance().connectionState);

        // the next connection reuses the cached definitions while the program is the same
        assertTrue(tdf.setLastModified(1000000000000L));
        assertNotNull(connect(list, 0));
        assertEquals(1000000000000L, tdf.lastModified());
        // The three tables come from the cached definitions.
        assertEquals(3, Station.getInstance().datalogger.get_tables_count());
    }

    @Test
    public void noStandInBehindTheAddressShowsTheCommunicationFailure() throws Exception {
        logger = standIn();
        int port = logger.port();
        logger.close();
        logger = null;
        LoggerListActivity list = startApp();
        addTcp(list, "Nowhere", "127.0.0.1", Integer.toString(port));

        assertNull(connect(list, 0));
        assertEquals("Communication Failure: Reason: Unable to open the connection", failureToast());
        assertFalse(list.isFinishing());
    }

    @Test
    public void aWrongSecurityCodeAsksForTheCodeForThisSession() throws Exception {
        logger = standIn("--security", "4321");
        LoggerListActivity list = startApp();
        addFor(list, logger, "Locked", "1", "", "");

        assertNull(connect(list, 0));
        AlertDialog ask = dialog();
        assertEquals("Enter the Security Code", shadowOf(ask).getTitle().toString());
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());

        assertNull(connect(list, 0));
        ask = dialog();
        ((EditText) ask.findViewById(R.id.editTextSecurityCode)).setText("4321");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        waitFor("the hub", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(MainConnectedActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The stored code is still 1 after the right code is typed, so the typed code holds only
        // for this session.
        assertEquals(1, stored("Locked").pakBusSecurity);
    }

    @Test
    public void keysAndPasswordsMustMatchTheStandIns() throws Exception {
        logger = standIn("--key", "secret", "--password", "open sesame");
        LoggerListActivity list = startApp();
        addFor(list, logger, "NoKey", "", "open sesame", "");
        addFor(list, logger, "WrongKey", "", "open sesame", "guess");
        addFor(list, logger, "NoPassword", "", "", "secret");
        addFor(list, logger, "Right", "", "open sesame", "secret");

        // the list is sorted by name
        assertNull(connect(list, 0));
        assertEquals("Communication Failure: Reason: The datalogger requires encryption", failureToast());
        assertNull(connect(list, 1));
        assertEquals("Communication Failure: Reason: The link to the datalogger failed", failureToast());
        assertNull(connect(list, 3));
        assertEquals("Communication Failure: Reason: Invalid encryption key", failureToast());
        assertNotNull(connect(list, 2));
    }

    @Test
    public void theCommsLogIsWrittenWhenLoggingIsOnAndKeptWithinItsLimit() throws Exception {
        logger = standIn();
        LoggerListActivity list = startApp();
        // Logging is switched on in the preferences and the settings are reloaded before
        // connecting, so the connection writes Logged.log.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean(ApplicationPrefs.LOGGING_ENABLED, true).commit();
        ApplicationPrefs.getInstance().loadSettings();
        addFor(list, logger, "Logged", "", "", "");

        assertNotNull(connect(list, 0));
        File log = external("Logs", "Logged.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("MainConnectedActivity") || text.contains("setActive()"));
        assertTrue(text, text.contains(" T A5 "));

        File small = new File(log.getParentFile(), "small.log");
        LoggerLinkLowLevelFile limited = new LoggerLinkLowLevelFile(small, 300);
        // Fifty comments against a 300-byte limit force trimming; the file must stay within the
        // limit and still hold the newest comment.
        for (int i = 0; i < 50; i++) limited.on_comment("comment number " + i);
        limited.close();
        assertTrue(small.length() <= 300);
        assertTrue(new String(Files.readAllBytes(small.toPath())).contains("comment number 49"));
    }

    @Test
    public void closingTheConnectionOrTenIdleMinutesFinishTheConnectedScreensAndServices() throws Exception {
        logger = standIn();
        LoggerListActivity list = startApp();
        addFor(list, logger, "Closing", "", "", "");
        MainConnectedActivity hub = connect(list, 0);
        ServiceController<StatusService> service = Robolectric.buildService(StatusService.class, new Intent()).create().startCommand(0, 1);

        Station.getInstance().closeConnection();
        assertTrue(hub.isFinishing());
        // Closing the connection also makes the running StatusService stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        controller(hub).pause().stop().destroy();

        hub = connect(list, 0);
        controller(hub).pause();
        // Nine idle minutes keep the connection open; the tenth minute disconnects it and finishes
        // the hub.
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertFalse(hub.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(Station.ConnectionState.disconnected, Station.getInstance().connectionState);
        assertTrue(hub.isFinishing());
    }

    @Test
    public void servicesRestartedWithoutTheirIntentStopAndStoppedServicesLeaveTheEventBus() {
        startApp();
        for (Class<? extends ConnectedService> cls : java.util.List.of(SendFileService.class, FileControlService.class,
                DataCollectService.class)) {
            ServiceController<? extends ConnectedService> controller = Robolectric.buildService(cls).create();
            ConnectedService service = controller.get();
            // Started with a null intent, each service returns START_NOT_STICKY and stops itself;
            // after destroy it must no longer be registered on the EventBus.
            assertEquals(cls.getName(), Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
            assertTrue(shadowOf(service).isStoppedBySelf());
            controller.destroy();
            assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(service));
        }
    }
}
