/*
 * Declares two callbacks, each given the CsiGraphView they concern.
 */
package com.calrivik.graph;

public interface CsiGraphViewDelegate {
    void on_graph_view_user_moved(CsiGraphView view);
    void on_graph_view_layout_complete(CsiGraphView view);
}
