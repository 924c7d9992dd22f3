// The stand-in datalogger: a plain Java program (no Android) that plays the device for the pakbus stand-in.
// It listens on TCP (default port 6785) and answers the messages of com.calrivik.pakbus.Protocol from its own
// state: identity, clock, program, tables Status, Public and Table1 (records made on an interval), drives CPU:
// and USR:, and device settings. It answers devconfig discovery (message type 23) on a UDP port (default 6786).
//
//   java -cp target/classes com.calrivik.standin.StandInLogger [--port 6785] [--discovery-port 6786]
//        [--model CR1000X] [--serial 12345] [--station-name StandIn] [--address 1] [--security 0]
//        [--read-security 0] [--password ""] [--key ""] [--interval 5] [--records 0] [--skipped-scans 0]
//        [--gain-size 3]
// The security code gives every right; the read security code only reading (no setting, no files, no clock
// change). The gain size is the length of the Public array Gain.
package com.calrivik.standin;

import com.calrivik.pakbus.Aes128Cipher;
import com.calrivik.pakbus.Datalogger;
import com.calrivik.pakbus.DevconfigDeviceDesc;
import com.calrivik.pakbus.FileInfo;
import com.calrivik.pakbus.LoggerDate;
import com.calrivik.pakbus.Packet;
import com.calrivik.pakbus.Protocol;
import com.calrivik.pakbus.SetValuesTran;
import com.calrivik.pakbus.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInLogger {
    static final long SEC = LoggerDate.NSEC_PER_SEC;
    static final long CPU_SIZE = 2 * 1024 * 1024, USR_SIZE = 1024 * 1024;

    final Map<String, String> options = new HashMap<>();
    private ServerSocket server;
    private DatagramSocket discovery;
    private Thread accept;
    private final List<Socket> sessions = new ArrayList<>();
    private volatile boolean closed;

    // identity
    final String model, serial_no, os_version;
    String station_name;
    int address, security_code, read_code;
    String password;
    Aes128Cipher cipher;
    long clock_offset;

    // program
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    String program_name = "";
    String power_up_program = "";
    int program_signature;
    String compile_result = "";
    int run_state; // 1 running, 2 compile error, 3 paused, 0 none
    long program_start;

    // tables
    final Tables tables;
    final Settings settings;

    static final class StoredFile {
        byte[] content = new byte[0];
        long modified;
    }

    public StandInLogger(String... args) {
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        model = option("model", "CR1000X");
        serial_no = option("serial", "12345");
        os_version = model + ".Std.01.00";
        station_name = option("station-name", "StandIn");
        address = Integer.parseInt(option("address", "1"));
        security_code = Integer.parseInt(option("security", "0"));
        read_code = Integer.parseInt(option("read-security", "0"));
        password = option("password", "");
        String key = option("key", "");
        cipher = key.isEmpty() ? null : new Aes128Cipher(key);
        tables = new Tables(this, Long.parseLong(option("interval", "5")) * SEC,
                Integer.parseInt(option("skipped-scans", "0")), Integer.parseInt(option("gain-size", "3")));
        settings = new Settings(this);
        String program = "' the program that the stand-in runs when it starts\r\nPublic Setpoint\r\n"
                + "DataTable(Table1, True, -1)\r\nEndTable\r\nBeginProg\r\n  Scan(1, Sec, 0, 0)\r\n"
                + "    CallTable Table1\r\n  NextScan\r\nEndProg\r\n";
        store("CPU:Default.CR1X", program.getBytes(StandardCharsets.US_ASCII));
        compile("CPU:Default.CR1X", true, true);
        power_up_program = "CPU:Default.CR1X";
        tables.prefill(Integer.parseInt(option("records", "0")));
    }

    String option(String name, String otherwise) {
        return options.getOrDefault(name, otherwise);
    }

    /** Starts listening; ports 0 take free ones. */
    public StandInLogger start() throws IOException {
        server = new ServerSocket(Integer.parseInt(option("port", "6785")), 10, InetAddress.getByName("127.0.0.1"));
        discovery = new DatagramSocket(Integer.parseInt(option("discovery-port", "6786")), InetAddress.getByName("127.0.0.1"));
        accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    synchronized (sessions) {
                        sessions.add(socket);
                    }
                    serve(socket.getInputStream(), socket.getOutputStream(), socket);
                } catch (IOException e) {
                    // closed
                }
            }
        }, "StandInAccept");
        accept.setDaemon(true);
        accept.start();
        Thread udp = new Thread(this::answer_discovery, "StandInDiscovery");
        udp.setDaemon(true);
        udp.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public int discovery_port() {
        return discovery.getLocalPort();
    }

    public void close() {
        closed = true;
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (discovery != null) discovery.close();
        drop_sessions();
        try {
            // the port is free again only once the thread that waits on it has let go
            if (accept != null) accept.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends every connection, as a restart does. */
    void drop_sessions() {
        synchronized (sessions) {
            for (Socket socket : sessions) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already gone
                }
            }
            sessions.clear();
        }
    }

    /** Answers the messages that arrive on a pair of streams, on a thread of its own; closing ends it. */
    public Thread serve(InputStream in, OutputStream out, AutoCloseable link) {
        Thread thread = new Thread(() -> {
            Protocol.FrameReader reader = new Protocol.FrameReader();
            try {
                int b;
                while ((b = in.read()) != -1) {
                    Protocol.Message request = reader.add(b);
                    if (request == null) continue;
                    Protocol.Message answer;
                    boolean restart;
                    synchronized (this) {
                        answer = answer(request);
                        restart = settings.restart_pending;
                        settings.restart_pending = false;
                    }
                    if (answer != null) {
                        out.write(answer.to_frame());
                        out.flush();
                    }
                    if (restart) {
                        drop_sessions();
                        if (link != null) link.close();
                    }
                }
            } catch (Exception e) {
                // the link closed
            }
        }, "StandInSession");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // ---------------------------------------------------------------- the clock

    long now() {
        return LoggerDate.system().get_elapsed() + clock_offset;
    }

    // ---------------------------------------------------------------- messages

    Protocol.Message answer(Protocol.Message request) {
        if (request.type == Protocol.HELLO) {
            Packet body = new Packet();
            body.add_string(model);
            body.add_string(station_name);
            body.add_bool(security_code != 0 || read_code != 0);
            return reply(request, Protocol.HELLO | Protocol.RESPONSE, body, false);
        }
        if (request.dst != address) return error(request, Protocol.UNROUTABLE);
        Packet body = request.body;
        boolean enciphered = (request.flags & Protocol.FLAG_ENCIPHERED) != 0;
        if (cipher != null && !enciphered) return error(request, Protocol.ENCRYPTION_REQUIRED);
        if (enciphered) {
            byte[] plain = cipher == null ? null : cipher.decrypt(body.to_bytes());
            if (plain == null) return error(request, Protocol.INVALID_KEY);
            body = new Packet(plain, plain.length);
        }
        try {
            String given = (request.flags & Protocol.FLAG_PASSWORD) != 0 ? body.read_string() : "";
            if (!password.isEmpty() && !password.equals(given)) return error(request, Protocol.PASSWORD);
            boolean full = security_code == 0 || request.security == security_code;
            if (!full && (read_code == 0 || request.security != read_code)) return error(request, Protocol.SECURITY);
            boolean writes = request.type == Protocol.SET_VALUE || request.type == Protocol.FILE_CONTROL
                    || request.type == Protocol.FILE_SEND || request.type == Protocol.SETTINGS_SET;
            if (!full && writes) return error(request, Protocol.SECURITY);
            Packet out = new Packet();
            switch (request.type) {
                case Protocol.CLOCK:
                    long adjustment = body.read_int8();
                    if (!full && adjustment != 0) return error(request, Protocol.SECURITY);
                    clock_offset += adjustment;
                    out.add_int8(now());
                    break;
                case Protocol.PROG_STATS:
                    out.add_string(model);
                    out.add_string(serial_no);
                    out.add_string(os_version);
                    out.add_string(station_name);
                    out.add_string(program_name);
                    out.add_uint2(program_signature);
                    out.add_string(compile_result);
                    out.add_byte(run_state);
                    break;
                case Protocol.FILE_READ:
                    read_file(body, out);
                    break;
                case Protocol.COLLECT:
                    tables.collect(body, out);
                    break;
                case Protocol.SET_VALUE:
                    out.add_byte(tables.set_value(body.read_string(), body.read_string(), SetValuesTran.read_value(body)));
                    break;
                case Protocol.FILE_CONTROL: {
                    int command = body.read_uint1();
                    out.add_byte(file_control(command, body.read_string()));
                    out.add_uint2(0);
                    break;
                }
                case Protocol.FILE_SEND:
                    out.add_byte(receive_file(body));
                    break;
                case Protocol.FILE_LIST:
                    list_files(out);
                    break;
                case Protocol.SETTINGS_GET:
                    settings.get(out);
                    break;
                case Protocol.SETTINGS_SET:
                    settings.set(body, out);
                    break;
                default:
                    return error(request, Protocol.UNSUPPORTED);
            }
            return reply(request, request.type | Protocol.RESPONSE, out, enciphered);
        } catch (IOException e) {
            return error(request, Protocol.UNSUPPORTED);
        }
    }

    private Protocol.Message reply(Protocol.Message request, int type, Packet body, boolean encipher) {
        int flags = 0;
        if (encipher) {
            byte[] sealed = cipher.encrypt(body.to_bytes());
            body = new Packet(sealed, sealed.length);
            flags = Protocol.FLAG_ENCIPHERED;
        }
        return new Protocol.Message(request.src, request.type == Protocol.HELLO ? address : request.dst, type,
                request.tran, flags, 0, body);
    }

    private Protocol.Message error(Protocol.Message request, int reason) {
        Packet body = new Packet();
        body.add_byte(reason);
        return reply(request, Protocol.ERROR, body, false);
    }

    // ---------------------------------------------------------------- files and the program

    /** A drive and a name: CPU:x or USR:x; null when the name has no known drive. */
    static String[] split_name(String name) {
        int colon = name.indexOf(':');
        if (colon < 0) return null;
        String drive = name.substring(0, colon + 1).toUpperCase(Locale.US);
        String file = name.substring(colon + 1);
        if (!(drive.equals("CPU:") || drive.equals("USR:")) || file.isEmpty() || file.contains("/") || file.contains("\\")) {
            return null;
        }
        return new String[] {drive, file};
    }

    static String full_name(String[] split) {
        return split[0] + split[1];
    }

    long drive_used(String drive) {
        long used = 0;
        for (Map.Entry<String, StoredFile> file : files.entrySet()) {
            if (file.getKey().startsWith(drive)) used += file.getValue().content.length;
        }
        return used;
    }

    static long drive_size(String drive) {
        return drive.equals("CPU:") ? CPU_SIZE : USR_SIZE;
    }

    void store(String name, byte[] content) {
        StoredFile file = files.computeIfAbsent(name, k -> new StoredFile());
        file.content = content;
        file.modified = now();
    }

    private void read_file(Packet body, Packet out) throws IOException {
        String name = body.read_string();
        long offset = body.read_uint4();
        int swath = body.read_uint2();
        byte[] content;
        if (name.equals(".TDF")) {
            Packet defs = Datalogger.write_table_defs(program_name, program_signature, tables.definitions());
            content = defs.to_bytes();
        } else {
            String[] split = split_name(name);
            StoredFile file = split == null ? null : files.get(full_name(split));
            if (file == null) {
                out.add_byte(1);
                return;
            }
            content = file.content;
        }
        int start = (int) Math.min(offset, content.length);
        int count = Math.min(swath, content.length - start);
        out.add_byte(0);
        out.add_uint4(content.length);
        out.add_block(content, start, count);
    }

    private int receive_file(Packet body) throws IOException {
        String name = body.read_string();
        long offset = body.read_uint4();
        body.read_bool();
        byte[] piece = body.read_block();
        String[] split = split_name(name);
        if (split == null) return 8;
        String full = full_name(split);
        StoredFile file = files.get(full);
        byte[] old = file == null || offset == 0 ? new byte[0] : file.content;
        if (offset != old.length) return 9;
        if (drive_used(split[0]) - (file == null ? 0 : file.content.length) + offset + piece.length > drive_size(split[0])) {
            return 14;
        }
        byte[] content = Arrays.copyOf(old, old.length + piece.length);
        System.arraycopy(piece, 0, content, old.length, piece.length);
        store(full, content);
        return 0;
    }

    /** Compiles a program: it must hold BeginProg and, after it, EndProg. */
    boolean compile(String name, boolean run_now, boolean keep_data) {
        // Only BeginProg and a later EndProg are checked, and the line in the error message is
        // simply the file's last line, whereas a real datalogger compiles the whole program and
        // reports its actual errors.
        String text = new String(files.get(name).content, StandardCharsets.ISO_8859_1);
        String upper = text.toUpperCase(Locale.US);
        int begin = upper.indexOf("BEGINPROG");
        int end = upper.indexOf("ENDPROG", Math.max(begin, 0));
        program_name = name;
        if (begin < 0 || end < 0) {
            int lines = text.split("\n", -1).length;
            compile_result = name + ": line " + lines + ": " + (begin < 0 ? "BeginProg" : "EndProg") + " expected";
            run_state = 2;
            program_signature = 0;
            return false;
        }
        compile_result = name + ": compiled, no errors";
        program_signature = Utils.calc_sig(files.get(name).content, files.get(name).content.length);
        run_state = run_now ? 1 : 3;
        program_start = now();
        if (!keep_data) tables.clear_data();
        return true;
    }

    int file_control(int command, String name) {
        String[] split = split_name(name);
        String full = split == null ? null : full_name(split);
        switch (command) {
            case 7:
            case 8:
                run_state = program_name.isEmpty() ? 0 : 3;
                if (command == 8) tables.clear_data();
                return 1;
            case 4:
                if (full == null || !files.containsKey(full)) return 8;
                files.remove(full);
                if (full.equals(program_name)) {
                    program_name = "";
                    run_state = 0;
                    compile_result = "";
                }
                if (full.equals(power_up_program)) power_up_program = "";
                return 1;
            case 1:
            case 2:
            case 6:
            case 11:
            case 12:
                if (full == null || !files.containsKey(full)) return 8;
                if (command == 1 || command == 2 || command == 11) power_up_program = full;
                else if (full.equals(power_up_program)) power_up_program = "";
                if (command != 2) compile(full, true, command == 1 || command == 6);
                return 1;
            default:
                return 9;
        }
    }

    private void list_files(Packet out) {
        out.add_byte(0);
        out.add_uint2(2);
        for (String drive : new String[] {"CPU:", "USR:"}) {
            List<FileInfo> infos = new ArrayList<>();
            for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
                if (!entry.getKey().startsWith(drive)) continue;
                String name = entry.getKey();
                boolean current = name.equals(program_name) && run_state != 2;
                infos.add(new FileInfo(name, entry.getValue().content.length,
                        new LoggerDate(entry.getValue().modified).format("%Y-%m-%d %H:%M:%S"), false,
                        current && run_state != 0, name.equals(power_up_program), current && run_state == 3));
            }
            out.add_string(drive);
            out.add_uint4(drive_size(drive) - drive_used(drive));
            out.add_uint2(infos.size());
            for (FileInfo info : infos) info.write(out);
        }
    }

    // ---------------------------------------------------------------- discovery

    private void answer_discovery() {
        byte[] buf = new byte[1024];
        while (!closed) {
            try {
                DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                discovery.receive(datagram);
                if (datagram.getLength() < 5 || Utils.calc_sig(datagram.getData(), datagram.getLength()) != 0) continue;
                Packet request = new Packet();
                request.read_devconfig_packet(datagram.getData(), datagram.getLength() - 2);
                if (request.message_type != 23) continue;
                Packet answer = new Packet();
                answer.protocol_type = 0;
                answer.message_type = 151;
                answer.transaction_no = request.transaction_no;
                answer.add_byte(1);
                answer.add_uint2(DevconfigDeviceDesc.device_type_for_model(model));
                answer.add_byte(1);
                answer.add_byte(0);
                answer.add_uint2(port());
                // The MAC address is built from the PakBus address and a hash of the serial number
                // rather than read from network hardware as on a real device.
                String mac = String.format("00:D0:2C:%02X:%02X:%02X", address >> 8, address & 0xFF, serial_no.hashCode() & 0xFF);
                for (Object[] field : new Object[][] {{1, mac}, {2, station_name}, {3, serial_no}, {4, os_version},
                        {5, Boolean.TRUE}, {6, address}, {7, port()}}) {
                    Packet value = new Packet();
                    if (field[1] instanceof String) value.add_string((String) field[1]);
                    else if (field[1] instanceof Boolean) value.add_bool((Boolean) field[1]);
                    else value.add_uint2((Integer) field[1]);
                    answer.add_byte((Integer) field[0]);
                    answer.add_byte(value.get_storage_len());
                    answer.add_bytes(value.get_storage(), value.get_storage_len());
                }
                byte[] data = answer.write_devconfig_packet();
                discovery.send(new DatagramPacket(data, data.length, datagram.getAddress(), datagram.getPort()));
            } catch (IOException e) {
                // closed, or a datagram that isn't a request
            }
        }
    }

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws Exception {
        StandInLogger logger = new StandInLogger(args).start();
        System.out.println("Stand-in " + logger.model + " at PakBus address " + logger.address + ": TCP 127.0.0.1:"
                + logger.port() + ", discovery UDP 127.0.0.1:" + logger.discovery_port());
        Thread.currentThread().join();
    }
}
