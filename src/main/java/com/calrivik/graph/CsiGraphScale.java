/*
 * Maps values along one graph axis to pixel offsets and builds its tick labels. generate_labels
 * first runs calculate_scale, which sets min_value, max_value, scale and label_interval from the
 * data range and the measured end labels; ticks then come from next_tick and are placed by
 * value_to_pos. On a logarithmic scale min_value and max_value are exponents of log_base, which
 * format_label, value_to_pos and the getters convert. Time values are milliseconds.
 */
package com.calrivik.graph;

import android.graphics.Paint;
import android.graphics.Rect;

import com.calrivik.pakbus.LoggerDate;
import com.calrivik.pakbus.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CsiGraphScale {

    private static long half_year_interval = 182L*24*60*60 * 1000;
    private static long month_interval     = 28L*24*60*60 * 1000;
    private static long quarter_interval   = 84L*24*60*60 * 1000;
    private static long year_interval      = 364L*24*60*60 * 1000;

    /**
     * Time step sizes in milliseconds, ascending from 1 ms to a 364-day year; the last four are
     * the week-multiple spans above, which next_tick also uses as calendar thresholds.
     */
    private static long[] time_intervals = {
        1, 2, 5, 10, 20, 50, 100, 200, 500,
        1000, 2000, 5000, 15000, 30000, 60000, 300000, 900000,
        60*30*1000, 60*60*1000, 60*60*2*1000, 60*60*6*1000, 60*60*12*1000, 60*60*24*1000, 60*60*24*2*1000,
        60*60*24*5*1000, 60*60*24*7*1000, 60*60*24*7*2*1000, month_interval, quarter_interval, half_year_interval, year_interval
        };

    public Number max_value;
    public Number min_value;

    public double size = 100;
    public double scale = 1;
    public Number label_interval;
    public boolean one_tick_only;
    public boolean time_domain = false;
    public String time_format = "%Y-%m-%d %H:%M:%S%x";
    float log_base = 10;
    public boolean logarithmic = false;
    public boolean fixed_decimals = false;
    public int decimal_places = 2;

    public CsiFont font = new CsiFont();

    public boolean vertical = false;
    public List<CsiGraphLabel> labels = new ArrayList<>();

    public CsiGraphScale() {
        label_interval = null;
    }

    /**
     * Logarithmic values are exponents, so they are raised to log_base and shown with no decimals,
     * overriding fixed_decimals; otherwise decimal_places applies only when fixed_decimals is set.
     */
    public String format_label(Number number) {
        String str;

        if (!time_domain) {
            double value = number.doubleValue();
            int decs = -1;
            if (fixed_decimals) {
                decs = decimal_places;
            }

            if (logarithmic) {
                value = Math.pow(log_base, value);
                decs = 0;
            }

            str = Utils.csi_float_to_string(value, decs, false, false, Locale.getDefault());
        } else {
            // Multiplying milliseconds by one million gives LoggerDate's units, matching the
            // division in next_tick.
            LoggerDate dt = new LoggerDate(number.longValue() * 1000 * 1000);
            str = dt.format(time_format);
        }
        return str;
    }

    CsiNestedRect measure_label(String text, Paint paint) {
        Rect bounds = font.measure_text(text, paint);
        return new CsiNestedRect(bounds.width() + 2, bounds.height() + 2);
    }

    /**
     * Rounds up at digit i: that digit becomes 0 and one is added to the digit before it, skipping
     * a '.', recursing past a 9 and prepending 1 when no digit is left, so "0.0347000" at index 5
     * gives "0.0350000" and "99" at index 1 gives "100".
     */
    private static StringBuffer clear_with_carry(String value, int i) {
        StringBuffer output = new StringBuffer(value);

        int carry_pos = i - 1;
        if (carry_pos > 0) {
            if (output.charAt(carry_pos) == '.') {
                carry_pos -= 1;
            }
        }
        output.replace(i, i + 1, "0");

        if (carry_pos < 0) {
            output.insert(0, "1");
        } else {
            if (output.charAt(carry_pos)!= '9') {
                output.setCharAt(carry_pos, (char)(output.charAt(carry_pos) + 1));
            } else {
                // we have to clear the previous digit and possibly carry the one
                output = clear_with_carry(new String(output), carry_pos);
            }
        }

        return output;
    }

    /**
     * Returns the span one label needs, points_range divided by how many labels fit in size
     * pixels, rounded up to one significant digit of 1, 2 or 5. With range 10, size 400 and
     * 100-pixel labels the raw step 2.5 rounds to 3, then to 5.
     */
    public Number scalar_optimum_step_size(double points_range, double label_max_length) {
        // first pass, find the step size as a low-order step,
        // just to find the maximum number of digits we need to examine and adjust.
        double step = points_range / (size / label_max_length);

        String candidate = String.format((Locale)null, "%.7f", step);
        // Finds the least significant nonzero digit: a character other than 0 or '.' followed only
        // by zeros and dots.
        String hits_pattern = "[^0\\.](0|\\.)*$";

        // we have four classes of cleanup:
        // if the digit is 0 it becomes 1,
        // if the digit is 1, 2 or 5 we can leave it,
        // if the digit is 6, 7, 8, or 9 we need to carry a 1
        // if the digit is 3 or 4, we need to set it to 5

        // now go back and round up the next characters back from the
        // most significant digit.

        Pattern p = Pattern.compile(hits_pattern);
        Matcher m = p.matcher(candidate);
        // While a higher nonzero digit exists, the lowest one is rounded up into the digit above
        // and the string rescanned; the last remaining digit is then adjusted and m is nulled to
        // stop. A string with no nonzero digit leaves step unchanged.
        while (m != null && m.find()) {

            Matcher earlier = p.matcher(candidate.substring(0, m.start()));
            if (earlier.find()) {
                candidate = new String(clear_with_carry(candidate, m.start()));
                m = p.matcher(candidate);
                continue;
            }

            StringBuffer output = new StringBuffer(candidate);
            // 1, 2 and 5 stay; 6 to 9 carry to the next power of ten, so 0.7000000 becomes
            // 1.0000000.
            switch (candidate.charAt(m.start())) {
                case '0':
                    output.setCharAt(m.start(), '1');
                    break;
                case '3':
                case '4':
                    output.setCharAt(m.start(), '5');
                    break;
                case '6':
                case '7':
                case '8':
                case '9':
                    output = clear_with_carry(new String(output), m.start());
                    break;
            }
            step = Double.parseDouble(new String(output));
            m = null;
        }

        if (step < 0.0) {
            step = 1.0;
        }

        return step;
    }

    /**
     * Takes the span one label covers, points_range times label_max_length over length_of_plot,
     * and rounds it up to the next time_intervals entry. A one-hour range, 100-pixel labels and a
     * 400-pixel plot give 900000, itself an entry, so ticks are 15 minutes apart.
     */
    public Number time_optimum_step_size(double points_range, double label_max_length, double length_of_plot) {

        long output = 100;

        if (!Utils.is_nan(points_range)) {
            // Step size needs to cover one label, but the whole range is length_of_plot pixels.
            long time_step = (long)(points_range / (length_of_plot / label_max_length));

            // find the next highest number in the list of step sizes...
            int x = 0;
            for (; x < time_intervals.length; ++x) {
                if (time_step > time_intervals[x])
                    continue;
                break;
            }
            // if we can't find one, fall back to the scalar step size...
            if (x < time_intervals.length) {
                output = time_intervals[x];
            } else {
                output = scalar_optimum_step_size(points_range, label_max_length).longValue();
            }
        }

        return output;
    }

    public void calculate_scale(Number min, Number max, Paint paint) {
        double min_x = min.doubleValue();
        double max_x = max.doubleValue();
        double points_range = Math.abs(max_x - min_x);

        // A zero-width range would make scale infinite, so max moves 0.05 above min, min ends back
        // about where it was, and one_tick_only is set.
        if (points_range < 1e-39) {
            max_x = min_x + 0.05;
            min_x = max_x - 0.05;
            points_range = Math.abs(max_x - min_x);
            one_tick_only = true;
        }

        // Logarithms need positive inputs: a min of 0 or below becomes 1 and a max under that
        // becomes min plus 1.
        if (logarithmic) {
            if (min_x <= 0.0) {
                min_x = 1.0;
            }
            if (max_x < min_x) {
                max_x = min_x + 1.0;
            }

            min_x = Math.log(min_x)/ Math.log(log_base);
            max_x = Math.log(max_x)/ Math.log(log_base);

            points_range = Math.abs(max_x - min_x);
            if (points_range < 1.0) { // less than a decade: widen to the whole decades around the data
                // Data from 20 to 80 gives exponents 1.30 and 1.90, widened to 1 and 2; the max
                // with min_x + 1 keeps one decade when floor and ceil coincide.
                min_x = Math.floor(min_x);
                max_x = Math.max(Math.ceil(max_x), min_x + 1.0);
                points_range = max_x - min_x;
            }
        }

        String  min_label = format_label(min_x), max_label = format_label(max_x);

        CsiNestedRect min_label_rect = measure_label(min_label, paint);
        CsiNestedRect max_label_rect = measure_label(max_label, paint);

        double length_of_label = Math.max(max_label_rect.get_width(), min_label_rect.get_width());
        if (vertical) {
            length_of_label = Math.max(max_label_rect.get_height(), min_label_rect.get_height());
        }

        scale = size / points_range;
        min_value = min_x;
        max_value = max_x;

        if (logarithmic) {
            label_interval = 1.0;
        } else if (!time_domain) {
            label_interval = scalar_optimum_step_size(points_range, length_of_label);
        } else {
            label_interval = time_optimum_step_size(points_range, length_of_label, size);
        }
    }

    public List<CsiGraphLabel> generate_labels(Number min, Number max, Paint paint) {
        calculate_scale(min, max, paint);

        // Create start point for first label
        double start_label_point;
        // The start is the midpoint for a single tick, otherwise min_value moved onto a multiple
        // of label_interval: up from -7 to -5 with interval 5, down from 7 to 5; ticks not above
        // min_value, like that 5, are skipped below.
        if (one_tick_only) {
            start_label_point = min_value.doubleValue() + (max_value.doubleValue()-min_value.doubleValue())/2.0;
        } else if (min_value.doubleValue() <= 0) {
            start_label_point = min_value.doubleValue() + Math.abs(min_value.doubleValue()) % label_interval.doubleValue();
        } else {
            start_label_point = min_value.doubleValue() - Math.abs(min_value.doubleValue()) % label_interval.doubleValue();
        }

        labels.clear();

        String label;
        Double lp = start_label_point;
        int x = 0;
        // Each tick is computed from start_label_point and its index rather than by repeated
        // addition, so rounding errors don't build up and time axes can step by calendar months.
        while (lp < max_value.doubleValue()) {

            double label_value = lp;
            // On a log axis lp is an exponent; format_label gets lp and raises it itself, while
            // value_to_pos gets the real value and logs it again.
            if (logarithmic) {
                label_value = Math.pow(log_base, label_value);
            }
            if (label_value > min_value.doubleValue()) {
                label = format_label(lp);

                CsiNestedRect rect = measure_label(label, paint);

                CsiGraphLabel l = new CsiGraphLabel(label, label_value, value_to_pos(label_value), rect);
                if (vertical) {
                    rect.centre_cy(l.position);
                } else {
                    rect.centre_cx(l.position);
                }

                labels.add(l);
            }

            x += 1;
            lp = next_tick(start_label_point, x, label_interval).doubleValue();
        }

        return labels;
    }

    /**
     * Vertical axes count from max_value so larger values get smaller offsets, as canvas y grows
     * downward; with min 0, max 10 and size 200, 2.5 maps to 50 horizontally and 150 vertically.
     */
    public float value_to_pos(Number number) {
        double value = number.doubleValue();
        if (logarithmic) {
            value = Math.log(value)/Math.log(log_base);
        }

        float output;
        if (vertical) {
            output = (float)(scale * (max_value.doubleValue() - value));
        } else {
            output = (float)(scale * (value - min_value.doubleValue()));
        }

        return output;
    }

    /**
     * Inverts value_to_pos without any log conversion, so on a logarithmic axis the result is an
     * exponent of log_base.
     */
    public Number pos_to_value(float pos) {
        Number ret;
        if (vertical) {
            ret = max_value.doubleValue() - pos/scale;
        } else {
            ret = pos/scale + min_value.doubleValue();
        }
        return ret;
    }

    /**
     * Below a 28-day interval, or off the time domain, the tick is point plus num_interval
     * intervals; longer time intervals give the first day of a calendar month counted from point's
     * year and month, in milliseconds.
     */
    public Number next_tick(Number point, int num_interval, Number interval) {
        Number v = point.doubleValue() + num_interval * interval.doubleValue();

        if (time_domain && interval.longValue() >= month_interval) {
            LoggerDate dt = new LoggerDate(point.longValue()*1000*1000);

            long[] d = dt.to_date();
            long year = d[0];
            long month = d[1];
            long mod = num_interval;

            // Months go onto point's month, with one wrap past 12 below: from November, three
            // monthly steps give 14, which becomes February of the next year.
            if (interval.longValue() >= month_interval && interval.longValue() < quarter_interval)
            { // month intervals, counted on from the first tick's month
                month += mod % 12;
                year += mod / 12;
            }
            else if (interval.longValue() >= quarter_interval && interval.longValue() < half_year_interval)
            { // 3-month intervals
                // Quarter steps turn into months, whole years first: from November, two steps give
                // 6 months, month 17, then May of the next year.
                month = mod * 3;
                year += month/12;
                month = d[1] + month % 12;
            }
            else if (interval.longValue() >= half_year_interval && interval.longValue() < year_interval)
            { // 6-month intervals
                month = mod * 6;
                year += month/12;
                month = d[1] + month % 12;
            }
            else
            { // Year intervals
                // Any interval of 364 days or more, including a larger scalar fallback, advances
                // one calendar year per step, landing in January.
                month = 1;
                year += mod;
            }

            if (month > 12)
            {
                year += 1;
                month -= 12;
            }
            dt.set_date(year, month, 1);

            v = dt.get_elapsed() / 1000000; // milliseconds, as the axis counts
        }

        return v;
    }

    /**
     * Converts back from an exponent on a logarithmic axis; get_max_value does the same for
     * max_value.
     */
    public Number get_min_value() {
        Number value = min_value;
        if (logarithmic) {
            value = Math.pow(log_base, min_value.doubleValue());
        }
        return value;
    }

    public Number get_max_value() {
        Number value = max_value;
        if (logarithmic) {
            value = Math.pow(log_base, max_value.doubleValue());
        }
        return value;
    }

}
