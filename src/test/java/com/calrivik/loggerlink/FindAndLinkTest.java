/*
 * Drives the app's logger-finding paths end to end under Robolectric, against a StandInLogger that
 * each test starts itself. The paths covered are the UDP discovery search, the PakBus search over
 * a typed TCP address, a paired Bluetooth device and an attached USB serial device. Each test
 * starts the app and opens the add-logger form. It then either starts a search from the icon
 * beside a field, picks a result and checks the form fields that result fills, or connects and
 * reads the station name back. tearDown undoes the shared state a test may leave: the discovery
 * system properties, the Station singleton's connection and the StandInLogger.
 */
package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static com.calrivik.loggerlink.LoggerListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrivik.pakbus.Packet;
import com.calrivik.standin.StandInLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FindAndLinkTest {
    /**
     * Set by each test once it starts a StandInLogger; tearDown closes it only when it is not
     * null.
     */
    StandInLogger logger;

    /**
     * Runs after every test, failed ones too, so the discovery target, the Station singleton's
     * link and the StandInLogger's sockets do not carry into the next test.
     */
    @After
    public void tearDown() {
        System.clearProperty("loggerlink.discovery.address");
        System.clearProperty("loggerlink.discovery.port");
        Station.getInstance().disconnect();
        if (logger != null) logger.close();
    }

    /**
     * Reads the text of one TextView in a list row, such as a search result row.
     */
    static String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String field(LoggerSetupActivity setup, int id) {
        return ((EditText) setup.findViewById(id)).getText().toString();
    }

    /**
     * Maps the logger type spinner's selected position to the DeviceSupport.SupportedLoggers entry
     * at the same index, so the spinner's items and that array must stay in the same order.
     */
    static DeviceSupport.DeviceType loggerType(LoggerSetupActivity setup) {
        return DeviceSupport.SupportedLoggers[((Spinner) setup.findViewById(R.id.spinnerLoggerType)).getSelectedItemPosition()];
    }

    /** Taps the search icon that stands in the row of a field of the setup form. */
    static void searchNextTo(LoggerSetupActivity setup, int field) {
        ((ViewGroup) setup.findViewById(field).getParent()).getChildAt(2).performClick();
    }

    /**
     * Clicks a row as a tap would; laidOut runs first so the list has child views to click.
     */
    static void pick(ListView list, int row) {
        laidOut(list).performItemClick(list.getChildAt(row), row, 0);
    }

    @Test
    public void theNetworkSearchListsTheStandInAndFillsTheFormAfterAnError() throws Exception {
        LoggerListActivity list = startApp();
        // The StandInLogger answers as a CR300 named Hilltop at PakBus address 7; these values
        // come back below in the result row and in the filled form fields.
        logger = standIn("--model", "CR300", "--station-name", "Hilltop", "--address", "7");
        // These properties aim the discovery search at the StandInLogger's own discovery port on
        // loopback; tearDown clears them.
        System.setProperty("loggerlink.discovery.address", "127.0.0.1");
        System.setProperty("loggerlink.discovery.port", String.valueOf(logger.discovery_port()));
        LoggerSetupActivity setup = openAdd(list);

        DiscoveryNetworkSearchActivity search;
        // While this socket holds UDP port 6785 the search fails and shows its error dialog;
        // closing it at the end of the try block frees the port before the retry below.
        try (DatagramSocket busy = new DatagramSocket(6785)) {
            searchNextTo(setup, R.id.EditTextTCPAddress);
            search = next(setup, DiscoveryNetworkSearchActivity.class);
            waitFor("the search error", () -> dialog() != null && dialog().isShowing());
        }
        // The error dialog offers Stop as its negative button; pressing the positive one retries
        // the search, which now finds the StandInLogger.
        AlertDialog error = dialog();
        assertEquals("Communication Failure", shadowOf(error).getMessage().toString());
        assertEquals("Stop", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(error, AlertDialog.BUTTON_POSITIVE);

        ListView found = search.findViewById(R.id.loggerListView);
        // The test waits for exactly one row before laying the list out and reading the row's
        // type, address, version and station name.
        waitFor("the stand-in", () -> found.getCount() == 1);
        ViewGroup row = (ViewGroup) laidOut(found).getChildAt(0);
        assertEquals("CR300 Series", text(row, R.id.textViewType));
        assertEquals("127.0.0.1", text(row, R.id.textViewTitle));
        assertEquals("CR300.Std.01.00", text(row, R.id.textViewAlt1));
        assertEquals("Hilltop", text(row, R.id.textViewAlt2));
        pick(found, 0);
        // The search is paused before its result goes back to the form; returnResult then delivers
        // the picked logger to the setup screen.
        controller(search).pause();
        returnResult(setup, search);

        // The pick fills the address, the StandInLogger's TCP port (not its discovery port), its
        // station name, its PakBus address and the logger type.
        assertEquals("127.0.0.1", field(setup, R.id.EditTextTCPAddress));
        assertEquals(String.valueOf(logger.port()), field(setup, R.id.EditTextTCPPort));
        assertEquals("Hilltop", field(setup, R.id.EditTextName));
        assertEquals("7", field(setup, R.id.EditTextPakBusAddress));
        assertEquals(DeviceSupport.DeviceType.CR300, loggerType(setup));
    }

    @Test
    public void aDiscoveryReplyThatCantBeReadIsSkippedAndTheSearchGoesOn() throws Exception {
        LoggerListActivity list = startApp();
        logger = standIn("--station-name", "Behind");
        // The relay binds a free loopback port (port 0), and the discovery properties aim the
        // search at it, so every request passes through this socket first.
        try (DatagramSocket relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("loggerlink.discovery.address", "127.0.0.1");
            System.setProperty("loggerlink.discovery.port", String.valueOf(relay.getLocalPort()));
            // a device of a newer version answers first; the request then goes on to the stand-in
            Thread devices = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
                    relay.receive(request);
                    Packet newer = new Packet();
                    // The unreadable reply is a Packet of message type 151 carrying one byte,
                    // framed by write_devconfig_packet.
                    newer.message_type = 151;
                    newer.add_byte(2);
                    byte[] unreadable = newer.write_devconfig_packet();
                    relay.send(new DatagramPacket(unreadable, unreadable.length, request.getSocketAddress()));
                    // request.getLength() bounds the forwarded bytes to what was received, not the
                    // whole 1024-byte buffer.
                    relay.send(new DatagramPacket(request.getData(), request.getLength(), InetAddress.getByName("127.0.0.1"),
                            logger.discovery_port()));
                    DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
                    relay.receive(answer);
                    // The answer goes back to request.getSocketAddress(), the search's own
                    // address, so the app sees it as a second reply to its one request.
                    relay.send(new DatagramPacket(answer.getData(), answer.getLength(), request.getSocketAddress()));
                } catch (java.io.IOException e) {
                    // the relay is closed
                }
            });
            // The relay thread runs before the search sends anything; closing the relay at the end
            // of the try unblocks a receive still waiting and ends the thread through the
            // IOException.
            devices.start();
            LoggerSetupActivity setup = openAdd(list);
            searchNextTo(setup, R.id.EditTextTCPAddress);
            DiscoveryNetworkSearchActivity search = next(setup, DiscoveryNetworkSearchActivity.class);
            ListView found = search.findViewById(R.id.loggerListView);
            // One row means the unreadable reply added no entry and the StandInLogger's reply was
            // still taken after it.
            waitFor("the stand-in", () -> found.getCount() == 1);
            assertEquals("Behind", text((ViewGroup) laidOut(found).getChildAt(0), R.id.textViewAlt2));
            // No error dialog is showing, so the bad reply was skipped rather than reported as a
            // failure.
            assertTrue(dialog() == null || !dialog().isShowing());
            controller(search).pause();
        }
    }

    @Test
    public void thePakBusSearchOverTheTypedAddressFindsTheNodeAndChecksTheAddress() throws Exception {
        LoggerListActivity list = startApp();
        logger = standIn("--model", "CR6", "--station-name", "Creek", "--address", "12", "--security", "4321");
        LoggerSetupActivity setup = openAdd(list);

        // With the address field empty, the search does not start and only a toast is shown.
        searchNextTo(setup, R.id.EditTextPakBusAddress);
        assertEquals("Enter the IP address or host name", ShadowToast.getTextOfLatestToast());
        type(setup, R.id.EditTextTCPAddress, "127.0.0.1");
        // 99999 is above 65535, the largest port, so the range check rejects it; the assertNull
        // below confirms no activity was started.
        type(setup, R.id.EditTextTCPPort, "99999");
        searchNextTo(setup, R.id.EditTextPakBusAddress);
        assertEquals("The port must be a number from 0 to 65535", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setup).getNextStartedActivity());

        int closed;
        // Binding port 0 gets a free port, and closing the socket at once leaves it unbound, so a
        // connection to it is refused and the search reports Communication Failure.
        try (java.net.ServerSocket unused = new java.net.ServerSocket(0)) {
            closed = unused.getLocalPort();
        }
        type(setup, R.id.EditTextTCPPort, String.valueOf(closed));
        searchNextTo(setup, R.id.EditTextPakBusAddress);
        PakBusSearchActivity refused = next(setup, PakBusSearchActivity.class);
        waitFor("the search error", () -> dialog() != null && dialog().isShowing());
        assertEquals("Communication Failure", shadowOf(dialog()).getMessage().toString());
        // The failed search is paused and stopped so it is not still open while the next one runs.
        controller(refused).pause().stop();

        type(setup, R.id.EditTextTCPPort, String.valueOf(logger.port()));
        searchNextTo(setup, R.id.EditTextPakBusAddress);
        PakBusSearchActivity search = next(setup, PakBusSearchActivity.class);
        ListView found = search.findViewById(R.id.loggerListView);
        // Besides the row count, the wait requires the first device to have a name and to report
        // that security is required, so the row and form checks below read filled values.
        waitFor("the node", () -> found.getCount() == 1 && search.displayedDevices.get(0).getName() != null
                && search.displayedDevices.get(0).getSecurityRequired());
        ViewGroup row = (ViewGroup) laidOut(found).getChildAt(0);
        assertEquals("CR6 Series", text(row, R.id.textViewType));
        assertEquals("PakBus Address 12", text(row, R.id.textViewTitle));
        // The StandInLogger was started with security code 4321, which is why the row says a code
        // is required.
        assertEquals("Security code required", text(row, R.id.textViewAlt1));
        pick(found, 0);
        controller(search).pause().stop();
        returnResult(setup, search);

        assertEquals("12", field(setup, R.id.EditTextPakBusAddress));
        // The node answered directly over TCP, so no PakBus neighbor is filled in.
        assertEquals("", field(setup, R.id.EditTextPakBusNeighbor));
        assertEquals("Creek", field(setup, R.id.EditTextName));
        assertEquals(DeviceSupport.DeviceType.CR6, loggerType(setup));
    }

    @Test
    public void aPairedBluetoothDeviceIsPickedAndItsLoggerConnects() throws Exception {
        LoggerListActivity list = startApp();
        logger = standIn("--station-name", "Wireless");
        // These grants let the app read bonded devices and connect without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is a Robolectric shadow; it is switched on and given one bonded
        // device, the one the chooser dialog lists.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:D0:2C:00:00:01");
        shadowOf(device).setName("RF link");
        ParcelUuid serial = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
        shadowOf(device).setUuids(new ParcelUuid[] {serial});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // the device's end of its RFCOMM socket is the stand-in
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(serial.getUuid());
        // serve reads what the app writes from the shadow socket's output sink and writes its
        // replies into the socket's input feeder, which is what the app reads.
        logger.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), socket);

        LoggerSetupActivity setup = openAdd(list);
        type(setup, R.id.EditTextName, "Field");
        click(setup, R.id.btn_blue);
        // Row 0 of the chooser is the only bonded device; clicking it copies that device's name
        // and address into the form.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("RF link", ((TextView) setup.findViewById(R.id.tv_bluetooth_name)).getText().toString());
        assertEquals("00:D0:2C:00:00:01", ((TextView) setup.findViewById(R.id.tv_bluetooth_address)).getText().toString());
        // the PakBus search goes over the chosen link, not the one the form opened with
        searchNextTo(setup, R.id.EditTextPakBusAddress);
        // Only the intent is checked: it names PakBusSearchActivity and carries the chosen device
        // under the extra "blueDevice", and that activity is not run here.
        Intent overBluetooth = shadowOf(setup).getNextStartedActivity();
        assertEquals(PakBusSearchActivity.class.getName(), overBluetooth.getComponent().getClassName());
        assertEquals(device, overBluetooth.getParcelableExtra("blueDevice"));
        // Menu item 5 ends the form and returnResult passes it to the list; the stored entry named
        // Field then has the Bluetooth connect type.
        menu(setup, 5);
        returnResult(list, setup);
        assertEquals(Station.BLUETOOTH, stored("Field").connectType);

        // A non-null result means the connection opened; the station name is then read from the
        // StandInLogger over the socket's streams.
        assertNotNull(connect(list, 0));
        assertEquals("Wireless", Station.getInstance().datalogger.get_station_name());
    }

    @Test
    public void anAttachedUsbDeviceOpensItsSerialPortAndADirectLoggerConnectsWithoutWifi() throws Exception {
        LoggerListActivity list = startApp();
        logger = standIn("--station-name", "Cabled");
        // The fake cable has one CDC data interface with two 64-byte bulk endpoints; 0x81 has the
        // USB direction bit set, making it the inbound one, and 0x02 is outbound.
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {data});
        // The path /dev/bus/usb/001/002 given here later fills the direct connection's name in the
        // form.
        UsbDevice cable = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1111, 0x2222, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Maker", "Logger", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // false leaves the app without permission for the device, so the first attempt can be
        // denied.
        shadowOf(usb).addOrUpdateUsbDevice(cable, false);

        // the host starts what the manifest gives for an attached device; the user then grants the permission
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(list.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, cable);
        // Resolving the attach intent shows that the manifest routes ACTION_USB_DEVICE_ATTACHED
        // for this package to USBConnectActivity.
        ResolveInfo handler = list.getPackageManager().resolveActivity(attached, 0);
        assertEquals(USBConnectActivity.class.getName(), handler.activityInfo.name);
        USBConnectActivity denied = Robolectric.buildActivity(USBConnectActivity.class, attached).setup().get();
        // A denied permission broadcast makes the activity finish without opening the port; idling
        // the main looper delivers the broadcast before the checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(denied.isFinishing());
        assertFalse(USBConnection.getInstance().isConnected);
        USBConnectActivity connectUsb = Robolectric.buildActivity(USBConnectActivity.class, attached).setup().get();
        // The second attempt marks the device as permitted and then sends a granted broadcast; the
        // test waits for isConnected rather than checking it at once.
        shadowOf(usb).addOrUpdateUsbDevice(cable, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor("the serial port", () -> USBConnection.getInstance().isConnected);
        assertTrue(connectUsb.isFinishing());

        LoggerSetupActivity setup = openAdd(list);
        // Clicking btn_test and then the search icon beside edit_direct_name fills that field with
        // the attached device's path.
        click(setup, R.id.btn_test);
        ((ViewGroup) setup.findViewById(R.id.edit_direct_name).getParent()).getChildAt(2).performClick();
        assertEquals("/dev/bus/usb/001/002", field(setup, R.id.edit_direct_name));
        type(setup, R.id.EditTextName, "Cable");
        menu(setup, 5);
        returnResult(list, setup);

        // with Wi-Fi and mobile data off, a TCP logger is refused and the cable still connects
        Settings.System.putInt(list.getContentResolver(), Settings.Global.WIFI_ON, 0);
        // The TCP logger is added second, at list index 1; with Wi-Fi off its connect returns null
        // and shows the data_off message.
        addTcp(list, "Tower", "127.0.0.1", "1");
        assertNull(connect(list, 1));
        assertEquals(list.getString(R.string.data_off), dialogMessage());

        // the device's end of the port that the connection opens is the stand-in
        Thread device = new Thread(() -> {
            // Polls every 5 ms until Station's serialPort is set by the connect below; an
            // interrupt ends the thread without serving.
            try {
                while (Station.getInstance().serialPort == null) Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            ShadowUsbDeviceConnection line = shadowOf(USBConnection.getInstance().usbDeviceConnection);
            // The StandInLogger reads what the app sent from the shadow's outgoing stream, and
            // each byte it writes goes to writeIncomingData on its own, so the app reads it as
            // data from the device.
            logger.serve(line.getOutgoingDataStream(), new OutputStream() {
                @Override
                public void write(int b) {
                    line.writeIncomingData(new byte[] {(byte) b});
                }
            }, null);
        });
        // As a daemon, the thread cannot keep the JVM running if the port never opens and it keeps
        // polling.
        device.setDaemon(true);
        device.start();
        // connect on index 0 opens the cable logger while the device thread serves it; the station
        // name then comes back over the USB line.
        assertNotNull(connect(list, 0));
        assertEquals("Cabled", Station.getInstance().datalogger.get_station_name());
    }
}
