/*
 * Draws a four-node network diagram: a tablet on the left, a router at the top centre, a cloud at
 * the bottom centre and a boiler on the right. Node bitmaps are decoded in onSizeChanged, and
 * onDraw places them from their decoded sizes. onDraw then reads the NetworkConnectionState passed
 * to setNetworkConnectionState to choose which labels and dotted links to draw, and which nodes to
 * dim. All links share one Path and one Paint, and each link's colour comes from a 0–4 strength.
 * Touches go through a GestureDetector that hit-tests the cached rectangles and reports to the
 * registered OnNetworkDiagramTouched.
 */
package com.peldavia.pelletburner.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.ConnectionNodeState;
import com.peldavia.model.entities.NetworkConnectionState;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.utils.BitmapUtils;

import java.util.Objects;

public class NetworkDiagramView extends View implements View.OnTouchListener
{
    private static final String TAG = NetworkDiagramView.class.getSimpleName();
    /**
     * Receives cloud and router taps; it must be set before the first touch, since onDown calls it
     * without a null check.
     */
    private OnNetworkDiagramTouched callback;
    private Paint bitmapPaint;
    /**
     * Base size in the same units as the scale factors; onSizeChanged derives
     * bitmapWidth/bitmapHeight from these.
     */
    private int bitmapBaseWidth = 200;
    private int bitmapBaseHeight = 180;
    private double scaleW = 1.0;
    private double scaleH = 1.0;
    private int bitmapWidth = bitmapBaseWidth;
    private int bitmapHeight = bitmapBaseHeight;
    private Bitmap tabletBitmap;
    private Bitmap cloudBitmap;
    private Bitmap routerBitmap;
    private Bitmap boilerBitmap;
    private int state;
    private Paint textPaint;
    private Paint dottedPaint;
    /**
     * ARGB link colours indexed by getStrengthColour; strengths 2 and 3 share one colour.
     */
    private int SIGNAL_STRENGTH_0 = 0xFFBA4026;
    private int SIGNAL_STRENGTH_1 = 0xFFC47F28;
    private int SIGNAL_STRENGTH_2 = 0xFF96C428;
    private int SIGNAL_STRENGTH_3 = SIGNAL_STRENGTH_2;
    private int SIGNAL_STRENGTH_4 = 0xFF26BA3E;
    /**
     * Prepended to the SSID and IP lines in the tablet and router labels.
     */
    private String ssidPrefix = "";
    private String ipPrefix = "";
    /**
     * Source of everything onDraw shows; until it is set, onDraw throws a NullPointerException
     * internally and draws nothing.
     */
    private NetworkConnectionState networkConnectionState;

    /**
     * Used as the stroke width of dottedPaint, so it is also the diameter of each round-capped
     * dot.
     */
    private int desiredCircleSize = 4;
    /**
     * Shared by every link helper, which each reset it before building a two-point line.
     */
    private Path path = new Path();

    /**
     * Layout rectangles are reused on every frame instead of being allocated in onDraw; the node
     * rectangles also serve as hit areas for touches.
     */
    private Rect tabletRect = new Rect();
    private Rect cloudRect = new Rect();
    private Rect routerRect = new Rect();
    private Rect boilerRect = new Rect();
    private Rect tabletNameRect = new Rect();
    private Rect tabletSsidRect = new Rect();
    private Rect tabletIpRect = new Rect();
    private Rect routerSsidRect = new Rect();
    private Rect routerIpRect = new Rect();
    private Rect cloudNameRect = new Rect();
    private Rect boilerNameRect = new Rect();
    private Rect boilerSsidRect = new Rect();
    private Rect boilerIpRect = new Rect();
    private GestureDetector mDetector;

    public NetworkDiagramView(Context context)
    {
        super(context);
        init();
    }

    public NetworkDiagramView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The styled attributes are obtained and recycled straight away, and no value is read from
        // them.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimeSelectionView, 0, 0);
        a.recycle();

        init();
    }

    public void setOnNetworkDiagramTouched(OnNetworkDiagramTouched callback)
    {
        this.callback = callback;
    }

    public void setNetworkConnectionState(NetworkConnectionState state)
    {
        this.networkConnectionState = state;
        invalidate();
    }

    private void init()
    {
        // The view is its own touch listener and hands every event to mDetector.
        setOnTouchListener(this);
        mDetector = new GestureDetector(getContext(), new gestureListener());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dottedPaint = new Paint();
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setStrokeWidth(desiredCircleSize);
        dottedPaint.setColor(0xFF3BA810);
        // Dashes 4 long with gaps 12 long, drawn with round caps as dots.
        dottedPaint.setPathEffect(new DashPathEffect(new float[]{4, 12}, 0));
        dottedPaint.setDither(true);
        dottedPaint.setAntiAlias(true);
        dottedPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    public static final int STATE_CONNECTION_NONE = 0;
    public static final int STATE_CONNECTION_ROUTER = 1;
    public static final int STATE_CONNECTION_ROUTER_CONNECTING = 2;
    public static final int STATE_CONNECTION_STOKER_CLOUD = 3;
    public static final int STATE_CONNECTION_BOILER_VIA_CLOUD = 4;
    public static final int STATE_CONNECTION_BOILER_VIA_ROUTER = 5;
    public static final int STATE_CONNECTION_ALL_VIA_ROUTER = 6;
    public static final int STATE_CONNECTION_BOILER = 7;

    /**
     * Stores the value and triggers a redraw; onDraw takes its picture from networkConnectionState
     * rather than from this field.
     */
    public void setState(int state)
    {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the full size offered by the parent for both dimensions before the superclass
        // measures.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        float xpad = (getPaddingLeft() + getPaddingRight());
        float ypad = (getPaddingTop() + getPaddingBottom());

        float ww = (float) w - xpad;
        float hh = (float) h - ypad;
        // Each scale works out to 400 divided by the usable size, so a bigger view asks for
        // smaller bitmaps. For example, with ww = 800: 200 / 800 × 200 / 100 = 0.5, so bitmapWidth
        // = 100.
        scaleW = bitmapBaseWidth / ww * bitmapBaseWidth / 100f;
        scaleH = bitmapBaseHeight / hh * bitmapBaseHeight / 100f;
        bitmapWidth = (int) (bitmapBaseWidth * scaleW);
        bitmapHeight = (int) (bitmapBaseHeight * scaleH);
        // The target size is converted from dp to pixels and passed as the requested decode size,
        // so each decoded bitmap's actual dimensions drive the layout in onDraw.
        tabletBitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.network_diagram_tablet, (int) Utils.convertDpToPixel((float) bitmapWidth, getContext()), (int) Utils.convertDpToPixel((float) bitmapHeight, getContext()));
        cloudBitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.network_diagram_cloud, (int) Utils.convertDpToPixel((float) bitmapWidth, getContext()), (int) Utils.convertDpToPixel((float) bitmapHeight, getContext()));
        routerBitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.network_diagram_router, (int) Utils.convertDpToPixel((float) bitmapWidth, getContext()), (int) Utils.convertDpToPixel((float) bitmapHeight, getContext()));
        boilerBitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.network_diagram_boiler, (int) Utils.convertDpToPixel((float) bitmapWidth, getContext()), (int) Utils.convertDpToPixel((float) bitmapHeight, getContext()));
        // requestLayout is posted to run after the current size change finishes rather than called
        // in the middle of it; the Handler binds to the calling thread's looper.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                requestLayout();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        try
        {
            // Node rectangles are recomputed on every draw from the current view size and bitmap
            // sizes. The tablet is vertically centred at the left edge, the router is horizontally
            // centred at the top, and the boiler is vertically centred at the right edge.
            tabletRect.left = 0;
            tabletRect.top = getHeight() / 2 - tabletBitmap.getHeight() / 2;
            tabletRect.right = tabletRect.left + tabletBitmap.getWidth();
            tabletRect.bottom = tabletRect.top + tabletBitmap.getHeight();

            routerRect.left = getWidth() / 2 - routerBitmap.getWidth() / 2;
            routerRect.top = 0;
            routerRect.right = routerRect.left + routerBitmap.getWidth();
            routerRect.bottom = routerRect.top + routerBitmap.getHeight();

            cloudRect.left = getWidth() / 2 - cloudBitmap.getWidth() / 2;
            // The cloud's top is offset from the bottom by the router bitmap's height, not the
            // cloud's own height.
            cloudRect.top = getHeight() - routerBitmap.getHeight();
            cloudRect.right = cloudRect.left + cloudBitmap.getWidth();
            cloudRect.bottom = cloudRect.top + cloudBitmap.getHeight();

            boilerRect.left = getWidth() - boilerBitmap.getWidth();
            boilerRect.top = getHeight() / 2 - boilerBitmap.getHeight() / 2;
            boilerRect.right = boilerRect.left + boilerBitmap.getWidth();
            boilerRect.bottom = boilerRect.top + boilerBitmap.getHeight();

            // Labels are drawn before the bitmaps, so any overlapping node image paints over its
            // text. The cloud label depends on the router being connected.
            drawTabletText(canvas, networkConnectionState.getTabletState());
            if (networkConnectionState.getRouterState().isConnected())
                drawRouterText(canvas, networkConnectionState.getRouterState());
            if (networkConnectionState.getRouterState().isConnected())
                drawCloudText(canvas, networkConnectionState.getCloudState());
            if (networkConnectionState.getBoilerState().isConnected())
                drawBoilerText(canvas, networkConnectionState.getBoilerState());
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(tabletBitmap, tabletRect.left, tabletRect.top, bitmapPaint);
            if (networkConnectionState.getRouterState().isConnected())
            {
                bitmapPaint.setAlpha(255);
                // The tablet–router link is drawn here only when both IPs are known and the router
                // and boiler IPs differ in their first three dotted parts.
                if (networkConnectionState.getBoilerState().getIp() != null && networkConnectionState.getRouterState().getIp() != null)
                {
                    String[] boilerIp = networkConnectionState.getBoilerState().getIp().split("\\.");
                    String[] routerIp = networkConnectionState.getRouterState().getIp().split("\\.");
                    int strengh = networkConnectionState.getTabletState().getConnectionStrength();
                    if (!compareIp(routerIp, boilerIp))
                    {
                        drawTabletRouter(canvas, false, strengh);
                    }
                }
            } else
            {
                // An unconnected node is drawn at alpha 100 of 255 so it appears dimmed; the next
                // node resets alpha explicitly.
                bitmapPaint.setAlpha(100);
            }
            canvas.drawBitmap(routerBitmap, routerRect.left, routerRect.top, bitmapPaint);
            // A connected cloud implies the whole path through the router, so both links are drawn
            // using the tablet's strength.
            if (networkConnectionState.getCloudState().isConnected())
            {
                bitmapPaint.setAlpha(255);
                int strengh = networkConnectionState.getTabletState().getConnectionStrength();
                drawTabletRouter(canvas, false, strengh);
                drawRouterCloud(canvas, strengh);
            } else
            {
                bitmapPaint.setAlpha(100);
            }
            canvas.drawBitmap(cloudBitmap, cloudRect.left, cloudRect.top, bitmapPaint);
            if (networkConnectionState.getBoilerState().isConnected())
            {
                bitmapPaint.setAlpha(255);
                // With a direct connection, the tablet–boiler link uses the tablet's strength. If
                // the boiler also reports a non-empty SSID, the router and cloud links are drawn
                // as well, using the boiler's own strength.
                if (networkConnectionState.isDirectConnection())
                {
                    int strengh = networkConnectionState.getTabletState().getConnectionStrength();
                    drawTabletBoiler(canvas, false, strengh);
                    if (!networkConnectionState.getBoilerState().getSsid().equals(""))
                    {
                        strengh = networkConnectionState.getBoilerState().getConnectionStrength();
                        drawRouterBoiler(canvas, strengh);
                        drawRouterCloud(canvas, strengh);
                    }
                } else
                {
                    int strengh = networkConnectionState.getBoilerState().getConnectionStrength();
                    // In the indirect case, a boiler relayed through the app links to the cloud;
                    // otherwise it links to the router.
                    if (networkConnectionState.getBoilerState().isAppRelay())
                    {
                        drawCloudBoiler(canvas, strengh);
                    } else
                    {
                        drawRouterBoiler(canvas, strengh);
                    }
                }
            } else
            {
                bitmapPaint.setAlpha(100);
            }
            canvas.drawBitmap(boilerBitmap, boilerRect.left, boilerRect.top, bitmapPaint);
            path.reset();
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    private boolean compareIp(String[] ip1, String[] ip2)
    {
        return (Objects.equals(ip1[0], ip2[0]) && Objects.equals(ip1[1], ip2[1]) && Objects.equals(ip1[2], ip2[2]));
    }

    private boolean compareIp(int ip1, int ip2)
    {
        return (ip1 == ip2);
    }

    /**
     * The line runs from 16 px right of the tablet, a quarter-height above its centre, to 16 px
     * left of the router, a quarter-height below its centre. Unlike the other helpers, it leaves
     * dottedPaint in the strength colour.
     */
    private void drawTabletRouter(Canvas canvas, boolean isError, int strength)
    {
        int colour = getStrengthColour(strength);
        dottedPaint.setColor(colour);
        path.reset();
        path.moveTo(tabletRect.right + 16, tabletRect.centerY() - tabletRect.height() / 4);
        path.lineTo(routerRect.left - 16, routerRect.centerY() + routerRect.height() / 4);
        canvas.drawPath(path, dottedPaint);
    }

    private void drawTabletBoiler(Canvas canvas, boolean isError, int strength)
    {
        int colour = getStrengthColour(strength);
        dottedPaint.setColor(colour);
        path.reset();
        // This is a straight horizontal-centre line between the tablet and the boiler, each end
        // inset by 16 px.
        path.moveTo(tabletRect.right + 16, tabletRect.centerY());
        path.lineTo(boilerRect.left - 16, boilerRect.centerY());
        canvas.drawPath(path, dottedPaint);
        dottedPaint.setColor(SIGNAL_STRENGTH_4);
    }

    private void drawRouterCloud(Canvas canvas, int strength)
    {
        int colour = getStrengthColour(strength);
        dottedPaint.setColor(colour);
        path.reset();
        path.moveTo(cloudRect.centerX(), cloudRect.top - 16);
        // The router end stops below the router by four times routerSsidRect's height, which
        // drawRouterText fills with the router name's bounds. This keeps the line clear of the
        // router's text.
        path.lineTo(routerRect.centerX(), routerRect.bottom + routerSsidRect.height() * 4);
        canvas.drawPath(path, dottedPaint);
        dottedPaint.setColor(SIGNAL_STRENGTH_4);
    }

    private void drawCloudBoiler(Canvas canvas, int strength)
    {
        int colour = getStrengthColour(strength);
        dottedPaint.setColor(colour);
        path.reset();
        path.moveTo(cloudRect.right + 16, cloudRect.centerY() - cloudRect.height() / 4);
        // The boiler end is offset by a quarter of the router's height, not the boiler's.
        path.lineTo(boilerRect.left - 16, boilerRect.centerY() + routerRect.height() / 4);
        canvas.drawPath(path, dottedPaint);
        dottedPaint.setColor(SIGNAL_STRENGTH_4);
    }

    private void drawRouterBoiler(Canvas canvas, int strength)
    {
        int colour = getStrengthColour(strength);
        dottedPaint.setColor(colour);
        path.reset();
        path.moveTo(routerRect.right + 16, routerRect.centerY() + routerRect.height() / 4);
        path.lineTo(boilerRect.left - 16, boilerRect.centerY() - boilerRect.height() / 4);
        canvas.drawPath(path, dottedPaint);
        dottedPaint.setColor(SIGNAL_STRENGTH_4);
    }

    private void drawTabletText(Canvas canvas, ConnectionNodeState cns)
    {
        textPaint.getTextBounds(cns.getName(), 0, cns.getName().length(), tabletNameRect);
        // The tablet sits at left 0, so half its width is its horizontal centre, which centred
        // text alignment uses as the anchor.
        float x = (float) tabletRect.width() / 2;
        // The name's baseline is raised by its own height above the tablet's bottom plus 4 px.
        // Each following row moves down by the measured text height plus 4 px.
        float y = tabletRect.bottom + 4 - tabletNameRect.height();
        canvas.drawText(cns.getName(), x, y, textPaint);
        if (cns.isConnected())
        {
            String ssid = ssidPrefix + cns.getSsid();
            // Android reports this placeholder when the Wi-Fi SSID cannot be read, so a friendlier
            // word is shown instead.
            if (ssid.contains("<unknown ssid>"))
            {
                ssid = "Disconnected";
            }
            textPaint.getTextBounds(ssid, 0, ssid.length(), tabletSsidRect);
            y += tabletSsidRect.height() + 4;
            canvas.drawText(ssid, x, y, textPaint);
            String ip = ipPrefix + cns.getIp();
            textPaint.getTextBounds(ip, 0, ip.length(), tabletIpRect);
            y += tabletIpRect.height() + 4;
            canvas.drawText(ip, x, y, textPaint);
            // The MAC and RSSI rows reuse the IP row's height for spacing. RSSI is shown only when
            // negative, as a dBm reading is.
            y += tabletIpRect.height() + 4;
            if(cns.getMac() != null) canvas.drawText( cns.getMac(), x, y, textPaint);
            y += tabletIpRect.height() + 4;
            if(cns.getRssi() < 0) canvas.drawText("rssi: " + cns.getRssi(), x, y, textPaint);
        }
    }

    private void drawRouterText(Canvas canvas, ConnectionNodeState cns)
    {
        // The router name is measured but never drawn. Its height sets the starting offset and is
        // later read by drawRouterCloud to place the link end.
        textPaint.getTextBounds(cns.getName(), 0, cns.getName().length(), routerSsidRect);
        float x = getWidth() / 2;
        float y = routerRect.bottom + 4 + routerSsidRect.height() - 8;
        if (cns.isConnected())
        {
            String ssid = ssidPrefix + cns.getSsid();
            // The SSID and IP are measured into the tablet's rectangles, which serve only as
            // scratch here.
            textPaint.getTextBounds(ssid, 0, ssid.length(), tabletSsidRect);
            y += tabletSsidRect.height() + 4;
            canvas.drawText(ssid, x, y, textPaint);
            String ip = ipPrefix + cns.getIp();
            textPaint.getTextBounds(ip, 0, ip.length(), tabletIpRect);
            y += tabletIpRect.height() + 4;
            canvas.drawText(ip, x, y, textPaint);
        }
    }

    private void drawCloudText(Canvas canvas, ConnectionNodeState cns)
    {
        textPaint.getTextBounds(cns.getName(), 0, cns.getName().length(), cloudNameRect);
        // Like the router text, this is centred on the view's middle, which is also the cloud's
        // horizontal centre.
        float x = getWidth() / 2;
        float y = cloudRect.bottom + 4 - cloudNameRect.height();
        if (cns.isConnected())
        {
            canvas.drawText(cns.getName(), x, y, textPaint);
        }
    }


    private void drawBoilerText(Canvas canvas, ConnectionNodeState cns)
    {
        textPaint.getTextBounds(cns.getName(), 0, cns.getName().length(), boilerNameRect);
        float x = (float) boilerRect.centerX();
        // The name's baseline sits one text height below the boiler's bottom edge.
        float y = boilerRect.bottom + boilerNameRect.height();
        if (cns.isConnected())
        {
            canvas.drawText(cns.getName(), x, y, textPaint);
            y += boilerNameRect.height() + 4;
            if (cns.getSsid() != null)
            {
                textPaint.getTextBounds(cns.getSsid(), 0, cns.getSsid().length(), boilerSsidRect);
                canvas.drawText(cns.getSsid(), x, y, textPaint);
                y += boilerSsidRect.height() + 4;
            }
            if (cns.getIp() != null)
            {
                canvas.drawText(cns.getIp(), x, y, textPaint);
            }
            // The MAC and RSSI rows are spaced by boilerSsidRect's height even when no SSID was
            // measured this frame, in which case it keeps whatever an earlier measurement left.
            // RSSI is shown only strictly between -100 and 0.
            y += boilerSsidRect.height() + 4;
            if(cns.getMac() != null) canvas.drawText( cns.getMac(), x, y, textPaint);
            y += boilerSsidRect.height() + 4;
            if(cns.getRssi() < 0 && cns.getRssi() > -100) canvas.drawText("rssi: " + cns.getRssi(), x, y, textPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The detector's result is returned as the listener's, so the view consumes an event
        // whenever the detector does.
        return this.mDetector.onTouchEvent(event);
    }

    /**
     * Any value outside 0–4, such as -1 or 5, falls back to the weakest colour.
     */
    private int getStrengthColour(int strength)
    {
        switch (strength)
        {
            case 0:
                return SIGNAL_STRENGTH_0;
            case 1:
                return SIGNAL_STRENGTH_1;
            case 2:
                return SIGNAL_STRENGTH_2;
            case 3:
                return SIGNAL_STRENGTH_3;
            case 4:
                return SIGNAL_STRENGTH_4;
            default:
                return SIGNAL_STRENGTH_0;
        }
    }

    public interface OnNetworkDiagramTouched
    {
        /**
         * Receives the cloud node's name from the current connection state.
         */
        public void onCloudTouched(String cloudName);

        public void onRouterTouched();
    }

    class gestureListener extends GestureDetector.SimpleOnGestureListener
    {
        // on down
        @Override
        public boolean onDown(MotionEvent e)
        {
            float x = e.getX();
            float y = e.getY();
            // Both checks run independently, so a point inside both a cloud area and a router area
            // fires both callbacks.
            if (cloudRect.contains((int) x, (int) y) || cloudNameRect.contains((int) x, (int) y))
            {
                callback.onCloudTouched(networkConnectionState.getCloudState().getName());
            }
            if (routerRect.contains((int) x, (int) y) || routerIpRect.contains((int) x, (int) y))
            {
                callback.onRouterTouched();
            }
            // Returning true for every down claims the gesture, so the detector keeps receiving
            // the rest of the gesture's events.
            return true;
        }
    }
}
