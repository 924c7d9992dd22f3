// Stand-in for the maker's PakBus library. Not the PakBus wire protocol: the small message set that this
// stand-in and the stand-in datalogger (com.calrivik.standin) share.
//
// A frame is SYNC, the length of the message (two bytes), the message, then Utils.calc_sig over the length
// and the message. A message is a header (destination and source address, message type, transaction number,
// flags, security code) and a body. Flag 1: the body is enciphered; flag 2: the body starts with the
// PakBus/TCP password. A response has the request's type plus RESPONSE; a refused request gets ERROR with a
// reason.
package com.calrivik.pakbus;

import java.io.IOException;

public final class Protocol {
    public static final int SYNC = 0xA5;
    public static final int BROADCAST = 0xFFF;
    public static final int MAX_MESSAGE = 4096;

    public static final int HELLO = 2, CLOCK = 3, PROG_STATS = 4, FILE_READ = 5, COLLECT = 6, SET_VALUE = 7,
            FILE_CONTROL = 8, FILE_SEND = 9, FILE_LIST = 10, SETTINGS_GET = 11, SETTINGS_SET = 12;
    public static final int RESPONSE = 0x80, ERROR = 0xFF;

    public static final int FLAG_ENCIPHERED = 1, FLAG_PASSWORD = 2;

    /** Why a request failed; the reasons after UNROUTABLE come in ERROR messages. */
    public static final int LINK_FAILED = 0, PORT_FAILED = 1, TIMEOUT = 2, UNROUTABLE = 3, INVALID_RESPONSE = 4,
            UNSUPPORTED = 5, SECURITY = 6, ENCRYPTION_REQUIRED = 7, INVALID_KEY = 8, PASSWORD = 9;

    /** Collect modes: records from a record number, the newest ones, or those of the last interval. */
    public static final int FROM_RECORD = 1, MOST_RECENT = 2, BACKFILL = 3;

    public static final class Message {
        public int dst, src, type, tran, flags, security;
        public Packet body;

        public Message(int dst, int src, int type, int tran, int flags, int security, Packet body) {
            this.dst = dst;
            this.src = src;
            this.type = type;
            this.tran = tran;
            this.flags = flags;
            this.security = security;
            this.body = body;
        }

        public byte[] to_frame() {
            Packet message = new Packet();
            message.add_uint2(dst);
            message.add_uint2(src);
            message.add_byte(type);
            message.add_byte(tran);
            message.add_byte(flags);
            message.add_uint2(security);
            message.add_bytes(body.get_storage(), body.get_storage_len());
            Packet frame = new Packet();
            frame.add_byte(SYNC);
            frame.add_uint2(message.get_storage_len());
            frame.add_bytes(message.get_storage(), message.get_storage_len());
            frame.add_uint2(Utils.calc_sig(frame.get_storage(), 1, frame.get_storage_len() - 1, 0));
            return frame.to_bytes();
        }

        static Message parse(byte[] data, int len) throws IOException {
            Packet in = new Packet(data, len);
            int dst = in.read_uint2(), src = in.read_uint2(), type = in.read_uint1(), tran = in.read_uint1();
            int flags = in.read_uint1(), security = in.read_uint2();
            byte[] rest = new byte[in.whats_left()];
            for (int i = 0; i < rest.length; i++) rest[i] = in.read_byte();
            return new Message(dst, src, type, tran, flags, security, new Packet(rest, rest.length));
        }
    }

    /** Finds frames in a byte stream, skipping bytes until a frame with a good signature starts. */
    public static final class FrameReader {
        private final byte[] buf = new byte[MAX_MESSAGE + 5];
        private int count;

        /** Adds a byte; returns the message that it completes, or null. */
        public Message add(int b) {
            if (count == 0 && b != SYNC) return null;
            buf[count++] = (byte) b;
            while (count >= 3) {
                int len = ((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF);
                if (len < 9 || len > MAX_MESSAGE) {
                    resync();
                    continue;
                }
                if (count < len + 5) return null;
                count = 0;
                if (Utils.calc_sig(buf, 1, len + 4, 0) == 0) {
                    try {
                        byte[] message = new byte[len];
                        System.arraycopy(buf, 3, message, 0, len);
                        return Message.parse(message, len);
                    } catch (IOException e) {
                        return null;
                    }
                }
                return null;
            }
            return null;
        }

        private void resync() {
            int next = 1;
            while (next < count && (buf[next] & 0xFF) != SYNC) next++;
            System.arraycopy(buf, next, buf, 0, count - next);
            count -= next;
        }
    }

    private Protocol() {
    }
}
