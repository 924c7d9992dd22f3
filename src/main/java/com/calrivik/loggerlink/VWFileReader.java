/*
 * Parses a binary file of measurement records into fixed-capacity record objects, then serves one
 * chosen record's time-series samples or spectrum bins as single-column rows through the record
 * collection interface. openFile loads the file's bytes into a Packet and calls read_combined
 * repeatedly until the packet is empty, appending each parsed record to dataList. Callers must
 * then pick a record with setCurrentRep and choose samples or spectra with setItemType before
 * asking for rows, because current_data stays null until a record is selected.
 */
package com.calrivik.loggerlink;

import com.calrivik.pakbus.Packet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class VWFileReader implements RecordCollectionDelegate {

    public String file_dir;
    public String file_name;
    /**
     * Holds the file's bytes; read_combined consumes it front to back, so the read position
     * carries over from one record to the next.
     */
    private Packet byteBuffer;
    /**
     * The record the row accessors read; null until setCurrentRep succeeds.
     */
    public combined_type current_data    = null;
    public int current_rep               = 0;
    /**
     * Index of the last parsed record, not the number of records: a file of 3 records leaves it at
     * 2, and an empty file leaves it at -1.
     */
    public int rep_count                 = 0;
    public vwItemType item_type          = vwItemType.spectra;
    /**
     * Capacity of each record's samples array; spectra arrays hold half of it, so 4096 gives room
     * for 4096 samples and 2048 bins.
     */
    int time_series_samples_count        = 4096;//1k = 1024 4k = 4096 16K = 16384 32k = 32768
    int time_series_size                 = (time_series_samples_count*4) + 52;
    int spectrum_size                    = time_series_samples_count*2 + 52;
    int combined_size                    = time_series_samples_count*6 + 52;

    public List<combined_type> dataList = new LinkedList<combined_type>();
    enum vwItemType {
        spectra,
        samples
    }
    enum vw_rows {
        vw_row_time_stamp,
        vw_row_begin_freq,
        vw_row_end_freq,
        vw_row_excite_voltage,
        vw_row_frequency,
        vw_row_peak_amplitude,
        vw_row_signal_to_noise,
        vw_row_noise_frequency,
        vw_row_decay,
        vw_row_thermistor,
        vw_row_graph_spectra,
        vw_row_graph_samples,
        vw_rows_count
    }
    public List<String> values;

    public VWFileReader(String dir, String name){
        file_dir = dir;
        file_name = name;
    }

    /**
     * Points current_data at the record at rep; an index above rep_count is ignored and the
     * previous selection stays.
     */
    public void setCurrentRep(int rep){
        if (rep<=rep_count){
            current_rep = rep;
            current_data = dataList.get(current_rep);
        }
    }
    public void setItemType(vwItemType type){
        item_type = type;
    }
    /**
     * Returns the value at rec_num from the array chosen by item_type, formatted with %f, or null
     * once rec_num reaches that array's filled count; there is one field, so field_num does not
     * change the result.
     */
    public String get_element(int rec_num,int field_num){
        switch (item_type) {
            case samples:
                if (rec_num < current_data.sample_count) {
                    return String.format("%f", current_data.samples[rec_num]);
                }
                    break;
            case spectra:
                    if (rec_num < current_data.spectra_count) {
                        return String.format("%f", current_data.spectra[rec_num]);
                    }
                break;
        }
        return null;
    }
    /**
     * Builds a fresh one-element list holding the row's %f-formatted value and also keeps it in
     * values.
     */
    public List<String> get_record(int rec_num){
        values = new LinkedList<String>();
        switch (item_type) {
            case samples:
                values.add(String.format("%f", current_data.samples[rec_num]));
                break;
            case spectra:
                values.add(String.format("%f", current_data.spectra[rec_num]));
                break;
        }
        return values;
    }
    /**
     * The filled count of the chosen array, so at most 4096 samples or 2048 bins.
     */
    public long getRowCount(){
        switch (item_type) {
            case samples:
                return current_data.sample_count;
            case spectra:
                return current_data.spectra_count;
            default:
                return 0;
        }
    }

    public int getFieldCount(){
        return 1;
    }
    public List<String> getFieldNames(){
        List<String>fields = new LinkedList<String>();
        switch (item_type) {
            case samples:
                fields.add("Samples");
                break;
            case spectra:
                fields.add("Spectra");
                break;
        }
        return fields;
    }

    /**
     * Sizes a buffer from available(), copies the bytes into a new Packet, then parses records
     * until none are left. A read error returns false before any parsing; a record that fails to
     * parse also returns false, while records parsed before it stay in dataList and rep_count
     * already counts the failed one.
     */
    public boolean openFile() {
        File file = new File(file_dir);
        File fullname = new File(file, file_name);
        try {
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(fullname));
            byteBuffer = new Packet();
            int num_to_read = reader.available();
            byte[] buffer = new byte[num_to_read];
            reader.read(buffer);
            reader.close();
            byteBuffer.add_bytes(buffer, num_to_read);
        } catch (Exception e) {
            return false;
        }
        combined_type p;
        // Starts at -1 because it is incremented before each record is read, which leaves it at
        // the last valid index.
        rep_count = -1;
        while (byteBuffer.whats_left() > 0) {
            rep_count+=1;
            try {
                p = read_combined();
            } catch (IOException e) {
                return false;
            }
            dataList.add(p);
        }
        return true;
    }
    /**
     * Reads one record in fixed order from the current packet position: version, time stamp,
     * stored sample count, sample rate, LSB weight, frequency range, excitation code, channel
     * word, six measurement floats, then the samples and spectrum. Any read failure is rethrown as
     * an IOException so openFile stops.
     */
    private combined_type read_combined() throws IOException{
        long version = 0;
        combined_type p = new combined_type();
        try {
            version = byteBuffer.read_uint4();
        } catch (Exception e) {
            throw new IOException(e);
        }
        // A version word equal to this constant ends parsing with an IOException, which openFile
        // reports as a failed open.
        if (version == -27642087L){
            throw new IOException();
        }
        try {
            // Widened to long before multiplying by 1,000,000,000, so the product does not
            // overflow int.
            p.time_stamp = (long)byteBuffer.read_int4() * 1000000000L;
            long stored_sample_count = byteBuffer.read_uint4();
            // The stored spectrum has half as many bins as there are stored samples, e.g. 8192
            // samples are followed by 4096 bins.
            long stored_spectra_count = stored_sample_count/2;
            // Clamps to array capacity: with 8192 stored samples, sample_count becomes 4096 and
            // spectra_count becomes min(2048, 2048) = 2048.
            p.sample_count = Math.min(stored_sample_count, (long)p.samples.length);
            p.spectra_count = Math.min(p.sample_count/2, (long)p.spectra.length);
            p.sample_rate = byteBuffer.read_float();
            float lsb_weight = byteBuffer.read_float();
            p.begin_frequency = byteBuffer.read_uint2();
            p.end_frequency = byteBuffer.read_uint2();
            int excite_cycles = byteBuffer.read_uint2();
            // Maps the stored code to volts: 0 gives 5, 1 gives 12, 2 gives 2, and any other code
            // leaves excite_voltage at 0.
            switch (excite_cycles) {
                case 0:
                    p.excite_voltage = 5;
                    break;
                case 1:
                    p.excite_voltage = 12;
                    break;
                case 2:
                    p.excite_voltage = 2;
                    break;
            }
            p.channel_and_mux = byteBuffer.read_uint2();
            p.peak_frequency = byteBuffer.read_float();
            p.peak_amplitude = byteBuffer.read_float();
            p.signal_to_noise = byteBuffer.read_float();
            p.noise_frequency = byteBuffer.read_float();
            p.decay = byteBuffer.read_float();
            p.thermistor = byteBuffer.read_float();
            // Reads every stored sample, not only those that fit, so the packet position lands at
            // the start of the spectrum; values past capacity are dropped. Each raw integer is
            // scaled by lsb_weight, and the loop also stops when fewer than 4 bytes remain.
            for (long a=0;(a<stored_sample_count) && (byteBuffer.whats_left()>=4);a+=1){
                float sample = byteBuffer.read_int4()*lsb_weight;
                if (a < p.sample_count) {
                    p.samples[(int)a] = sample;
                }
            }
            // Consumes all stored bins so the next record starts at the right offset, keeping only
            // the first spectra_count.
            for (long a=0;(a<stored_spectra_count) && (byteBuffer.whats_left()>=4);a+=1){
                float spectrum = byteBuffer.read_float();
                if (a < p.spectra_count) {
                    p.spectra[(int)a] = spectrum;
                }
            }

        } catch (Exception e) {
            throw new IOException(e); // a record cut short is not returned as whole
        }
        return p;
    }


    public class spectrum_type{
        long version;
        long time_stamp;
        float sample_rate;
        float frequency;
        float lsb_weight;
        int begin_frequency;
        int end_frequency;
        int excite_voltage;
        int channel_and_mux;
        float peak_amplitude;
        float signal_to_noise;
        float noise_frequency;
        float decay;
        float thermistor;
        long spectra_count;
        float spectra[] = new float[(time_series_samples_count/2)];
    }
    /**
     * One parsed record; samples and spectra have fixed capacity, and sample_count and
     * spectra_count say how many leading entries hold data.
     */
    public class combined_type{
        long version;
        long time_stamp;
        long sample_count;
        long spectra_count;
        float sample_rate;
        float lsb_weight;
        int begin_frequency;
        int end_frequency;
        int excite_voltage;
        int channel_and_mux;
        float peak_frequency;
        float peak_amplitude;
        float signal_to_noise;
        float noise_frequency;
        float decay;
        float thermistor;
        float samples[] = new float[(time_series_samples_count)];
        float spectra[] = new float[(time_series_samples_count/2)];
    }
    public class time_series_type{
        long version;
        long time_stamp;
        long samples_count;
        float sample_rate;
        float frequency;
        float lsb_weight;
        int begin_frequency;
        int end_frequency;
        int excite_voltage;
        int channel_and_mux;
        float peak_amplitude;
        float signal_to_noise;
        float noise_frequency;
        float decay;
        float thermistor;
        int samples[] = new int[(time_series_samples_count)];
    }
}
