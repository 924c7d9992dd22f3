/*
 * Keeps a tree of rectangles in which each child's rect is held relative to its parent's top-left
 * corner, for laying out nested boxes. Any move or resize marks the node and every ancestor stale.
 * The next size or rect query on a stale node runs layout, which grows the rect to reach its
 * children's far edges. Absolute positions come from adding up the ancestors' left and top
 * offsets, and the stacking methods place children in a column, a row or a grid before those sizes
 * are read.
 */
package com.calrivik.graph;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

public class CsiNestedRect {

    public CsiNestedRect parent;
    public List<CsiNestedRect> children;
    /**
     * Set by mark_stale and cleared by layout; while it is true, the getters re-run layout before
     * reading rect.
     */
    public boolean stale;

    public RectF rect;

    public CsiNestedRect() {
        do_init();
    }

    public CsiNestedRect(float w, float h) {
        do_init();
        rect.set(0, 0, w, h);
    }

    public CsiNestedRect(RectF wish) {
        do_init();
        // The caller's RectF object itself is kept, so later changes the caller makes to it move
        // this node without marking anything stale.
        rect = wish;
    }

    /**
     * Detaches the whole subtree depth first, so each descendant drops its parent link and its
     * child list.
     */
    public void destroy() {
        for (CsiNestedRect e : children) {
            e.destroy();
        }
        parent = null;
        children.clear();
    }

    private void do_init() {
        parent = null;
        children = new LinkedList<CsiNestedRect>();
        stale = false;
        rect = new RectF();
    }

    /* defaults to relative co-ordinates */
    public void add_child(CsiNestedRect csi) {
        children.add(csi);
        csi.parent = this;	/* safe, no deep-copies */

        /* includes parent's parent */
        mark_stale();
    }

    public CsiNestedRect add_child_rect(RectF wish) {
        CsiNestedRect cnr = new CsiNestedRect(wish);
        add_child(cnr);
        return cnr;
    }

    /**
     * Walks up to the root, so any ancestor whose size depends on this node recomputes on its next
     * query.
     */
    public void mark_stale() {
        CsiNestedRect p = this;
        while (p != null) {
            p.stale = true;
            p = p.parent;
        }
    }

    /* stretch rect to accommodate all children */
    public void layout() {
        // Starts empty; RectF.union adopts the first non-empty child rect, then widens to cover
        // the rest and skips empty ones.
        RectF encl = new RectF();

        // The rect only grows: with rect (10,10,20,20) and one child (0,0,30,5), width 10 is less
        // than 30, so rect becomes (10,10,40,20), while height 10 already covers 5.
        for (CsiNestedRect kid : children) {
            // get_rect(false) lays out a stale child first, so layout recurses down the tree and
            // each child rect stays in this node's coordinates.
            encl.union(kid.get_rect(false));

            // children are placed relative to this rect, so it reaches their far edges
            if (rect.width() < encl.right) rect.set(rect.left, rect.top, rect.left + encl.right, rect.top + rect.height());
            if (rect.height() < encl.bottom)rect.set(rect.left, rect.top, rect.left + rect.width(), rect.top + encl.bottom);
        }

        // From here the getters skip layout until the next mark_stale.
        stale = false;
    }

    /**
     * Returns a copy that callers may alter; with absolute set, each ancestor's raw left and top
     * are added without laying those ancestors out.
     */
    public RectF get_rect(boolean absolute) {
        CsiNestedRect p = parent;
        if (stale) layout();
        RectF ans = new RectF(rect);

        while (absolute && p != null) {
            ans.offset(p.rect.left, p.rect.top);
            p = p.parent;
        }

        return ans;
    }

    public float get_width() {
        if (stale) layout();
        return rect.width();
    }

    public void set_width(float width) {
        // The node is marked stale, so the next get_width runs layout, which stretches the width
        // back out if a child reaches past the new right edge.
        rect.set(rect.left, rect.top, rect.left + width, rect.bottom);
        mark_stale();
    }

    public float get_height() {
        if (stale) layout();
        return rect.height();
    }

    public void set_height(float height) {
        rect.set(rect.left, rect.top, rect.right, rect.top + height);
        mark_stale();
    }

    public float get_left(boolean absolute) {
        return get_rect(absolute).left;
    }

    public void set_left(float left) {
        rect.offsetTo(left, rect.top);
        mark_stale();
    }

    public float get_right(boolean absolute) {
        return get_rect(absolute).right;
    }

    public void set_right(float right) {
        // Keeps the width and moves the rect so its right edge lands on the value: rect
        // (0,0,10,10) with set_right(50) becomes (40,0,50,10).
        rect.offsetTo(right - rect.width(), rect.top);
        mark_stale();
    }

    public float get_top(boolean absolute) {
        return get_rect(absolute).top;
    }

    public void set_top(float top) {
        rect.offsetTo(rect.left, top);
        mark_stale();
    }

    public float get_bottom(boolean absolute) {
        return get_rect(absolute).bottom;
    }

    public void set_bottom(float bottom) {
        rect.offsetTo(rect.left, bottom - rect.height());
        mark_stale();
    }

    public PointF get_centre(boolean absolute) {
        RectF r = get_rect(absolute);
        return new PointF(r.centerX(), r.centerY());
    }

    /* move top-left corner */
    public void move(float x, float y) {
        rect.offsetTo(x, y);
        mark_stale();
    }

    /* move top-left corner delta */
    public void shift(float dx, float dy) {
        rect.offset(dx, dy);
        mark_stale();
    }

    /* move centre */
    public void centre(float cx, float cy) {
        rect.offsetTo(cx - rect.width() / 2f, cy - rect.height() /2f);
        mark_stale();
    }

    public void centre_cx(float cx) {
        rect.offsetTo(cx - rect.width() / 2f, rect.top);
        mark_stale();
    }

    public void centre_cy(float cy) {
        rect.offsetTo(rect.left, cy - rect.height() / 2f);
        mark_stale();
    }

    /* relative, translated out-of co-ordinates */
    public PointF translate_point(float x, float y) {
        PointF ans = new PointF(x, y);
        CsiNestedRect p = parent;
        while (p != null) {
            ans.x += p.rect.left;
            ans.y += p.rect.top;
            p = p.parent;
        }
        return ans;
    }

    /* absolute, translated into co-ordinates */
    public PointF translate_from_point(float x, float y) {
        PointF ans = new PointF(x, y);
        CsiNestedRect p = parent;
        while (p != null) {
            ans.x -= p.rect.left;
            ans.y -= p.rect.top;
            p = p.parent;
        }
        return ans;
    }

    /**
     * Places children top to bottom from y 0, keeping each child's left, then runs layout so this
     * rect grows to cover the column.
     */
    public void stack_vertical() {
        float y = 0f;
        for (CsiNestedRect kid : children) {
            kid.move(kid.rect.left, y);
            // get_height lays out a stale child first, so its own children count toward its slot.
            y += kid.get_height();
        }
        layout();
    }

    /**
     * Moving a child marks this node stale, so this rect is grown on its next size query.
     */
    public void stack_horizontal() {
        float x = 0f;
        for (CsiNestedRect kid : children) {
            kid.move(x, kid.rect.top);
            x += kid.get_width();
        }
    }

    /* collect kids into blocks, line top-left
     * vertical => lines go down, then across
     * (ignores layout) */
    public void stack_grid(float span, boolean vertical) {
        float maxw = 0f;
        float maxh = 0f;

        for (CsiNestedRect kid : children) {
            float w = kid.get_width();
            float h = kid.get_height();

            if (w > maxw) maxw = w;
            if (h > maxh) maxh = h;
        }

        // n is how many cells fit along one line, measured by cell height when vertical and by
        // cell width otherwise, and is raised to 1 if smaller. Example: span 100, widest child 30,
        // horizontal gives n 3, so child 4 lands at column 1, row 1, at (30, maxh).
        int n = (int) (vertical ? span / maxh : span / maxw);
        if (n <= 0) n = 1;

        int i = 0;
        for (CsiNestedRect kid : children) {
            if (vertical) {
                kid.move((i / n) * maxw, (i % n) * maxh);
            } else {
                kid.move((i % n) * maxw, (i / n) * maxh);
            }
            i++;
        }
    }

    /**
     * Moves only direct children; grandchildren follow because they are placed relative to them.
     */
    public void shift_children(float dx, float dy) {
        for (CsiNestedRect kid : children) {
            kid.shift(dx, dy);
        }
    }

    /**
     * Tests the absolute rect, so x and y must be in root coordinates; RectF.contains includes the
     * left and top edges but excludes right and bottom.
     */
    public boolean point_within(float x, float y) {
        return get_rect(true).contains(x, y);
    }

    public boolean point_within(PointF p) {
        return point_within(p.x, p.y);
    }

}
