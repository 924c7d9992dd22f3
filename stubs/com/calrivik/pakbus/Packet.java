// Stand-in for the maker's PakBus library: a byte buffer with typed big-endian writes and reads,
// and the devconfig datagram that DiscoveryNetworkBrowser sends and reads.
package com.calrivik.pakbus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Packet {
    public int protocol_type;
    public int message_type;
    public int transaction_no;

    private byte[] storage = new byte[64];
    private int length;
    private int read_pos;

    public Packet() {
    }

    public Packet(byte[] data, int len) {
        add_bytes(data, len);
    }

    public byte[] get_storage() {
        return storage;
    }

    public int get_storage_len() {
        return length;
    }

    public byte[] to_bytes() {
        return Arrays.copyOf(storage, length);
    }

    public int whats_left() {
        return length - read_pos;
    }

    private void reserve(int more) {
        if (length + more > storage.length) {
            storage = Arrays.copyOf(storage, Math.max(storage.length * 2, length + more));
        }
    }

    public void add_bytes(byte[] data, int len) {
        add_bytes(data, 0, len);
    }

    public void add_bytes(byte[] data, int offset, int len) {
        reserve(len);
        System.arraycopy(data, offset, storage, length, len);
        length += len;
    }

    public void add_byte(int value) {
        reserve(1);
        storage[length++] = (byte) value;
    }

    public void add_bool(boolean value) {
        add_byte(value ? 1 : 0);
    }

    public void add_uint2(int value) {
        add_byte(value >> 8);
        add_byte(value);
    }

    public void add_uint4(long value) {
        add_uint2((int) (value >> 16));
        add_uint2((int) value);
    }

    public void add_int8(long value) {
        add_uint4(value >> 32);
        add_uint4(value);
    }

    public void add_float(float value) {
        add_uint4(Float.floatToIntBits(value));
    }

    public void add_double(double value) {
        add_int8(Double.doubleToLongBits(value));
    }

    /** A NUL-terminated UTF-8 string. */
    public void add_string(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        add_bytes(bytes, bytes.length);
        add_byte(0);
    }

    /** A block of bytes preceded by its length. */
    public void add_block(byte[] data, int offset, int len) {
        add_uint4(len);
        add_bytes(data, offset, len);
    }

    private void need(int count) throws IOException {
        if (whats_left() < count) throw new IOException("packet too short");
    }

    public byte read_byte() throws IOException {
        need(1);
        return storage[read_pos++];
    }

    public short read_uint1() throws IOException {
        return (short) (read_byte() & 0xFF);
    }

    public boolean read_bool() throws IOException {
        return read_byte() != 0;
    }

    public int read_uint2() throws IOException {
        return (read_uint1() << 8) | read_uint1();
    }

    /** Four bytes as a signed 32-bit value widened to long. */
    public long read_uint4() throws IOException {
        return read_int4();
    }

    public int read_int4() throws IOException {
        return (read_uint2() << 16) | read_uint2();
    }

    public long read_int8() throws IOException {
        return ((long) read_int4() << 32) | (read_int4() & 0xFFFFFFFFL);
    }

    public float read_float() throws IOException {
        return Float.intBitsToFloat(read_int4());
    }

    public double read_double() throws IOException {
        return Double.longBitsToDouble(read_int8());
    }

    public String read_string() throws IOException {
        int end = read_pos;
        while (end < length && storage[end] != 0) end++;
        if (end == length) throw new IOException("unterminated string");
        String value = new String(storage, read_pos, end - read_pos, StandardCharsets.UTF_8);
        read_pos = end + 1;
        return value;
    }

    public byte[] read_block() throws IOException {
        int len = read_int4();
        need(len);
        byte[] data = Arrays.copyOfRange(storage, read_pos, read_pos + len);
        read_pos += len;
        return data;
    }

    public void move_past(int count) throws IOException {
        need(count);
        read_pos += count;
    }

    /** The devconfig datagram: protocol type, message type, transaction number, body, then the signature nullifier. */
    public byte[] write_devconfig_packet() throws IOException {
        Packet out = new Packet();
        out.add_byte(protocol_type);
        out.add_byte(message_type);
        out.add_byte(transaction_no);
        out.add_bytes(storage, length);
        out.add_uint2(Utils.calc_sig(out.storage, out.length));
        return out.to_bytes();
    }

    /** Reads the header of a devconfig datagram of len bytes (the nullifier left out) and stays at its body. */
    public void read_devconfig_packet(byte[] buf, int len) throws IOException {
        length = 0;
        read_pos = 0;
        add_bytes(buf, len);
        protocol_type = read_uint1();
        message_type = read_uint1();
        transaction_no = read_uint1();
    }
}
