package com.peldavia.timingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class TimeSelectionView extends View
{
    /*
     * Debugging
     */
    private static final String TAG = TimeSelectionView.class.getSimpleName();

    /**
     * The cells that compose the grid
     */
    private ArrayList<Cell>   cells;

    /**
     * Drawing stuff
     */
    private Paint             cellPaint;
    private Paint             xAxisPaint;
    private Paint             yAxisPaint;
    private Paint             shadowPaint;
    private Paint             labelPaint;
    private Paint             textBackgroundPaint;

    private Rect              textBoundsRect;

    /**
     * How many hours (left to right, x-axis) does the view display?
     */
    private int               cols        = 24;

    /**
     * How many days (up to down, y-axis) does the view display?
     */
    private int               rows        = 7;

    /**
     * Width of a cell
     */
    private float             cellWidth;

    /**
     * Height of a cell
     */
    private float             cellHeight;

    /**
     * the left margin of the grid
     */
    private int               gridMarginLeft = 100;

    /**
     * the top margin of the grid
     */
    private int               gridMarginTop = 50;

    /**
     * The amount of padding surrounding each cell
     */
    private int               cellPadding = 2;

    /**
     * The size of the text label for x axis
     */
    private float             xAxisLabelSize;

    /**
     * The size of the text label for y axis
     */
    private float             yAxisLabelSize;

    /**
     * The data set using the {@link TimeData} object for each day selected 
     */
    private TimeData[]        mData;

    /**
     * The colour representing the timing configured to be on
     */
    private int               onColour;

    /**
     * The colour representing the timing configured to be off
     */
    private int               offColour;

    /**
     * The colour representing the timing configured to be zeroed. This means no change to current OnOff configuration.
     */
    private int               zeroColour;

    /**
     *  Indicator value when drawing rectangular cells
     */
    public final static int   DRAW_TYPE_RECT  = 0;

    /**
     * Indicator value when drawing rounded cells
     */
    public final static int   DRAW_TYPE_ROUND = 1;

    /**
     * The type of cell to draw. May rectangular or rounded
     */
    private int               DRAW_TYPE         = DRAW_TYPE_RECT;

    /**
     * The labels on the x axis
     */
    private String[]          xAxisLabels   = new String[] {
            "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23"
            };
    /**
     * The rect bounds of each x label
     */
    private Rect[]            xAxisLabelBounds;

    /**
     * The labels on the y axis
     */
    private String[]          yAxisLabels = new String[] { };

    /**
     * The rect bounds of each y label
     */
    private Rect[]            yAxisLabelBounds;

    /**
     * Init setting
     */
    private int               cellType;

    /**
     * Set to true if the labels on must be drawn
     */
    private boolean           drawLabels;

    /**
     * Enable/Disable timing view while editing
     */
    private boolean           canTouch      = true;

    /**
     * The label to display if {@link #drawLabels} is true
     */
    private String            cellLabel     = "";

    /**
     * Touch related stuff
     */
    private Cell              currentCell;
    private boolean           cellTouched;
    private boolean           isTouched;
    float                     x;
    float                     y;
    private final int         TOUCH_TOLERANCE = 8;
    float mX;
    float mY;

    /**
     * Used to store the {@link OnTimingChangedListener} object
     */
    private OnTimingChangedListener mListener;

    /**
     * In portrait orientation, each day is split over two rows: the first half of the hours, then the second half below
     */
    public static final int   ORIENTATION_PORTRAIT  = 0;

    /**
     * In landscape orientation, all of the hours of a day are displayed on one row
     */
    public static final int   ORIENTATION_LANDSCAPE = 1;

    private int               orientation;

    /**
     * The vertical gap between to separate day rows in portrait orientation
     */
    private int               PORTRAIT_DAY_GAP = 6;

    int count;

    public TimeSelectionView(Context context)
    {
        super(context);

        init();
    }

    public TimeSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();

        /*
         * Init all the attribute settings from xml
         */
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimeSelectionView, 0, 0);

        try
        {
            cols = a.getInt(R.styleable.TimeSelectionView_col, 24);
            rows = a.getInt(R.styleable.TimeSelectionView_row, 7);
            DRAW_TYPE = a.getInt(R.styleable.TimeSelectionView_drawType, DRAW_TYPE_RECT);
            cellPadding = (int) a.getDimension(R.styleable.TimeSelectionView_cellPadding, 2);
            gridMarginTop = (int) a.getDimension(R.styleable.TimeSelectionView_gridMarginTop, 50);
            gridMarginLeft = (int) a.getDimension(R.styleable.TimeSelectionView_gridMarginLeft, 100);
            cellType = a.getInt(R.styleable.TimeSelectionView_type, DRAW_TYPE_RECT);
            drawLabels = a.getBoolean(R.styleable.TimeSelectionView_drawLabels, false);
            xAxisLabelSize = a.getDimension(R.styleable.TimeSelectionView_xAxisLabelSize, spToPx(16));
            yAxisLabelSize = a.getDimension(R.styleable.TimeSelectionView_yAxisLabelSize, spToPx(16));
            onColour = a.getColor(R.styleable.TimeSelectionView_onColor, 0xFF00FF00);
            offColour = a.getColor(R.styleable.TimeSelectionView_offColor, 0xFFFF0000);
            zeroColour = a.getColor(R.styleable.TimeSelectionView_zeroColor, 0xFF0000FF);
            orientation = a.getInt(R.styleable.TimeSelectionView_orientation, ORIENTATION_LANDSCAPE);

            yAxisPaint.setTextSize(yAxisLabelSize);
            xAxisPaint.setTextSize(xAxisLabelSize);
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * Sets the data to display. Data containing a missing day is rejected.
     * 
     * @param data
     *            the data to manage in view.
     */
    public void setData(TimeData[] data)
    {
        boolean isDataGood = true;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == null)
            {
                isDataGood = false;
                if (mListener != null)
                {
                    mListener.onNoDataReceived();
                }
            }
        }

        if (isDataGood)
        {
            mData = data;
            generateCells();
        }
    }

    private boolean           isTablet      = true;
    public void setTablet(boolean isTablet)
    {
        this.isTablet = isTablet;
    }

    private void init()
    {
        cells = new ArrayList<Cell>();
        cellType = DRAW_TYPE_RECT;

        drawLabels = false;
        yAxisLabelSize = spToPx(16);
        xAxisLabelSize = spToPx(16);
        xAxisLabels = new String[] {
                "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
                "15", "16", "17", "18", "19", "20", "21", "22", "23" };

        xAxisLabelBounds = new Rect[xAxisLabels.length];

        yAxisLabelBounds = new Rect[yAxisLabels.length];

        cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cellPaint.setColor(0xFF00FF00);
        cellPaint.setStyle(Style.FILL);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setColor(0xFF00698C);
        textBackgroundPaint.setStyle(Style.FILL);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Style.FILL);
        shadowPaint.setColor(Color.GRAY);
        shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

        xAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        xAxisPaint.setTextAlign(Align.CENTER);
        xAxisPaint.setColor(0xFFFFFFFF);
        xAxisPaint.setTextSize(xAxisLabelSize);

        yAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        yAxisPaint.setTextAlign(Align.LEFT);
        yAxisPaint.setColor(0xFF000000);
        yAxisPaint.setTextSize(yAxisLabelSize);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setTextAlign(Align.CENTER);
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextSize(spToPx(16));
        textBoundsRect = new Rect();

        onColour = 0xFF00FF00;
        offColour = 0xFFFF0000;
        zeroColour = 0xFF0000FF;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        float xpad = getPaddingLeft() + getPaddingRight();
        float ypad = getPaddingTop() + getPaddingBottom();

        float ww = (float) w - xpad;
        float hh = (float) h - ypad;

        if(orientation == ORIENTATION_PORTRAIT)
        {
            cellHeight = (hh - gridMarginTop) / (rows * 2);
            cellWidth = (ww - gridMarginLeft) / (cols/2);
        }
        else
        {


            cellHeight = (hh - gridMarginTop) / rows;
            cellWidth = (ww - gridMarginLeft) / cols;
        }
        generateCells();
    }

    private boolean generateCells()
    {
        if (mData == null)
        {
            return false;
        }
        cells.clear();
        /* Y Axis Labels */
        if(!isTablet)
        {
            // We keep only the first character to save space on portait phone
            for(int i=0; i<yAxisLabels.length; i++)
            {
                yAxisLabels[i] = yAxisLabels[i].substring(0, 1);
            }
        }
        // The third label is measured to size the left margin
        if (yAxisLabels.length > 2)
        {
            yAxisPaint.getTextBounds(yAxisLabels[2], 0, yAxisLabels[2].length(), textBoundsRect);
            gridMarginLeft = textBoundsRect.width() + 16;
        }

        /* X Axis Labels */
        xAxisPaint.getTextBounds(xAxisLabels[0], 0, xAxisLabels[0].length(), textBoundsRect);
        // 20 leaves some space above the grid
        gridMarginTop = (textBoundsRect.height()*2) + 20;

        for(int d=0; d<mData.length; d++)
        {
            for(int hour=0; hour<mData[d].getValues().length; hour++)
            {
                RectF cRect = new RectF();
                if(orientation == ORIENTATION_PORTRAIT)
                {
                    if(hour < 12) // in the AM
                    {
                        // Special cell size for portrait mode on top and bottom half
                        cRect.top = (float)gridMarginTop + (((float)d)*cellHeight*2f);
                        cRect.bottom = cRect.top + cellHeight-cellPadding-PORTRAIT_DAY_GAP;
                        cRect.left = (float)gridMarginLeft + (cellWidth*((float)hour));
                        cRect.right = cRect.left + cellWidth-cellPadding;
                    }
                    else  // in the PM
                    {
                        cRect.top = (float)gridMarginTop + (((float)d)*cellHeight*2f) + cellHeight - PORTRAIT_DAY_GAP;
                        cRect.bottom = cRect.top + cellHeight-cellPadding-PORTRAIT_DAY_GAP;
                        cRect.left = (float)gridMarginLeft + (cellWidth*((float)(hour-12)));
                        cRect.right = cRect.left + cellWidth-cellPadding;
                    }
                }
                else
                {
                    cRect.top = (float)gridMarginTop + (((float)d)*cellHeight);
                    cRect.bottom = cRect.top + cellHeight-cellPadding;
                    cRect.left = (float)gridMarginLeft + (cellWidth*((float)hour));
                    cRect.right = cRect.left + cellWidth-cellPadding;
                }

                // Set cell state and create cell for displaying
                // NOTE 0 means cell is ON. 1 means cell is Off. 2 means don't do any thing which can be On or Off
                int initState = mData[d].getValues()[hour];
                Cell cell = new Cell(cRect, cellType, initState, d, hour);
                cells.add(cell);
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(orientation == ORIENTATION_LANDSCAPE)
        {
            drawLandscape(canvas);
        }
        else
        {
            drawPortrait(canvas);
        }

    }

    private void drawLandscape(Canvas canvas)
    {
        /*
         * Draw the labels on the x axis
         */
        for (int i = 0; i < xAxisLabels.length; i++)
        {
            float leftStart = (float) gridMarginLeft + (i * cellWidth);
            xAxisPaint.getTextBounds(xAxisLabels[i], 0, xAxisLabels[i].length(), textBoundsRect);
            float xPos = leftStart + (float)((cellWidth - (cellPadding * 2)) / 2);
            float yPos = (gridMarginTop/2) + textBoundsRect.height()/2;

            canvas.drawRect(leftStart, yPos - (textBoundsRect.height()+4), leftStart + (float)(cellWidth-cellPadding), yPos + 4, textBackgroundPaint);
            canvas.drawText(xAxisLabels[i], 0, xAxisLabels[i].length(), xPos, yPos, xAxisPaint);
            xAxisLabelBounds[i] = textBoundsRect;
        }

        /*
         * Draw the labels on the y axis
         */
        for (int i = 0; i < yAxisLabels.length; i++)
        {
            float topStart = (float) gridMarginTop + (i * cellHeight);
            yAxisPaint.getTextBounds(yAxisLabels[i], 0, yAxisLabels[i].length(), textBoundsRect);

            canvas.drawText(yAxisLabels[i], 0, yAxisLabels[i].length(), textBoundsRect.left, textBoundsRect.bottom + topStart + ((float)cellHeight / 2f), yAxisPaint);
        }

        if (DRAW_TYPE == DRAW_TYPE_RECT)
        {
            for (Cell cell : cells)
            {
                if (cell.getState() == 1)
                {
                    cellPaint.setColor(offColour);
                }
                else if (cell.getState() == 0)
                {
                    cellPaint.setColor(onColour);
                }
                else if (cell.getState() == 2)
                {
                    cellPaint.setColor(zeroColour);
                }

                canvas.drawRect(cell.getRect(), cellPaint);
                if (drawLabels)
                {
                    if (cell.getState() == 1)
                    {
                        cellPaint.setColor(offColour);
                        cellLabel = "Off";
                    }
                    else if (cell.getState() == 0)
                    {
                        cellPaint.setColor(onColour);
                        cellLabel = "On";
                    }
                    else if (cell.getState() == 2)
                    {
                        cellPaint.setColor(zeroColour);
                        cellLabel = "0";
                    }

                    labelPaint.getTextBounds(cellLabel, 0, cellLabel.length(), textBoundsRect);

                    canvas.drawText(cellLabel, 0, cellLabel.length(), cell.getRect().centerX(), cell.getRect().centerY() - (labelPaint.ascent() / 2), labelPaint);
                }
            }
        }

        if (DRAW_TYPE == DRAW_TYPE_ROUND)
        {
            for (Cell cell : cells)
            {
                if (cell.getState() == 1)
                {
                    cellPaint.setColor(offColour);
                }
                else if (cell.getState() == 0)
                {
                    cellPaint.setColor(onColour);
                }
                else if (cell.getState() == 2)
                {
                    cellPaint.setColor(zeroColour);
                }

                canvas.drawRoundRect(cell.getRect().left, cell.getRect().top, cell.getRect().right + 2, cell.getRect().bottom + 2, 8, 8, shadowPaint);
                canvas.drawRoundRect(cell.getRect(), 8, 8, cellPaint);
            }
        }
    }

    private void drawPortrait(Canvas canvas)
    {
        /*
         * Draw the labels on the x axis
         */
        for (int i = 0; i < xAxisLabels.length; i++)
        {
            float leftStart = (float) gridMarginLeft + (i * cellWidth);
            xAxisPaint.getTextBounds(xAxisLabels[i], 0, xAxisLabels[i].length(), textBoundsRect);
            float yPos = (float)textBoundsRect.height() + 4;

            if(i >= 12)
            {
                leftStart = (float) gridMarginLeft + ((i-12) * cellWidth);
                yPos += (float)textBoundsRect.height()+12;
            }

            float xPos = leftStart + (float)((cellWidth - (cellPadding * 2)) / 2);

            canvas.drawRect(leftStart, yPos - (textBoundsRect.height()+4), leftStart + (float)(cellWidth-cellPadding), yPos + 4, textBackgroundPaint);
            canvas.drawText(xAxisLabels[i], 0, xAxisLabels[i].length(), xPos, yPos, xAxisPaint);
            xAxisLabelBounds[i] = textBoundsRect;
        }

        // 20 leaves some space above the grid
        gridMarginTop = (textBoundsRect.height()*2) + 20;

        /*
         * Draw the labels on the y axis
         */
        for (int i = 0; i < yAxisLabels.length; i++)
        {
            float topStart = (float) gridMarginTop + (i * cellHeight * 2);
            topStart += cellHeight;
            yAxisPaint.getTextBounds(yAxisLabels[i], 0, yAxisLabels[i].length(), textBoundsRect);

            canvas.drawText(yAxisLabels[i], 0, yAxisLabels[i].length(), textBoundsRect.left, topStart, yAxisPaint);
        }

        if (DRAW_TYPE == DRAW_TYPE_RECT || DRAW_TYPE == DRAW_TYPE_ROUND)
        {
            count = 0;
            for (Cell cell : cells)
            {
                if (cell.getState() == 1)
                {
                    cellPaint.setColor(offColour);
                }
                else if (cell.getState() == 0)
                {
                    cellPaint.setColor(onColour);
                }
                else if (cell.getState() == 2)
                {
                    cellPaint.setColor(zeroColour);
                }

                // Add a gap between bottom row and top row of cells
                   if(count < 12)
                   {
                       canvas.drawRect(cell.getRect().left, cell.getRect().top + PORTRAIT_DAY_GAP, cell.getRect().right, cell.getRect().bottom, cellPaint);
                   }
                   else
                   {
                       canvas.drawRect(cell.getRect().left, cell.getRect().top, cell.getRect().right, cell.getRect().bottom - PORTRAIT_DAY_GAP, cellPaint);
                   }

                if (drawLabels)
                {
                    if (cell.getState() == 1)
                    {
                        cellPaint.setColor(offColour);
                        cellLabel = "Off";
                    }
                    else if (cell.getState() == 0)
                    {
                        cellPaint.setColor(onColour);
                        cellLabel = "On";
                    }
                    else if (cell.getState() == 2)
                    {
                        cellPaint.setColor(zeroColour);
                        cellLabel = "0";
                    }

                    labelPaint.getTextBounds(cellLabel, 0, cellLabel.length(), textBoundsRect);
                    if(count < 12)
                    {
                        canvas.drawText(cellLabel, 0, cellLabel.length(), cell.getRect().centerX(), cell.getRect().centerY() - (labelPaint.ascent() / 2)+PORTRAIT_DAY_GAP, labelPaint);
                    }
                    else
                    {
                        canvas.drawText(cellLabel, 0, cellLabel.length(), cell.getRect().centerX(), cell.getRect().centerY() - (labelPaint.ascent() / 2)-PORTRAIT_DAY_GAP, labelPaint);
                    }
                }
                   count++;
                   if(count == 24)
                   {
                       count = 0;
                   }
            }
        }
    }

    private TimeData[] getmData()
    {
        return mData;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        x = event.getX();
        y = event.getY();
        // action down event
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            cellTouched = false;
            isTouched = true;
            mX = x;
            mY = y;

            for (Cell cell : cells)
            {

                if (cell.getRect().contains(x, y) && cell != currentCell)
                {
                    currentCell = cell;

                    if (mData[cell.getxIndex()].canToggleOff() && cell.getState() == 0)
                    {
                        // An on cell is only toggled when the day allows turning it off
                        cell.toggleSelected();
                    }
                    else if (cell.getState() == 1)
                    {
                        cell.toggleSelected();
                    }
                    else
                    {
                        if (mListener != null)
                            mListener.onTimeBlockOffDisallowed();
                    }
                    mData[cell.getxIndex()].getValues()[cell.getyIndex()] = cell.getState();

                    cellTouched = true;

                }
            }

            invalidate();
            return true;
        }
        // action up event
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            currentCell = null;
            isTouched = false;
            if (mListener != null && cellTouched)
                mListener.onTimingChanged(getmData());

            return true;
        }
        // action move event
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            isTouched = true;
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
            {
                mX = x;
                mY = y;

                for (Cell cell : cells)
                {
                    if (cell.getRect().contains(x, y) && cell != currentCell)
                    {
                        currentCell = cell;

                        if (mData[cell.getxIndex()].canToggleOff() && cell.getState() == 0)
                        {
                            // An on cell is only toggled when the day allows turning it off
                            cell.toggleSelected();
                        }
                        else if (cell.getState() == 1)
                        {
                            cell.toggleSelected();
                        }
                        else
                        {
                            if (mListener != null)
                                mListener.onTimeBlockOffDisallowed();
                        }
                        mData[cell.getxIndex()].getValues()[cell.getyIndex()] = cell.getState();

                        cellTouched = true;


                    }

                }
            }
            invalidate();
            return true;
        }

        return false;
    }

    /**
     *
     * Sets on all of the cells in the time selection grid.
     */
    public void setAllOn()
    {
        for (int d=0; d<mData.length; d++)
        {
            for(int hour=0; hour<mData[d].getValues().length; hour++)
            {
                mData[d].getValues()[hour] = 0;
            }
        }
        generateCells();
        if(mListener != null)
            mListener.onTimingChanged(getmData());
    }

    /**
     *
     * Sets off all of the cells in the time selection grid
     */
    public void setAllOff()
    {
        for (int d=0; d<mData.length; d++)
        {
            for(int hour=0; hour<mData[d].getValues().length; hour++)
            {
                mData[d].getValues()[hour] = 1;
            }
        }
        generateCells();
        if(mListener != null)
            mListener.onTimingChanged(getmData());
    }

    private boolean isLabelTouched(float x, float y) {

        return false;
    }

    /**
     * Set the labels for the y axis
     * @param yAxisLabels
     */
    public void setyAxisLabels(String[] yAxisLabels)
    {
        this.yAxisLabels = yAxisLabels;

        // If not on a tablet, we display letters instead
        if(!isTablet)
        {
            // We keep only the first character to save space on portait phone
            for(int i=0; i<yAxisLabels.length; i++)
            {
                yAxisLabels[i] = yAxisLabels[i].substring(0, 1);
            }
        }
        invalidate();
    }

    /**
     * Set the labels for the x axis
     * @param xAxisLabels
     */
    public void setxAxisLabels(String[] xAxisLabels)
    {
        this.xAxisLabels = xAxisLabels;
        this.xAxisLabelBounds = new Rect[xAxisLabels.length];
        invalidate();
    }

    /**
     * Convert Scaled Pixel to Pixel value
     * @param sp
     * @return
     */
    private int spToPx(int sp) {
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        return (int)(sp * scale);
    }

    public void setOnTimingChangedListener(OnTimingChangedListener listener)
    {
        this.mListener = listener;
    }

    public boolean isTouched()
    {
        return isTouched;
    }

    public void setCanTouch(boolean can)
    {
        canTouch = can;
    }
}
