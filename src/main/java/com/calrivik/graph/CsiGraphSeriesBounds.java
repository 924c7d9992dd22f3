/*
 * Holds the x and y extents CsiGraphSeries.get_bounds reports.
 */
package com.calrivik.graph;

public class CsiGraphSeriesBounds {
    public Number min_x, max_x;
    public Number min_y, max_y;
}
