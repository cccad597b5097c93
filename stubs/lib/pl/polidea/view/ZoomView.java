// Stand-in for Polidea's ZoomView (not served by any registry), written anew: holds one child and lets the user
// zoom it (pinch, or double tap to switch between 1x and MAX_ZOOM) and pan it while zoomed in.
// The child keeps its normal layout; it is drawn scaled and moved, and touches are mapped back to its coordinates.
package pl.polidea.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout {

    /** zoomx/zoomy: the focus of the zoom, in the child's unzoomed coordinates. */
    public interface ZoomViewListener {
        void onZoomStarted(float zoom, float zoomx, float zoomy);

        void onZooming(float zoom, float zoomx, float zoomy);

        void onZoomEnded(float zoom, float zoomx, float zoomy);
    }

    private static final float MAX_ZOOM = 2f;
    private static final long DOUBLE_TAP_ZOOM_MILLIS = 250;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Matrix touchToChild = new Matrix();
    private ZoomViewListener listener;
    private ValueAnimator animator;
    // the child is drawn at (x * zoom + panX, y * zoom + panY)
    private float zoom = 1f;
    private float panX;
    private float panY;
    // true while a zoom or pan gesture owns the touch stream, which the child then no longer sees
    private boolean gesturing;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                takeOverGesture();
                if (listener != null)
                    listener.onZoomStarted(zoom, childX(detector.getFocusX()), childY(detector.getFocusY()));
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null)
                    listener.onZoomEnded(zoom, childX(detector.getFocusX()), childY(detector.getFocusY()));
            }
        });
        scaleDetector.setQuickScaleEnabled(false); // double tap is handled below
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom <= 1f && !scaleDetector.isInProgress())
                    return false; // not zoomed: a drag belongs to the child
                takeOverGesture();
                panX -= distanceX;
                panY -= distanceY;
                clampPan();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                takeOverGesture();
                animateZoom(zoom > 1f ? 1f : MAX_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setListner(ZoomViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        if (!gesturing) {
            touchToChild.setTranslate(-panX, -panY);
            touchToChild.postScale(1f / zoom, 1f / zoom);
            MotionEvent mapped = MotionEvent.obtain(ev);
            mapped.transform(touchToChild);
            super.dispatchTouchEvent(mapped);
            mapped.recycle();
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            gesturing = false;
        return true; // the detectors need the whole stream
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(panX, panY);
        canvas.scale(zoom, zoom);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    // software drawing: a child's dirty rect is in unzoomed coordinates, so redraw the whole view while zoomed
    @SuppressWarnings("deprecation")
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        if (zoom != 1f)
            dirty.set(-location[0], -location[1], getWidth() - location[0], getHeight() - location[1]);
        return super.invalidateChildInParent(location, dirty);
    }

    private void takeOverGesture() {
        if (gesturing)
            return;
        gesturing = true;
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void animateZoom(float target, final float focusX, final float focusY) {
        if (animator != null)
            animator.cancel();
        if (listener != null)
            listener.onZoomStarted(zoom, childX(focusX), childY(focusY));
        animator = ValueAnimator.ofFloat(zoom, target);
        animator.setDuration(DOUBLE_TAP_ZOOM_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomAround((Float) animation.getAnimatedValue(), focusX, focusY);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null)
                    listener.onZoomEnded(zoom, childX(focusX), childY(focusY));
            }
        });
        animator.start();
    }

    /** Sets the zoom, keeping the child's point under the view point (focusX, focusY) in place. */
    private void zoomAround(float newZoom, float focusX, float focusY) {
        float x = childX(focusX);
        float y = childY(focusY);
        zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        panX = focusX - x * zoom;
        panY = focusY - y * zoom;
        clampPan();
        invalidate();
        if (listener != null)
            listener.onZooming(zoom, x, y);
    }

    // keeps the zoomed child covering the whole view
    private void clampPan() {
        panX = Math.min(0f, Math.max(getWidth() * (1f - zoom), panX));
        panY = Math.min(0f, Math.max(getHeight() * (1f - zoom), panY));
    }

    private float childX(float viewX) {
        return (viewX - panX) / zoom;
    }

    private float childY(float viewY) {
        return (viewY - panY) / zoom;
    }
}
