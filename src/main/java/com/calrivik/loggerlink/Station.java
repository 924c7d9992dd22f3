/*
 * Manages a PakBus link to one datalogger over TCP, Bluetooth or USB serial. A background thread
 * moves bytes between the port streams and two 2048-byte ring buffers, and the Network reads and
 * writes those rings through MyInputStream and MyOutputStream under the same lock. After each pass
 * the thread posts a message to the handler, whose handleMessage calls network.check_state on the
 * handler's thread. Connecting runs as a chain: doConnect queues a clock transaction, its success
 * queues a program-stats transaction, and that success marks the station connected. Table
 * definitions are fetched on demand, cached to a file and copied into loggerProps.tables, while
 * setActive and setInactive hold a wake lock and an idle timeout that closes the link.
 */
package com.calrivik.loggerlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;

import com.calrivik.pakbus.Aes128Cipher;
import com.calrivik.pakbus.ClockSetClient;
import com.calrivik.pakbus.ClockSetTran;
import com.calrivik.pakbus.Datalogger;
import com.calrivik.pakbus.DataloggerDelegate;
import com.calrivik.pakbus.GetProgStatsClient;
import com.calrivik.pakbus.GetProgStatsTran;
import com.calrivik.pakbus.GetTableDefsClient;
import com.calrivik.pakbus.GetTableDefsTran;
import com.calrivik.pakbus.LoggerDate;
import com.calrivik.pakbus.LowLevelFile;
import com.calrivik.pakbus.Network;
import com.calrivik.pakbus.Packet;
import com.calrivik.pakbus.TableDef;
import com.calrivik.usbserial.SerialInputStream;
import com.calrivik.usbserial.SerialOutputStream;
import com.calrivik.usbserial.UsbSerialDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as client for the three transactions it starts and as delegate of its Datalogger, so their
 * results come back through the on_complete overloads and the table-definition callbacks below.
 */
public class Station implements Runnable, Handler.Callback, ClockSetClient, GetTableDefsClient, GetProgStatsClient,
        DataloggerDelegate {

    /**
     * Lazily created station returned by getInstance; connectSilent and
     * on_logger_table_defs_changed read this shared station rather than this.
     */
    private static Station instance = null;
    /**
     * Separate station used for table-definition work, kept only while its logger name matches the
     * one requested.
     */
    private static Station tblDefsInstance = null;

    public final static String TABLE_LOG_DIRECTORY = "Logs";
    public final static String TABLE_LOG_EXT = ".log";

    public final static String TABLE_DEFINITION_DIRECTORY = "TableDefinitions";
    public final static String TABLE_DEFINITION_EXT = ".tdf";
    final static public String STATION_CONNECTION_CLOSED = "STATION_CONNECTION_CLOSED";

    final static public int CONNECTION_CLOSED = 1;

    public int count = 0;
    /**
     * 600000 ms is 10 minutes; setInactive schedules the close once activeCount falls to zero.
     */
    final static public int CONNECTION_TIMEOUT_MS = 600000;  //10 minutes of no connection to a logger then the connection is closed
    /**
     * Delay between the last setInactive and releasing the wake lock.
     */
    final static public int WAKELOCK_TIMEOUT_MS = 2000;
    /**
     * Packet size cap passed to the datalogger when loggerProps.deviceType is CR200.
     */
    final static public int CR200_MAX_PACKET_SIZE = 90;

    /**
     * A Handler built without a Looper argument binds to the looper of the thread constructing the
     * Station, so both timeouts run on that thread.
     */
    private Handler wakeLockTimeoutHandler = new Handler();
    private Handler connectionTimeoutHandler = new Handler();
    private PowerManager.WakeLock wakeLock;

    /**
     * invalid is set by on_table_defs_error, updating by updateTableDefs and valid by
     * on_logger_table_defs_changed.
     */
    public enum TableDefState {
        invalid,
        updating,
        valid
    }

    /**
     * doConnect sets connecting, a successful program-stats reply sets connected, and doDisconnect
     * returns to disconnected.
     */
    public enum ConnectionState {
        disconnected,
        connecting,
        connected
    }

    private Context context;

    /**
     * Network-side reader of the input ring that run fills; it locks on the owning Station, the
     * same monitor run holds while copying bytes.
     */
    private class MyInputStream extends InputStream {
        private Station owner;

        public MyInputStream(Station owner) {
            this.owner = owner;
        }

        @Override
        public int read() throws IOException {
            synchronized (owner) {
                // Masking with 0xFF turns bytes 0x80 to 0xFF into 128 to 255 instead of negative
                // values, as InputStream.read requires; the read index wraps to 0 at the end of
                // the array.
                int ret_val = (int) (owner.input_buffer[owner.input_buffer_read++] & 0xFF);
                if (owner.input_buffer_read >= owner.input_buffer.length) owner.input_buffer_read = 0;
                return ret_val;
            }
        }

        @Override
        public int available() throws IOException {
            synchronized (owner) {
                // Counts unread bytes across the wrap: with length 2048, read 2040 and write 8 the
                // result is 2048 - 2040 + 8 = 16. Equal indices count as empty.
                if (owner.input_buffer_read < owner.input_buffer_write)
                    return owner.input_buffer_write - owner.input_buffer_read;
                if (owner.input_buffer_read > owner.input_buffer_write)
                    return owner.input_buffer.length - owner.input_buffer_read + owner.input_buffer_write;
                return 0;
            }
        }
    };

    /**
     * Network-side writer into the output ring; run later drains it to the port, and the write
     * index wraps to 0 at the array's end.
     */
    private class MyOutputStream extends OutputStream {
        private Station owner;

        public MyOutputStream(Station owner) {
            this.owner = owner;
        }

        @Override
        public void write(int b) throws IOException {
            synchronized(owner) {
                owner.output_buffer[owner.output_buffer_write++] = (byte)b;
                if (owner.output_buffer_write >= owner.output_buffer.length)
                    owner.output_buffer_write = 0;
            }
        }
    };

    /**
     * Settings for the logger; doConnect and run read its connect type, addresses, security code
     * and key, so it has to be filled in before connecting.
     */
    public LoggerProps loggerProps;

    /**
     * Values compared with loggerProps.connectType in run, doConnect and doDisconnect.
     */
    final public static byte BLUETOOTH = 0;
    final public static byte TCP = 1;
    final public static byte DIRECT = 2;

    public ConnectionState connectionState = ConnectionState.disconnected;
    public TableDefState tableDefState = TableDefState.invalid;
    public Datalogger datalogger;
    /**
     * -1 means no session code; any other value replaces loggerProps.pakBusSecurity in doConnect,
     * and a non-silent disconnect resets it to -1.
     */
    public int sessionSecurityCode = -1;
    public Network network;
    /**
     * Handler(this) sends messages to handleMessage on the looper of the constructing thread.
     */
    private Handler handler = new Handler(this);
    /**
     * Cleared by doConnect and set by doDisconnect; run checks it before every pass.
     */
    private boolean should_quit;
    private Thread thread;
    /**
     * Each write index is where the next byte goes and each read index the next byte to take out;
     * all four wrap to 0 at buff_size.
     */
    private int input_buffer_write, input_buffer_read;
    private int output_buffer_write, output_buffer_read;
    private final int buff_size = 2048;
    private byte[] input_buffer = new byte[buff_size], output_buffer = new byte[buff_size];
    private DataloggerConnectionListener connectListener;
    private TableDefEventListener tableDefListener;
    /**
     * True only during connectSilent; a failed clock or stats reply then leaves the port open, and
     * a good clock reply leaves lastConnectionDate unchanged.
     */
    private boolean silentConnecting;
    /**
     * When true, doDisconnect keeps sessionSecurityCode.
     */
    private boolean silentDisconnecting;
    /**
     * Created by doConnect only when logging is enabled; writeToLog adds file entries only while
     * it is non-null.
     */
    private LoggerLinkLowLevelFile lowLevelFile = null;

    /**
     * Number of setActive calls not yet matched by setInactive.
     */
    private int activeCount;

    /**
     * Keeps the application context so it outlives any activity; the string, file and
     * power-service lookups below read this field.
     */
    public void setContext(Context context){
        this.context = context.getApplicationContext();
    }

    public static Station getInstance()
    {
        if (instance == null) {
            instance = new Station();
        }
        return instance;
    }

    /**
     * Reuses the cached station only when its name matches ignoring case; otherwise it builds one
     * through createInstance, which sets up Network and Datalogger but starts no thread.
     */
    public static Station getTableDefsInstance(String loggerName) {
        if (tblDefsInstance != null && !loggerName.equalsIgnoreCase(tblDefsInstance.loggerProps.name)) {
            tblDefsInstance = null;
        }
        if (tblDefsInstance == null) {
            tblDefsInstance = new Station();
            tblDefsInstance.createInstance(loggerName);
        }
        return tblDefsInstance;
    }

    /**
     * Drops the cached table-definition station so the next getTableDefsInstance builds a new one.
     */
    public static void freeTableDefsInstance() {
        tblDefsInstance = null;
    }

    public void listenToConnectionEvents(DataloggerConnectionListener connectListener){
        this.connectListener = connectListener;
    }

    public void stopListeningToConnectionEvents(DataloggerConnectionListener connectListener){
        this.connectListener = null;
    }

    public void listenToTableDefEvents(TableDefEventListener tableDefListener){
        this.tableDefListener = tableDefListener;
    }

    public void stopListeningToTableDefEvents(TableDefEventListener tableDefListener){
        this.tableDefListener = null;
    }

    public void connect(){
        // Clearing the flag makes a good clock reply record the connection date and a failed one
        // disconnect.
        silentConnecting = false;
        doConnect();
    }

    // Sets up the network and datalogger without opening a connection
    public void createInstance(String stationName) {
        // Only the name is set on the new LoggerProps, so the addresses given to Datalogger are
        // whatever LoggerProps starts with.
        connectionState = ConnectionState.disconnected;
        loggerProps = new LoggerProps();
        loggerProps.name = stationName;

        network = new Network(ApplicationPrefs.getInstance().applicationPakBusAddress, new MyInputStream(this), new MyOutputStream(this));
        datalogger = new Datalogger((short) loggerProps.pakBusAddress, (short) loggerProps.neighborAddress);
        network.add_station(datalogger);
    }

    // Connects silently over TCP; other connection types only refresh the table definitions
    public void connectSilent(){
        // Tests the shared station's connect type; for Bluetooth and direct links it only queues a
        // table-definition request on the shared station's existing datalogger.
        if (getInstance().loggerProps.connectType == TCP) {
            silentConnecting = true;
            doConnect();
        } else {
            getInstance().updateTableDefs();
        }
    }

    /**
     * Order matters: state and ring indices are reset, a new Network over the rings is built and
     * the thread started, then the password, loggers and Datalogger are set up and the clock
     * transaction queued as the first step of the chain.
     */
    private void doConnect(){
        writeToLog(this, "connect()", false);

        connectionState = ConnectionState.connecting;
        // Resetting all four indices keeps bytes from an earlier session from being replayed.
        input_buffer_read = input_buffer_write = output_buffer_read = output_buffer_write = 0;
        should_quit = false;
        thread = new Thread(this);

        network = new Network(ApplicationPrefs.getInstance().applicationPakBusAddress, new MyInputStream(this), new MyOutputStream(this));

        thread.start();

        // Only TCP links send the stored PakBus TCP password; other types set an empty one.
        if (loggerProps.connectType == TCP) {
            network.set_pakbus_tcp_password(loggerProps.get_pakBusTcpPassword());
        } else {
            network.set_pakbus_tcp_password("");
        }

        // The log goes to Logs/<name>.log in the external files area, with the folder made first.
        if (ApplicationPrefs.getInstance().loggingEnabled) {
            File logFile = FileHelper.getExternalFile(context, Station.TABLE_LOG_DIRECTORY, null);
            logFile.mkdirs();
            logFile = new File(logFile, loggerProps.name + Station.TABLE_LOG_EXT);

            try {
                lowLevelFile = new LoggerLinkLowLevelFile(logFile, 1048576);
                network.add_low_level_logger(lowLevelFile);
            } catch (FileNotFoundException e) {
                String str = context.getString(R.string.error_opening_file);
                Object[] params = new Object[] {
                        logFile.getAbsoluteFile()
                };
                String msg = MessageFormat.format(str, params);
                Station.getInstance().writeExceptionToLog(this, msg, e);
            }

            // When logging is enabled, low-level traffic is also echoed to System.out.
            network.add_low_level_logger(new LowLevelFile(System.out));
        }

        // Instantiate datalogger
        datalogger = new Datalogger((short) loggerProps.pakBusAddress, (short) loggerProps.neighborAddress);
        // Registering this as delegate routes table-definition changes and errors to the callbacks
        // below.
        datalogger.add_delegate(this);

        if (sessionSecurityCode != -1) {
            // Only the low 16 bits are kept, so a code of 70000 becomes 70000 - 65536 = 4464.
            datalogger.set_security_code(sessionSecurityCode & 0xFFFF);
        } else {
            datalogger.set_security_code(loggerProps.pakBusSecurity & 0xFFFF);
        }

        if (loggerProps.deviceType == DeviceSupport.DeviceType.CR200) {
            datalogger.set_max_packet_size(CR200_MAX_PACKET_SIZE);
        }

        // A non-empty key gives the datalogger a cipher built from it; an empty key sets none.
        if (loggerProps.pakBusEncryptionKey.length() > 0) {
            datalogger.set_cipher(new Aes128Cipher(loggerProps.pakBusEncryptionKey));
        }

        network.add_station(datalogger);

        // Any exception here is only printed, so connectionState stays connecting and no listener
        // is told.
        try {
            datalogger.start_manage_comms();
            clockSetTran = new ClockSetTran(this, 0);
            datalogger.add_transaction(clockSetTran);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Log the given exception.  This function will write the message and exception to the console
     * and, if logging is enabled, to the public log file for this connected station.
     *
     * @param obj The object that generated this message.  This object is used to determine the class
     *            name, which is used when writing the output log.  It must not be null.
     * @param resId The id of the string containing the message explaining the exception (IE R.string.comm_timeout).
     *              Nothing is logged unless the id is greater than zero.
     * @param ex The exception that occured.
     */
    public void writeExceptionToLog(Object obj, int resId, Exception ex) {
        if (resId > 0) {
            String msg = context.getString(resId);
            writeExceptionToLog(obj, msg, ex);
        }
    }

    /**
     * Writes three error entries: the caller's message, the exception message (or toString when
     * the message is null) and the stack trace.
     */
    public void writeExceptionToLog(Object obj, String message, Exception ex) {
        writeToLog(obj, message, true);

        String msg = ex.getMessage();
        if (msg == null) {
            msg = ex.toString();
        }

        writeToLog(obj, msg, true);
        writeStackTraceToLog(obj, ex.getStackTrace());
    }

    public void writeStackTraceToLog(Object obj, StackTraceElement[] trace) {
        // The trace is turned into one string and logged as an error under the simple class name
        // of obj.
        String msg = Utility.buildStackTraceString(trace);
        writeToLog(obj.getClass().getSimpleName(), msg, true);
    }

    public void writeToLog(Object obj, String msg, boolean is_error) {
        writeToLog(obj.getClass().getSimpleName(), msg, is_error);
    }

    /**
     * With a log file open, each entry is prefixed with Date.toString() and the class name and
     * passed to on_comment; it always goes to Logcat as well, at error or debug level.
     */
    public void writeToLog(String className, String msg, boolean is_error) {
        if (lowLevelFile != null) {
            Date date = new Date();
            String logMsg = date.toString() + ": " + className + ", " + msg;
            lowLevelFile.on_comment(logMsg);
        }

        if (is_error) {
            Log.e(className, msg);
        } else {
            Log.d(className, msg);
        }
    }

    /**
     * Each call counts up and cancels any pending wake-lock release and idle close, so a link in
     * use is not torn down.
     */
    public void setActive() {
        writeToLog(this, "setActive()", false);
        ++activeCount;

        wakeLockTimeoutHandler.removeCallbacks(wakeLockTimeout);
        connectionTimeoutHandler.removeCallbacks(connectionTimeout);

        // A dim-screen wake lock is taken only when preventSleep is on and none is held; it has no
        // timeout and is released by wakeLockTimeout.
        if (ApplicationPrefs.getInstance().preventSleep && wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
            writeToLog(this, "wakeLock.acquire()", false);
            wakeLock.acquire();
        }
    }

    public void setInactive() {
        writeToLog(this, "setInactive()", false);

        // Only the call that brings the count to exactly zero schedules anything: after two
        // setActive calls the first setInactive leaves 1, and the second schedules the release
        // after 2 s and the close after 10 minutes.
        if (--activeCount == 0) {
            if (ApplicationPrefs.getInstance().preventSleep) {
                wakeLockTimeoutHandler.postDelayed(wakeLockTimeout, WAKELOCK_TIMEOUT_MS);
            }

            writeToLog(this, "postDelayed(connectionTimeout)", false);
            connectionTimeoutHandler.postDelayed(connectionTimeout, CONNECTION_TIMEOUT_MS);
        }
    }

    /**
     * Fires after the idle period and closes the link, which also posts CONNECTION_CLOSED.
     */
    private Runnable connectionTimeout = new Runnable() {
        @Override
        public void run() {
            writeToLog(Station.this, "connectionTimeout.run()", false);
            closeConnection();
        }
    };

    /**
     * Releases the lock and clears the field so the next setActive acquires a new one.
     */
    private Runnable wakeLockTimeout = new Runnable() {
        @Override
        public void run() {
            if (wakeLock != null) {
                writeToLog(this, "wakeLock.release()", false);
                wakeLock.release();
                wakeLock = null;
            }
        }
    };

    public void disconnect(){
        // A full disconnect that also clears the session security code.
        silentDisconnecting = false;
        doDisconnect();
    }

    // Disconnect but keep the session security code
    public void disconnectSilent(){
        silentDisconnecting = true;
        doDisconnect();
    }

    // Disconnect and post CONNECTION_CLOSED on the event bus
    public void closeConnection(){
        silentConnecting = false;
        disconnect();
        Log.d("EventBus", "Station Post CONNECTION_CLOSED on EventBus");
        observerEvent model = new observerEvent();
        model.setMessageID(Station.CONNECTION_CLOSED);
        EventBus.getDefault().post(model);
    }

    //Break the connection based on port type.
    public void doDisconnect(){
        writeToLog(this, "disconnect()", false);
        try {
            connectionTimeoutHandler.removeCallbacks(connectionTimeout);

            closeOpenTransactions();

            if (datalogger != null) {
                datalogger.remove_all_transactions();
            }

            if (network != null) {
                //removes the streams.
                network.set_io_streams(null, null);
            }
        } catch (Exception ex) {
            writeExceptionToLog(this, "failed to remove callbacks for a connection timeout", ex);
        }

        try {
            // should_quit is set before the sockets close, so an exception this causes inside run
            // is not reported as a connection failure and the loop ends.
            should_quit = true;
            if (thread != null) {
                // Direct links detach from the shared USBConnection and stop it rather than
                // closing a socket.
                if (loggerProps.connectType == DIRECT) {
                    USBConnection.getInstance().detach();
                    USBConnection.getInstance().stopUsbConnection();
                    serialPort = null;
                }
                if (blueSocket != null){
                    blueSocket.close();
                    blueSocket = null;
                }
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                // Waits at most 1 s for run to end; the thread reference is dropped either way.
                thread.join(1000);
            }
        } catch (Exception ex){
            writeExceptionToLog(this, "failed to close the socket", ex);
        }

        try {
            if (lowLevelFile != null) {
                lowLevelFile.close();
                lowLevelFile = null;
            }
        } catch (Exception ex){}

        thread = null;
        socket = null;
        // With network and datalogger null, handleMessage skips check_state for any message still
        // queued.
        network = null;
        datalogger = null;
        connectionState = ConnectionState.disconnected;
        if (!silentDisconnecting) {
            sessionSecurityCode = -1;
        }
    }

    /**
     * Each open transaction not already closed is closed; the finally blocks clear the fields even
     * when close throws, after the error is logged.
     */
    public void closeOpenTransactions() {
        if (clockSetTran != null) {
            try {
                if (!clockSetTran.get_was_closed()) {
                    clockSetTran.close();
                }
            } catch (Exception ex) {
                writeExceptionToLog(this, R.string.error_closing_clockSetTran, ex);
            } finally {
                clockSetTran = null;
            }
        }

        if (getProgStatsTran != null) {
            try {
                if (!getProgStatsTran.get_was_closed()) {
                    getProgStatsTran.close();
                }
            } catch (Exception ex) {
                writeExceptionToLog(this, R.string.error_closing_getProgStatsTran, ex);
            } finally {
                getProgStatsTran = null;
            }
        }

        stopUpdatingTableDefs();
    }

    /**
     * Afterwards isUpdatingTableDefs returns false, so updateTableDefs can queue a new request.
     */
    public void stopUpdatingTableDefs() {
        if (tableDefsTran != null) {
            try {
                if (!tableDefsTran.get_was_closed()) {
                    tableDefsTran.close();
                }
            } catch (Exception ex) {
                writeExceptionToLog(this, R.string.error_closing_tableDefsTran, ex);
            } finally {
                tableDefsTran = null;
            }
        }
    }

    /**
     * Each is non-null only while that transaction is pending.
     */
    ClockSetTran clockSetTran;
    GetProgStatsTran getProgStatsTran;
    GetTableDefsTran tableDefsTran;

    /**
     * Port streams used by run; run opens a new TCP or USB link when the socket or stream is
     * missing.
     */
    InputStream input = null;
    OutputStream output = null;
    UsbDevice device;
    UsbDeviceConnection usbDeviceConnection;
    UsbManager manager;
    UsbSerialDevice serialPort;

    Socket socket;
    BluetoothSocket blueSocket;

    /**
     * Clears the USB references.
     */
    private void usbDisconnect() {
        usbDeviceConnection = null;
        serialPort = null;
        manager = null;
        device = null;
    }

    /**
     * Each pass opens the port if needed, moves bytes between rings and port under the lock,
     * sleeps when idle and posts a message so check_state runs on the handler's thread.
     */
    @Override
    public void run() {
        socket = null;
        blueSocket = null;
        device = null;
        manager = null;
        serialPort = null;
        usbDeviceConnection = null;

        boolean first_pass = true;

        while(should_quit == false) {
            int read_count = 0, wrote_count = 0;

            try {
                // A TCP socket is opened once and reused; connect blocks until it succeeds or
                // throws.
                if (loggerProps.connectType == TCP) {
                    if (socket == null) {
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(loggerProps.tcpAddress, loggerProps.tcpPort));
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                    }
                } else if (loggerProps.connectType == BLUETOOTH) {
                    // Uses the first cached service UUID of the paired device; when no UUIDs are
                    // cached, fetchUuidsWithSdp asks for a fresh lookup and a later pass tries
                    // again.
                    if (blueSocket == null) {
                        BluetoothDevice serviceBlueTooth = null;
                        try {
                            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                            serviceBlueTooth = bta.getRemoteDevice(loggerProps.blueToothAddress);
                        } catch (IllegalArgumentException e) {
                            // thrown if loggerProps.blueToothAddress is not a valid Bluetooth address
                        }
                        if (serviceBlueTooth != null) {
                            ParcelUuid[] uuids = serviceBlueTooth.getUuids();
                            if (uuids != null) {
                                try {
                                    blueSocket = serviceBlueTooth.createRfcommSocketToServiceRecord(uuids[0].getUuid());
                                    if (connectToBlueSocket()) {
                                        input = blueSocket.getInputStream();
                                        output = blueSocket.getOutputStream();
                                        Log.d("Bluetooth", "Connected to the bluetooth socket");
                                    } else {
                                        // After a failed connect the UUIDs are refreshed and the
                                        // socket closed and cleared, so the next pass builds a new
                                        // one.
                                        serviceBlueTooth.fetchUuidsWithSdp();
                                        blueSocket.close();
                                        blueSocket = null;
                                        input = null;
                                        output = null;
                                        Log.e("Bluetooth", "Cannot connect to the bluetooth socket");
                                    }
                                } catch (IOException e) {
                                    blueSocket = null;
                                    input = null;
                                    output = null;
                                    Log.e("ERROR", "Bluetooth ERROR: " + e.toString());
                                }
                            } else {
                                serviceBlueTooth.fetchUuidsWithSdp();
                            }
                        }
                    }
                } else if (loggerProps.connectType == DIRECT) {
                    // Opens the serial link only while USBConnection reports a device attached,
                    // and reopens it when not connected or when either stream is missing.
                    if (USBConnection.getInstance().isAttached){
                        if (!USBConnection.getInstance().isConnected || input == null || output == null){
                            USBConnection.getInstance().makeConnection();
                            serialPort = USBConnection.getInstance().serialPort;
                            input = new SerialInputStream(serialPort);
                            output = new SerialOutputStream(serialPort);
                            }
                          }
                    }

                // Move bytes between the ring buffers and the port streams
                synchronized(this) {
                    // The whole output ring is drained, then input is read while the port reports
                    // bytes, both under the monitor the ring streams use.
                    while(output_buffer_read != output_buffer_write) {
                        output.write((byte) output_buffer[output_buffer_read++]);
                        ++wrote_count;

                        if(output_buffer_read >= output_buffer.length)
                            output_buffer_read = 0;
                    }

                    while(input.available() > 0) {
                        input_buffer[input_buffer_write++] = (byte) input.read();
                        ++read_count;

                        if(input_buffer_write >= input_buffer.length)
                            input_buffer_write = 0;
                    }

                }
            } catch (Exception e) {
                // Resetting the indices drops any half-moved data before the streams are cleared.
                try {
                    synchronized (this) {
                        output_buffer_write = output_buffer_read = input_buffer_write = input_buffer_read = 0;
                    }

                    if (blueSocket != null && blueSocket.isConnected()) {
                        blueSocket.close();
                        Log.d("Bluetooth", "Closed the bluetooth socket");
                    }
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                blueSocket = null;
                socket = null;
                input = null;
                output = null;

                // Only a failure on the first pass, and not during a requested quit, is reported:
                // a CONNECTION_ERROR message with the socket_failure text goes to the handler and
                // the thread ends. Later failures loop so the next pass reconnects.
                if (first_pass && !should_quit) {
                    Log.e("ERROR", "ERROR: " + e.toString());
                    e.printStackTrace();

                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putString("error_message", context.getString(R.string.socket_failure));
                    message.setData(data);
                    message.arg1 = CONNECTION_ERROR;

                    handler.sendMessage(message);

                    return;
                }
            }

            // Sleeps only when nothing moved: 500 ms normally, 50 ms while the network has
            // transactions, so a pending clock reply is polled ten times as often.
            if (read_count == 0 && wrote_count == 0) {
                int sleep_ms = 500;

                try {
                    if (network.get_transaction_count() > 0) sleep_ms = 50;
                    Thread.sleep(sleep_ms);
                } catch (InterruptedException e) {
                    return;
                }
            }

            // An empty message has arg1 0, so handleMessage treats it as a poll, not an error.
            Message msg = new Message();
            handler.sendMessage(msg);

            first_pass = false;
        }
    }

    /**
     * Returns true at once if connected; otherwise connect blocks, any IOException is logged and
     * the result is the socket's state afterwards.
     */
    private boolean connectToBlueSocket() {
        if (blueSocket.isConnected()) {
            return true;
        }
        try {
            blueSocket.connect();
        } catch (IOException e) {
            Log.e("ERROR", "Bluetooth ERROR: " + e.toString());
        }

        return blueSocket.isConnected();
    }

    /**
     * Kept apart from the 0 that arg1 has in the poll messages run sends.
     */
    final static public int CONNECTION_ERROR = -1;

    @Override
    public boolean handleMessage(Message msg) {
        // On an error message the link is closed first, then the listener gets the text from the
        // message bundle; true marks the message handled.
        if(msg.arg1 == CONNECTION_ERROR){
            closeConnection();
            if(connectListener != null){
                String errorMsg = msg.getData().getString("error_message");
                connectListener.onConnectFailed(errorMsg);
            }
            return true;
        }

        if (network != null) {
            try {
                network.check_state();
                // Puts fresh ring-buffer streams back when the network has none, so later
                // check_state calls can exchange bytes.
                if (network != null && (network.getInput() == null || network.getOutput() == null)) {
                    network.set_io_streams(new MyInputStream(this), new MyOutputStream(this));
                }
            } catch (Exception e) {
                writeExceptionToLog(this, "UNHANDLED ERROR", e);
            }
        }

        return false; // message not used
    }

    @Override
    public void on_complete(ClockSetTran tran, int result) throws Exception {
        String errMsg;

        switch (result) {
            case 1:
            case 2:
                if (!silentConnecting) {
                    loggerProps.lastConnectionDate = LoggerDate.system();
                }
                errMsg = "";
                break;
            case 3:
                errMsg = context.getString(R.string.connection_failed);
                break;
            case 4:
                errMsg = context.getString(R.string.port_failed);
                break;
            case 5:
                errMsg = context.getString(R.string.comm_timeout);
                break;
            case 6:
                errMsg = context.getString(R.string.unroutable);
                break;
            case 7:
                errMsg = context.getString(R.string.unsupported_transaction);
                break;
            case 8:
                errMsg = context.getString(R.string.invalid_security);
                break;
            case 9:
                errMsg = context.getString(R.string.encryption_required);
                break;
            case 10:
                errMsg = context.getString(R.string.invalid_encryption_key);
                break;
            default:
                errMsg = context.getString(R.string.unknown_error);
                break;
        }

        // An empty message means success, which queues the program-stats transaction as the next
        // step of the connect chain.
        if (!errMsg.equals("")) {
            if (!silentConnecting) {
                disconnect();
            }

            // The flag is cleared on failure whether or not the port was closed.
            silentConnecting = false;

            if (connectListener != null) {
                connectListener.onConnectFailed(errMsg);
            }
        } else {
            getProgStatsTran = new GetProgStatsTran(this);
            datalogger.add_transaction(getProgStatsTran);
        }
    }

    @Override
    public void on_complete(GetProgStatsTran tran, int result) throws Exception {
        String errorMessage;

        switch(result) {
            case 0:
                errorMessage = "";
                break;
            case 1:
                errorMessage = context.getString(R.string.connection_failed);
                break;
            case 2:
                errorMessage = context.getString(R.string.port_failed);
                break;
            case 3:
                errorMessage = context.getString(R.string.comm_timeout);
                break;
            case 4:
                errorMessage = context.getString(R.string.unroutable);
                break;
            case 5:
                errorMessage = context.getString(R.string.invalid_response);
                break;
            case 6:
                errorMessage = context.getString(R.string.unsupported_transaction);
                break;
            case 7:
                errorMessage = context.getString(R.string.invalid_security);
                break;
            case 8:
                errorMessage = context.getString(R.string.unknown_error);
                break;
            case 9:
                errorMessage = context.getString(R.string.encryption_required);
                break;
            case 10:
                errorMessage = context.getString(R.string.invalid_encryption_key);
                break;
            default:
                errorMessage = context.getString(R.string.unknown_error);
                break;
        }

        if (!errorMessage.equals("")) {
            if (!silentConnecting) {
                disconnect();
            }

            silentConnecting = false;

            if (connectListener != null) {
                connectListener.onConnectFailed(errorMessage);
            }
        } else { //success

            // Only this path sets connected; silentConnecting is left as it was.
            this.connectionState = ConnectionState.connected;

            if(connectListener != null){
                connectListener.onConnectSuccess();
            }
        }
    }

    /**
     * Does nothing while a table-definition request is pending; otherwise marks the state updating
     * and queues a new request on the datalogger.
     */
    public void updateTableDefs() {
        if (!isUpdatingTableDefs()) {
            try {
                tableDefState = TableDefState.updating;
                tableDefsTran = new GetTableDefsTran(this);
                datalogger.add_transaction(tableDefsTran);
            } catch (Exception e) {
                writeExceptionToLog(this, R.string.update_table_defs_fail, e);
            }
        }
    }

    public boolean isUpdatingTableDefs() {
        return (tableDefsTran != null);
    }

    @Override
    public void on_complete(GetTableDefsTran tran, int result) {
        // Cleared first so a listener may call updateTableDefs again from its callback.
        tableDefsTran = null;

        String errorMessage = null;

        // 0 leaves the message null, meaning success; 8 falls to default and gives unknown_error.
        // tableDefState is set by the delegate callbacks, not here.
        switch(result) {
            case 0:
                break;
            case 1:
                errorMessage = context.getString(R.string.connection_failed);
                break;
            case 2:
                errorMessage = context.getString(R.string.port_failed);
                break;
            case 3:
                errorMessage = context.getString(R.string.comm_timeout);
                break;
            case 4:
                errorMessage = context.getString(R.string.unroutable);
                break;
            case 5:
                errorMessage = context.getString(R.string.invalid_response);
                break;
            case 6:
                errorMessage = context.getString(R.string.unsupported_transaction);
                break;
            case 7:
                errorMessage = context.getString(R.string.invalid_security);
                break;
            case 9:
                errorMessage = context.getString(R.string.encryption_required);
                break;
            case 10:
                errorMessage = context.getString(R.string.invalid_encryption_key);
                break;
            default:
                errorMessage = context.getString(R.string.unknown_error);
                break;
        }

        writeToLog(this, "on_complete(GetTableDefsTran message=" + errorMessage + ")", false);

        if(tableDefListener != null) {
            if (errorMessage != null) {
                tableDefListener.onGetTableDefsFailed(result, errorMessage);
            } else {
                tableDefListener.onGetTableDefsSuccess();
            }
        }
    }

    @Override
    public void on_logger_table_defs_changed(Datalogger datalogger, int change_type) {
        writeToLog(this, "on_logger_table_defs_changed()", false);

        loggerProps.lastKnownProgramName = getInstance().datalogger.get_program_name();
        loggerProps.lastKnownProgramSignature = getInstance().datalogger.get_program_signature();

        // The flag is set while loadCachedTableDefs feeds the datalogger from the cache file, so
        // that data is not written back to it.
        if (!loadingCachedTableDefs) {
            cacheTableDefs();
        }

        loadTables();

        //update DataloggerRecord
        LoggerLinkDBHelper dbHelper = new LoggerLinkDBHelper(context);
        dbHelper.updateDataloggerRecord(loggerProps);
        tableDefState = TableDefState.valid;
    }

    private boolean loadingCachedTableDefs = false;

    /**
     * Writes the datalogger's raw definition packet bytes to TableDefinitions/<name>.tdf; when it
     * has none, any old file is deleted. Nothing happens if files cannot be written.
     */
    private void cacheTableDefs() {
        if (FileHelper.canWriteFiles()) {
            FileHelper fileHelper = new FileHelper();
            Packet packet = datalogger.get_raw_table_defs();

            if (packet != null) {
                fileHelper.writeExternalFile(context, TABLE_DEFINITION_DIRECTORY, loggerProps.name + TABLE_DEFINITION_EXT, packet.get_storage(), packet.get_storage_len());
            } else {
                File file = FileHelper.getExternalFile(context, TABLE_DEFINITION_DIRECTORY, loggerProps.name + TABLE_DEFINITION_EXT);

                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns true only when the file was read and the datalogger then reports at least one table;
     * a missing file gives false.
     */
    public boolean loadCachedTableDefs() {
        boolean success = false;

        loadingCachedTableDefs = true;
        FileHelper fileHelper = new FileHelper();

        if (fileHelper.readExternalFile(context, TABLE_DEFINITION_DIRECTORY, loggerProps.name + TABLE_DEFINITION_EXT)) {
            datalogger.set_raw_table_defs(fileHelper.data, fileHelper.dataLength);
            success = datalogger.get_tables_count() > 0;
        }

        loadingCachedTableDefs = false;

        return success;
    }

    /**
     * Rebuilds loggerProps.tables from the datalogger, keyed by table name; indices run from 1 to
     * the table count inclusive.
     */
    public void loadTables() {
        TableProps loggerTable;
        TableDef tableDef;
        loggerProps.tables.clear();

        int table_count = datalogger.get_tables_count();

        for (int index = 1; index <= table_count; ++index) {
            tableDef = datalogger.get_table(index);
            loggerTable = new TableProps();
            loggerTable.name = tableDef.name;
            loggerTable.tableDef = tableDef;
            loggerTable.loggerId = loggerProps.Id;
            loggerProps.tables.put(loggerTable.name, loggerTable);
        }
    }

    @Override
    public void on_table_defs_error(Datalogger datalogger) {
        tableDefState = TableDefState.invalid;
    }

    /**
     * Returns true only for the eight listed comm errors, so invalid_security and unknown_error
     * text count as other failures; null or empty gives false.
     */
    public static boolean isCommFailureMessage(Context context, String str) {
        if (str == null || str.equals("")) return false;

        if (str.equals(context.getString(R.string.invalid_response))
                || str.equals(context.getString(R.string.connection_failed))
                || str.equals(context.getString(R.string.unroutable))
                || str.equals(context.getString(R.string.comm_timeout))
                || str.equals(context.getString(R.string.encryption_required))
                || str.equals(context.getString(R.string.invalid_encryption_key))
                || str.equals(context.getString(R.string.unsupported_transaction))
                || str.equals(context.getString(R.string.port_failed))) {
            return true;
        }

        return false;
    }

    /**
     * These delegate callbacks are accepted with no action.
     */
    @Override
    public void on_security_error(Datalogger datalogger) {
    }

    @Override
    public void on_transaction_added(Datalogger datalogger) {
    }

    @Override
    public void on_transaction_removed(Datalogger datalogger) {
    }
}
