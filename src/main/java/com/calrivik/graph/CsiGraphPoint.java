package com.calrivik.graph;

public class CsiGraphPoint {

	public Number x; /**< x coordinate of a point on the graph. In the time domain, @p x represents time of day/night. */
	public Number y; /**< y coordinate of a point on the graph */
	public CsiGraphSeries owner; /**< Pointer to the series this point belongs to */

	public CsiGraphPoint(Number x_val, Number y_val) {
		this.x = x_val;
		this.y = y_val;
        this.owner = null;
	}
}
