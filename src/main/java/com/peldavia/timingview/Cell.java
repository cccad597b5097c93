package com.peldavia.timingview;

import android.graphics.RectF;

/**
 * One hour cell of the TimeSelectionView grid. State 0 = on, 1 = off, 2 = neither (left alone).
 * xIndex is the day, yIndex the hour.
 */
public class Cell {
    private RectF rect;
    private int type;
    private int state;
    private int xIndex;
    private int yIndex;

    public Cell(RectF rect, int type, int state, int xIndex, int yIndex) {
        this.rect = rect;
        this.type = type;
        this.state = state;
        this.xIndex = xIndex;
        this.yIndex = yIndex;
    }

    public RectF getRect() {
        return rect;
    }

    public int getState() {
        return state;
    }

    public int getxIndex() {
        return xIndex;
    }

    public int getyIndex() {
        return yIndex;
    }

    /**
     * Switches an on cell off and an off cell on.
     */
    public void toggleSelected() {
        if (state == 0)
            state = 1;
        else if (state == 1)
            state = 0;
    }
}
