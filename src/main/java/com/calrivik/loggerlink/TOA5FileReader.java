/*
 * Reads a TOA5 CSV log file and gives row-by-row and cell access to its data lines. The
 * constructor parses the four header lines with CsiCsvParser and records where the data begins.
 * generate_index then finds the byte offset of every line feed after that point, storing them in
 * the shared CsiFileIndex, either on a background thread or from an earlier run. get_record and
 * get_element seek to a stored offset through a RandomAccessFile. They load the line's bytes into
 * a shared buffer, and read splits it into the shared values list. Indexing completion reaches the
 * listener through a Handler message.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrivik.pakbus.CsiCsvParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TOA5FileReader implements Handler.Callback, RecordCollectionDelegate, FileReader {

    public String file_dir;
    public String file_name;
    public String file_type;
    public String station_name;
    public String model_name;
    public String serial_no;
    public String os_version;
    public String dld_name;
    public String dld_sig;
    public String table_name;
    /**
     * Filled from the second, third and fourth header lines, in that order.
     */
    public List<String> field_names;
    public List<String> field_units;
    public List<String> field_processes;
    /**
     * Reused by every read call and returned directly by get_record, so a returned list is
     * overwritten by the next record read.
     */
    public List<String> values;
    /**
     * Volatile because the indexing thread writes it while other threads read it.
     */
    public volatile long row_count = 0;
    public int field_count = 0;
    /**
     * Byte position just after the header lines, where indexing starts.
     */
    private volatile long data_offset = 0;
    public AtomicBoolean file_indexed = new AtomicBoolean(false);
    private indexingListener fileIndexingListener = null;
    /**
     * Scratch buffer shared by get_record, get_element and read; a record longer than 256 KiB is
     * cut to the buffer size in get_record.
     */
    byte[] buf = new byte[256 * 1024];
    private Handler handler;
    /**
     * Shared singleton keyed by file name, so offsets built for a file can be reused by a later
     * reader of the same file.
     */
    private CsiFileIndex offsets = CsiFileIndex.getInstance();
    private CsiCsvParser parser;
    private FileInputStream inFile = null;
    private FileChannel fc = null;
    private RandomAccessFile raFile = null;
    Charset charset = Charset.forName("UTF-8");
    CharsetDecoder charsetDecoder = charset.newDecoder();

    class indexingThread extends Thread {

        String file_dir;
        String file_name;

        public indexingThread(String file_dir, String file_name) {
            this.file_dir = file_dir;
            this.file_name = file_name;
        }

        /**
         * Reads one byte at a time from data_offset and stores the absolute position of each line
         * feed (byte value 10). Row r is therefore the bytes from the r-th stored line feed up to
         * the next one. row_count is set to one less than the number of line feeds. Message 410 is
         * then posted to the handler, so onIndexingCompleted runs on the thread that created this
         * reader.
         */
        public void run() {

            BufferedInputStream in = null;
            File file = new File(file_dir);
            File log_file = new File(file, file_name);
            offsets.setFile(file_name);

            try {
                in = new BufferedInputStream(new FileInputStream(log_file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                in.skip(data_offset);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int row_count = 0;
            long pos = data_offset;
            int cr = 10;

            try {
                while (in.available() > 0) {
                    int b = in.read();
                    if (b == cr) {
                        ++row_count;
                        offsets.add((int) pos);
                    }
                    ++pos;
                }

                TOA5FileReader.this.row_count = row_count - 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            TOA5FileReader.this.file_indexed = new AtomicBoolean(true);
            offsets.setFileIndexed(file_name, true);
            handler.sendEmptyMessage(410);
        }
    }

    /**
     * Without an existing file, or when the first header value is not "TOA5", all header fields,
     * field_names and raFile stay null. Parse errors are printed and leave whatever was read so
     * far.
     */
    public TOA5FileReader(String p_file_dir, String p_file_name) {
        file_dir = p_file_dir;
        file_name = p_file_name;
        // The Handler is bound to the constructing thread's Looper, which is where indexing
        // callbacks are delivered.
        handler = new Handler(this);
        values = new LinkedList<String>();
        File toa5_file_dir = new File(file_dir);
        File log_file = new File(toa5_file_dir, file_name);
        // The shared index is pointed at this file before anything else uses it.
        offsets.setFile(file_name);

        if (log_file.exists()) {
            try {
                inFile = new FileInputStream(log_file);

                fc = inFile.getChannel();
                parser = new CsiCsvParser();

                if (parser != null) {

                    try {
                        parser.read(inFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (parser.values.size() > 0) {

                        // The first header line holds, in order, the file type, station, model,
                        // serial number, OS version, program name, program signature and table
                        // name.
                        file_type = parser.values.get(0);

                        if (file_type.equals("TOA5")) {

                            station_name = parser.values.get(1);
                            model_name = parser.values.get(2);
                            serial_no = parser.values.get(3);
                            os_version = parser.values.get(4);
                            dld_name = parser.values.get(5);
                            dld_sig = parser.values.get(6);
                            table_name = parser.values.get(7);

                            try {
                                parser.read(inFile);
                                field_names = new LinkedList<String>(parser.values);
                                field_count = field_names.size();
                                parser.read(inFile);
                                field_units = new LinkedList<String>(parser.values);
                                parser.read(inFile);
                                field_processes = new LinkedList<String>(parser.values);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            fc = inFile.getChannel();
                            try {
                                // The channel position after reading the header is taken as the
                                // start of data.
                                data_offset = fc.position();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                raFile = new RandomAccessFile(log_file, "r");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message 410 reports that indexing is finished and 411 reports that the first records are
     * indexed. Both require a listener to have been set.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 410:
                fileIndexingListener.onIndexingCompleted();
                return true;
            case 411:
                fileIndexingListener.onInitialRecordsIndexed();
                return true;

            default:
                return false;
        }
    }

    /**
     * listenToIndexingEvents must be called first, because both paths call the listener. If the
     * file is already indexed, the stored offsets are reused and the listener is called at once on
     * the caller's thread. Otherwise it is called later from the handler.
     */
    public void generate_index(Context context) {

        if (offsets.isFileIndexed(file_name) == false)
        {
            new indexingThread(file_dir, file_name).start();
        } else {
            offsets.setFile(file_name);
            row_count = offsets.getRowCount() - 1;
            fileIndexingListener.onIndexingCompleted();
        }
    }

    /**
     * Decodes buf as UTF-8 into length chars and splits it with a small state machine. State 0
     * skips leading CR and LF. State 1 collects an unquoted field until a comma or line end, and
     * line end moves to state 3, which ignores the rest. State 2 is inside quotes, where commas
     * are kept as text. For example, the bytes "\n1,"abc",2.5\r" give the values 1, abc and 2.5.
     * Text left over with no line terminator is added as a final value.
     */
    public void read(int length) {
        StringBuilder sb = new StringBuilder();
        ByteBuffer bbuf = ByteBuffer.wrap(buf);
        CharBuffer ccbuf = CharBuffer.allocate(length);
        int state = 0;
        char local_buf = 0;
        boolean get_next_char = true;
        charsetDecoder.decode(bbuf, ccbuf, false);
        values.clear();

        for (int i = 0; i < length; ++i) {
            if (get_next_char) {
                local_buf = ccbuf.get(i);
            }

            get_next_char = true;

            switch (state) {
                case 0:
                    if ((local_buf != '\r') && (local_buf != '\n')) {
                        state = 1;
                        // The character is not consumed, so state 1 processes it again on the next
                        // pass.
                        get_next_char = false;
                    }
                    break;

                case 1:
                    if (local_buf == '"') {
                        state = 2;
                        if (i == 2) {
                            --i;
                        }
                    } else if (local_buf == ',') {
                        values.add(sb.toString());
                        sb.setLength(0);
                    } else if ((local_buf != '\r') && (local_buf != '\n')) {
                        sb.appendCodePoint(local_buf);
                    } else {
                        values.add(sb.toString());
                        sb.setLength(0);
                        state = 3;
                    }
                    break;

                case 2:
                    if (local_buf == '"') {
                        state = 1;
                    } else {
                        sb.appendCodePoint(local_buf);
                    }
                    break;
            }
        }

        if (sb.length() > 0) {
            values.add(sb.toString());
        }
    }


    /**
     * Returns an empty string unless both row and col are within the counts. The row's whole line
     * is decoded and only the requested column is returned.
     */
    public String get_element(int row, int col) {
        String value = "";

        if ((row < row_count) && (col < field_count)) {

            FileChannel fc = inFile.getChannel();
            int rec_length = offsets.get(row);
            int rec_size = 0;
            try {
                if (row == row_count) {
                    rec_size = (int) fc.size() - offsets.get(row);
                } else {
                    rec_size = offsets.get(row + 1) - offsets.get(row);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                raFile.seek(rec_length); // from the line feed before the record, as get_record reads it
                raFile.read(buf, 0, rec_size);
                read(rec_size);
            } catch (Exception e) {
                e.printStackTrace();
            }
            value = values.get(col);
        }
        return value;
    }

    /**
     * Reads the bytes from this row's stored line feed up to the next one and returns the shared
     * values list. The row is not checked against row_count, so it must be a valid index into the
     * offsets.
     */
    public List<String> get_record(int row) {
        int rec_length = 0;
        int rec_size = 0;
        rec_length = offsets.get(row);
        try {
            if (row == row_count) {
                rec_size = (int) fc.size() - offsets.get(row);
            } else {
                rec_size = offsets.get(row + 1) - offsets.get(row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            raFile.seek(rec_length);
            raFile.read(buf, 0, (rec_size < buf.length) ? rec_size : buf.length);
            read(rec_size);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    public List<String> getFieldNames() {
        return field_names;
    }

    public void listenToIndexingEvents(indexingListener inListener) {
        fileIndexingListener = inListener;
    }

    public long getRowCount() {
        return row_count;
    }

    public int getFieldCount() {
        return field_names.size();
    }

    /**
     * Closes both file handles and releases this file's entry in the shared index. Nothing is done
     * if the file was never opened.
     */
    public void close() {
        try {
            if (inFile != null) {
                inFile.close();
                if (raFile != null) raFile.close();
                offsets.releaseIndex(file_name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
