// Stand-in for the maker's PakBus library: the link to the dataloggers over a pair of byte streams.
// check_state() reads what has arrived, completes transactions, retries on time-outs and sends the next
// request; it never blocks, and one request is out at a time.
package com.calrivik.pakbus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Network {
    static final long TIMEOUT_MS = 4000;
    static final int ATTEMPTS = 3;

    private final short my_address;
    private InputStream input;
    private OutputStream output;
    private String password = "";
    private final List<Datalogger> stations = new ArrayList<>();
    private final List<LowLevelFile> low_level_loggers = new ArrayList<>();
    private final Protocol.FrameReader reader = new Protocol.FrameReader();
    private final AtomicInteger transaction_count = new AtomicInteger();

    private TransactionBase pending;
    private int pending_tran_no;
    private byte[] pending_frame;
    private long pending_sent;
    private int pending_attempts;
    private int last_tran_no;

    public Network(short my_address, InputStream input, OutputStream output) {
        this.my_address = my_address;
        this.input = input;
        this.output = output;
    }

    public void add_station(Datalogger datalogger) {
        datalogger.network = this;
        stations.add(datalogger);
    }

    public void set_pakbus_tcp_password(String password) {
        this.password = password == null ? "" : password;
    }

    public void add_low_level_logger(LowLevelFile logger) {
        low_level_loggers.add(logger);
    }

    public void set_io_streams(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }

    public int get_transaction_count() {
        return transaction_count.get();
    }

    void transaction_count_changed(int change) {
        transaction_count.addAndGet(change);
    }

    public void check_state() throws Exception {
        if (input == null || output == null) return;
        int available = input.available();
        if (available > 0) {
            byte[] received = new byte[available];
            for (int i = 0; i < available; i++) {
                received[i] = (byte) input.read();
                Protocol.Message message = reader.add(received[i] & 0xFF);
                if (message != null) on_message(message);
            }
            log(false, received);
        }

        long now = System.currentTimeMillis();
        if (pending != null && pending.was_closed) pending = null;
        if (pending != null && now - pending_sent > TIMEOUT_MS) {
            if (++pending_attempts < ATTEMPTS) {
                send(pending_frame, now);
            } else {
                TransactionBase failed = pending;
                pending = null;
                failed.on_failure(Protocol.TIMEOUT);
            }
        }
        if (pending == null) start_next(now);
    }

    private void start_next(long now) {
        for (Datalogger station : stations) {
            for (TransactionBase tran : new ArrayList<>(station.transactions)) {
                if (tran.was_closed || now < tran.ready_at) continue;
                // the next turn goes to the others first
                station.transactions.remove(tran);
                station.transactions.add(tran);
                pending = tran;
                pending_tran_no = last_tran_no = (last_tran_no % 255) + 1;
                pending_attempts = 0;
                pending_frame = request_frame(station, tran);
                send(pending_frame, now);
                return;
            }
        }
    }

    private byte[] request_frame(Datalogger station, TransactionBase tran) {
        Packet body = new Packet();
        int flags = 0;
        if (!password.isEmpty()) {
            flags |= Protocol.FLAG_PASSWORD;
            body.add_string(password);
        }
        tran.write_request(body);
        if (station.cipher != null) {
            byte[] sealed = station.cipher.encrypt(body.to_bytes());
            body = new Packet(sealed, sealed.length);
            flags |= Protocol.FLAG_ENCIPHERED;
        }
        return new Protocol.Message(station.address, my_address, tran.request_type(), pending_tran_no, flags,
                station.security_code, body).to_frame();
    }

    private void send(byte[] frame, long now) {
        pending_sent = now;
        try {
            for (byte b : frame) output.write(b);
            output.flush();
            log(true, frame);
        } catch (Exception e) {
            TransactionBase failed = pending;
            pending = null;
            failed.on_failure(Protocol.PORT_FAILED);
        }
    }

    private void on_message(Protocol.Message message) {
        TransactionBase tran = pending;
        if (tran == null || message.dst != my_address || message.tran != pending_tran_no
                || message.src != tran.datalogger.address) {
            return;
        }
        pending = null;
        if (message.type == Protocol.ERROR) {
            int reason;
            try {
                reason = message.body.read_uint1();
            } catch (Exception e) {
                reason = Protocol.INVALID_RESPONSE;
            }
            if (reason == Protocol.SECURITY) {
                for (DataloggerDelegate delegate : new ArrayList<>(delegates(tran))) delegate.on_security_error(tran.datalogger);
            }
            tran.on_failure(reason);
            return;
        }
        Packet body = message.body;
        if ((message.flags & Protocol.FLAG_ENCIPHERED) != 0) {
            byte[] plain = tran.datalogger.cipher == null ? null : tran.datalogger.cipher.decrypt(body.to_bytes());
            if (plain == null) {
                tran.on_failure(Protocol.INVALID_KEY);
                return;
            }
            body = new Packet(plain, plain.length);
        }
        if (message.type != (tran.request_type() | Protocol.RESPONSE)) {
            tran.on_failure(Protocol.INVALID_RESPONSE);
            return;
        }
        try {
            tran.on_response(body);
        } catch (java.io.IOException e) {
            tran.on_failure(Protocol.INVALID_RESPONSE);
        }
    }

    private static List<DataloggerDelegate> delegates(TransactionBase tran) {
        return tran.datalogger.delegates();
    }

    private void log(boolean sending, byte[] data) {
        for (LowLevelFile logger : low_level_loggers) logger.on_io(sending, data, 0, data.length);
    }
}
