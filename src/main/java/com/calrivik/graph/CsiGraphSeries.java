/*
 * Holds one plotted series: its points in insertion order plus the line and glyph styling used to
 * draw it and its legend entry. Pixel positions come from the owning CsiGraphView's axes,
 * bottom_axis for x and left_axis or right_axis for y as axis selects, so owner must be set before
 * get_bounds, drawing or hit testing. on_new_point appends points and flags affected axes for new
 * bounds; make_legend_rect must run before draw_legend, which draws into the rectangles it stores.
 */
package com.calrivik.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;

import com.calrivik.pakbus.Utils;

import java.util.LinkedList;

public class CsiGraphSeries {

    public String label;
    /**
     * draw_lines joins neighbours in this list order, not in x order.
     */
    public LinkedList<CsiGraphPoint> data;
    public CsiGraphView owner;

    public static final int axis_left = 0;
    public static final int axis_right = 1;
    /**
     * Text bounds filled by make_legend_rect; draw_legend reuses symbol_size to place the glyph.
     */
    private Rect title_size = new Rect();
    private Rect symbol_size = new Rect();
    public CsiNestedRect legend_symbol_rect;
    public CsiNestedRect legend_title_rect;

    /** Series line types */
    public static final int line_solid = 0;
    public static final int line_dash = 1;
    public static final int line_dot = 2;
    public static final int line_dash_dot = 3;
    public static final int line_dash_dot_dot = 4;
    /**
     * Assigning line_colour or line_type directly leaves line_paint unchanged, unlike the setters;
     * draw_lines reapplies line_width itself.
     */
    public int line_type, axis, line_colour;
    public float line_width;

    /**
     * An empty point_str draws no point glyphs; point_size is added to the default font size for
     * the glyph.
     */
    public String point_str;
    public int point_colour;
    public float point_size;
    public byte data_type;

    public static final int point_style_rectangle = 0;         // ■
    public static final int point_style_circle = 1;            // ●
    public static final int point_style_triangle = 2;          // ▲
    public static final int point_style_down_triangle = 3;     // ▼
    public static final int point_style_left_triangle = 10;    // ◀
    public static final int point_style_right_triangle = 11;   // ▶
    public static final int point_style_cross = 4;             // +
    public static final int point_style_diag_cross = 5;        // ✗
    public static final int point_style_star = 6;              // ★
    public static final int point_style_diamond = 7;           // ◆
    public static final int point_style_small_dot = 8;         // •
    public static final int point_style_nothing = 9;
    public static final int point_styles_count = 12;

    private Paint line_paint = new Paint();
    private Paint point_paint = new Paint();
    private Paint legend_paint = new Paint();

    /**
     * BoundsValid records whether the last get_bounds counted any point; with full_bounds false,
     * only points inside the bottom axis's current range are counted.
     */
    public boolean BoundsValid = false;
    public boolean full_bounds = false;

    public CsiGraphSeries(String title) {
        label = title;
        line_type = line_solid;
        axis = axis_left;
        line_colour = Color.RED;
        line_width = 1.0f;
        point_str = "";
        point_colour = Color.RED;
        point_size = 2.0f;

        line_paint.setColor(Color.RED);
        line_paint.setAntiAlias(true);
        line_paint.setStrokeWidth(line_width);
        point_paint.setColor(point_colour);

        data = new LinkedList<>();
    }

    /**
     * Skips points with a NaN coordinate and, unless full_bounds is set, points outside the bottom
     * axis's range once it has one. The first counted point seeds all four extents; later ones
     * widen them.
     */
    CsiGraphSeriesBounds get_bounds() {
        CsiGraphSeriesBounds b = new CsiGraphSeriesBounds();
        int count = 0;
        for (CsiGraphPoint point : data) {
            Number x = point.x;
            Number y = point.y;

            if (Utils.is_nan(x.doubleValue()) || Utils.is_nan(y.doubleValue()))
                continue;

            if (!full_bounds) {
                if (owner.bottom_axis.scale.min_value != null) {
                    if (point.x.doubleValue() < owner.bottom_axis.scale.min_value.doubleValue())
                        continue;
                    if (point.x.doubleValue() > owner.bottom_axis.scale.max_value.doubleValue())
                        continue;
                }
            }

            if (count++ == 0) {
                b.min_x = b.max_x = point.x;
                b.min_y = b.max_y = point.y;
                continue;
            }

            if (point.x.doubleValue() < b.min_x.doubleValue())
                b.min_x = point.x;
            if (point.x.doubleValue() > b.max_x.doubleValue())
                b.max_x = point.x;
            if (point.y.doubleValue() < b.min_y.doubleValue())
                b.min_y = point.y;
            if (point.y.doubleValue() > b.max_y.doubleValue())
                b.max_y = point.y;
        }
        // No usable point: x spans the hour before 0 in milliseconds and y runs from -0.5 to 0.5.
        if (count == 0) {
            b.min_x = (long)-60*60*1000;
            b.max_x = 0;
            b.min_y = -0.5;
            b.max_y = 0.5;
        }

        BoundsValid = (count != 0);

        return b;
    }

    /**
     * Flags the bottom axis and this series' y axis for new bounds. Without an owner the point is
     * still appended but nothing is flagged and its owner stays unset.
     */
    public void on_new_point(CsiGraphPoint point) {
        if (owner != null) {
            // new bounds may need to be calculated for each axis.
            owner.bottom_axis.bounds_have_changed = true;
            if (axis == axis_left) {
                owner.left_axis.bounds_have_changed = true;
            } else {
                owner.right_axis.bounds_have_changed = true;
            }
            point.owner = this;
        }
        data.add(point);

    }

    /**
     * Removes each point with x below the threshold and clears its owner; i advances only when
     * nothing was removed, since removal shifts the next point into slot i.
     */
    public void discard_points_older_than(Number x) {
        int i = 0;
        while (i < data.size()) {
            CsiGraphPoint point = data.get(i);
            if (point.x.doubleValue() < x.doubleValue()) {
                point.owner = null;
                data.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Lays out the legend entry: a row of a 3-pixel spacer, symbol box, spacer, title box and
     * spacer, between 3-pixel-tall spacers above and below. The symbol box is three glyph widths,
     * at least 50 pixels, leaving room for the sample line. paint is left set to the glyph's font.
     */
    public CsiNestedRect make_legend_rect(CsiFont font, Paint paint) {
        String point = point_str;
        // An empty glyph is measured as a space so the symbol box still gets a height.
        if (point.length() == 0)
            point = " ";

        CsiNestedRect element = new CsiNestedRect();
        CsiNestedRect symbol_and_title = new CsiNestedRect();
        CsiFont point_font = get_point_font();

        font.set_font(paint);
        paint.getTextBounds(label, 0, label.length(), title_size);
        point_font.set_font(paint);
        paint.getTextBounds(point, 0, point.length(), symbol_size);
        float symbol_width = symbol_size.width()*3;
        if (symbol_width < 50) {
            symbol_width = 50;
        }

        legend_title_rect = new CsiNestedRect(title_size.width(), title_size.height());
        legend_symbol_rect = new CsiNestedRect(symbol_width, symbol_size.height());

        element.add_child(new CsiNestedRect(2.0f, 3.0f));
            symbol_and_title.add_child(new CsiNestedRect(3.0f, 2.0f));
            symbol_and_title.add_child(legend_symbol_rect);
            symbol_and_title.add_child(new CsiNestedRect(3.0f, 2.0f));
            symbol_and_title.add_child(legend_title_rect);
            symbol_and_title.add_child(new CsiNestedRect(3.0f, 2.0f));
        legend_symbol_rect.centre_cy(legend_title_rect.get_height()/2.0f);
        symbol_and_title.stack_horizontal();
        element.add_child(symbol_and_title);
        element.add_child(new CsiNestedRect(2.0f, 3.0f));
        element.stack_vertical();

        return element;
    }

    public void draw(Canvas canvas) {
        draw_lines(canvas);
        draw_points(canvas);
    }

    /**
     * Uses the rectangles and symbol_size from the last make_legend_rect: the glyph at the top of
     * the symbol box, offset half its width left of the box's centre, a sample line across its
     * middle in this series' width, colour and dash style, then the title in black without the
     * dash effect.
     */
    public void draw_legend(Canvas canvas, CsiFont font) {

        CsiFont point_font = get_point_font();

        legend_paint.setColor(point_colour);
        point_font.draw_text(point_str,
                legend_symbol_rect.get_centre(true).x - symbol_size.width()/2,
                legend_symbol_rect.get_top(true), canvas, legend_paint);

        legend_paint.setStrokeWidth(line_width);
        legend_paint.setColor(line_colour);
        legend_paint.setPathEffect(line_type_to_path_effect(line_type));
        canvas.drawLine(legend_symbol_rect.get_left(true),
                legend_symbol_rect.get_centre(true).y,
                legend_symbol_rect.get_right(true),
                legend_symbol_rect.get_centre(true).y, legend_paint);

        legend_paint.setColor(Color.BLACK);
        legend_paint.setPathEffect(null);
        font.draw_text(label, legend_title_rect.get_left(true),
                legend_title_rect.get_top(true), canvas, legend_paint);
    }

    /**
     * doc_pos holds pixel coordinates, not axis values. Only points strictly inside radius count,
     * the earlier one wins a tie, and null means none qualified; distance starts above radius so
     * the first hit always replaces it.
     */
    public CsiGraphPoint hit_test_for_centre(CsiGraphPoint doc_pos, double radius) {
        CsiGraphPoint nearest = null;
        double distance = radius + 1.0;
        double r_dash;

        for (CsiGraphPoint p : data) {
            r_dash = distance_between_graph_point(p, doc_pos);

            if (r_dash < radius) {
                if (r_dash < distance) {
                    nearest = p;
                    distance = r_dash;
                }
            }
        }

        return nearest;
    }

    /**
     * p1 is a data point converted to pixels through the axes, p2 is already in pixels, so the
     * arguments aren't interchangeable.
     */
    public double distance_between_graph_point(CsiGraphPoint p1, CsiGraphPoint p2) {
        double pos_x = owner.bottom_axis.value_to_pos(p1.x);
        double pos_y = (axis == axis_left) ? owner.left_axis.value_to_pos(p1.y) : owner.right_axis.value_to_pos(p1.y);

        double dx = pos_x - p2.x.doubleValue();
        double dy = pos_y - p2.y.doubleValue();
        return Math.sqrt(dx*dx + dy*dy);
    }

    public void set_line_width(int w) {
        line_width = (float)w;
        line_paint.setStrokeWidth(line_width);
    }

    public void set_line_style(int type) {
        line_type = type;
        line_paint.setPathEffect(line_type_to_path_effect(line_type));
    }

    /**
     * Dash arrays alternate on and off lengths in pixels, starting with a dash; line_solid and
     * unknown codes give null, a plain line.
     */
    public static PathEffect line_type_to_path_effect(int type) {
        PathEffect path = null;
        switch (type) {
            case line_dash:
                path = new DashPathEffect(new float[]{30.0f, 10.0f}, 0);
                break;
            case line_dot:
                path = new DashPathEffect(new float[]{5.0f, 5.0f}, 0);
                break;
            case line_dash_dot:
                path = new DashPathEffect(new float[]{20.0f, 10.0f, 5.0f, 10.0f}, 0);
                break;
            case line_dash_dot_dot:
                path = new DashPathEffect(new float[]{20.0f, 10.0f, 5.0f, 10.0f, 5.0f, 10.0f}, 0);
                break;
        }

        return path;
    }

    public void set_point_style(int style) {
        point_str = point_code_to_style(style);
    }

    public void set_line_colour(int color) {
        line_colour = color;
        line_paint.setColor(line_colour);
    }

    public void set_point_colour(int color) {
        point_colour = color;
        point_paint.setColor(point_colour);
    }

    /**
     * Joins consecutive points in list order. A NaN coordinate breaks the line so the next valid
     * point starts a new run. A segment is drawn only when its end lies between the plot's left
     * and right edges, so one entering from off screen is kept, and the tail step below adds the
     * one leaving the visible range.
     */
    private void draw_lines(Canvas c) {

        if (data.size() <= 0 || line_width <= 0.0f)
            return;
        float x_start = 0;
        float y_start = 0;
        float x_end = 0;
        float y_end = 0;
        CsiGraphPoint last_good_point = null;

        CsiGraphAxis x_scale = owner.bottom_axis;
        CsiGraphAxis y_scale = (axis == axis_left) ? owner.left_axis : owner.right_axis;

        // Reapplied on each draw so direct changes to line_width take effect.
        line_paint.setStrokeWidth(line_width);

        float left = owner.plot_rect.get_left(true);
        float right = owner.plot_rect.get_right(true);

        CsiGraphPoint prev = null;

        for (CsiGraphPoint point : data) {
            x_end = x_scale.value_to_pos(point.x);
            y_end = y_scale.value_to_pos(point.y);
            if (Utils.is_nan(x_end) || Utils.is_nan(y_end)) {
                prev = null;
                continue;
            }

            // A run's first valid point only becomes the start of the next segment.
            if (prev == null) {
                prev = point;
                continue;
            }
            if (x_end < left || x_end > right) {
                prev = point;
                continue;
            }

            c.drawLine(x_scale.value_to_pos(prev.x),
                    y_scale.value_to_pos(prev.y),
                    x_end, y_end, line_paint);

            prev = point;
            last_good_point = point;

        }

        // continue the line to the first point past the visible range
        if (last_good_point != null) {
            // With pixel x values -20, 10, 50 and 420, a left edge of 0 and a right edge of 400,
            // the loop draws -20 to 10 and 10 to 50 and skips 420; this step draws 50 to 420.
            int index = data.indexOf(last_good_point);
            int end_of_list = data.size() - 1;
            if (index < end_of_list) {
                x_start = x_scale.value_to_pos(last_good_point.x);
                y_start = y_scale.value_to_pos(last_good_point.y);
                CsiGraphPoint next = data.get(index + 1);
                c.drawLine(x_start, y_start,
                        x_scale.value_to_pos(next.x),
                        y_scale.value_to_pos(next.y), line_paint);
            }
        }

    }

    /**
     * Each caller gets a fresh default font enlarged by point_size.
     */
    private CsiFont get_point_font() {
        CsiFont point_font = new CsiFont();
        point_font.size += point_size;
        return point_font;
    }

    private void draw_points(Canvas c) {
        if (point_str.length() <= 0 || point_size <= 0 || data.size() <= 0)
            return;

        CsiGraphAxis x_scale = owner.bottom_axis;
        CsiGraphAxis y_scale =(axis == axis_left) ? owner.left_axis : owner.right_axis;
        CsiFont point_font = get_point_font();

        point_font.set_font(point_paint);
        // Measured once, since every point uses the same glyph and font.
        Rect point_bounds = point_font.measure_text(point_str, point_paint);

        for (CsiGraphPoint p : data) {
            float x = x_scale.value_to_pos(p.x);
            float y = y_scale.value_to_pos(p.y);
            if (Utils.is_nan(x) || Utils.is_nan(y))
                continue;

            // don't plot if this point is outside the bounds of the graph
            if ((x < owner.plot_rect.get_left(true) || x > owner.plot_rect.get_right(true)))
                continue;
            // Unlike the x test, the bottom edge itself is excluded.
            if (y < owner.plot_rect.get_top(true) || y >= owner.plot_rect.get_bottom(true))
                continue;

            // The glyph is placed half its measured width left of and half its height above the
            // point's position.
            point_font.draw_text(point_str, x - point_bounds.width()/2,
                    y - point_bounds.height()/2,
                    c, point_paint);
        }
    }

    /**
     * point_style_nothing and any unknown code give an empty string, which turns point drawing
     * off.
     */
    public static String point_code_to_style(int code) {
        String point_str = "";
        switch (code) {
            case point_style_cross:
                point_str = "+";
                break;
            case point_style_small_dot:
                point_str = "•";
                break;
            case point_style_circle:
                point_str = "●";
                break;
            case point_style_triangle:
                point_str = "▲";
                break;
            case point_style_down_triangle:
                point_str = "▼";
                break;
            case point_style_right_triangle:
                point_str = "▶";
                break;
            case point_style_left_triangle:
                point_str = "◀";
                break;
            case point_style_rectangle:
                point_str = "■";
                break;
            case point_style_diag_cross:
                point_str = "✗";
                break;
            case point_style_star:
                point_str = "★";
                break;
            case point_style_diamond:
                point_str = "◆";
                break;
        }

        return point_str;
    }

}
