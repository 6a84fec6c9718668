/*
 * Shows a bitmap fitted and centered in the view, and lets the user pinch to zoom between minZoom
 * and maxZoom and drag to pan. onMeasure computes the fitted scale, the centering margins and the
 * displayed size, and resets zoom to 1. The scale listener multiplies zoom, clamps it, and
 * recomputes maxScrollX and maxScrollY, which are how far the image may translate left or up. The
 * touch listener feeds the scale detector first. It then pans by the finger's movement, clamped so
 * the translation stays between 0 and minus the max scroll, and treats a touch that moves under 3
 * pixels as a click.
 */
package th.co.torvenor.thaiid.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {
    /**
     * The full image transform. The touch and scale listeners change it with post operations, and
     * onMeasure rebuilds it from scratch.
     */
    Matrix matrix = new Matrix();
    ScaleGestureDetector scaleDetector;
    Context context;
    PointF lastPoint = new PointF();
    PointF startPoint = new PointF();
    float minZoom = 1f, maxZoom = 4f;
    float zoom = 1f;
    /**
     * 0 is idle, 1 is one finger down, and 2 is a pinch or a second finger; a one-finger pan only
     * runs when zoom is above minZoom.
     */
    int touchMode = 0;
    /**
     * offsetX and offsetY are the margins on each side after fitting; displayWidth and
     * displayHeight are the fitted image size at zoom 1.
     */
    float viewWidth, viewHeight, offsetX, offsetY;
    float bitmapWidth, bitmapHeight, displayWidth, displayHeight;
    /**
     * How far the translation may go below zero at the current zoom, e.g. a view 1000 wide with
     * offsetX 0 at zoom 2 gives 2000 - 1000 - 0 = 1000.
     */
    float maxScrollX, maxScrollY;
    float[] matrixValues;

    public ZoomableImageView(Context context, AttributeSet atts) {
        super(context, atts);
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // onMeasure overwrites this whole matrix with setScale.
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees each event first, so a pinch updates zoom and touchMode before
                // the switch below runs.
                scaleDetector.onTouchEvent(event);
                matrix.getValues(matrixValues);
                // Current translation; the pan limits below are checked against it.
                float xArea = matrixValues[Matrix.MTRANS_X];
                float yArea = matrixValues[Matrix.MTRANS_Y];
                PointF curPoint = new PointF(event.getX(), event.getY());
                float moveX = 0;
                float moveY = 0;

                switch (event.getActionMasked()) {
                    //  Click Down
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(event.getX(), event.getY());
                        startPoint.set(lastPoint);
                        touchMode = 1;
                        break;

                    //  Click Up
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int) Math.abs(curPoint.x - startPoint.x);
                        int yDiff = (int) Math.abs(curPoint.y - startPoint.y);
                        // A finger that ends under 3 pixels from where it went down, on both axes,
                        // counts as a tap.
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    //  Swipe
                    case MotionEvent.ACTION_MOVE:
                        // Panning runs during a two-finger gesture, or with one finger only when
                        // zoomed in; at zoom 1 a one-finger drag does nothing.
                        if (touchMode == 2 || (touchMode == 1 && (zoom > minZoom))) {
                            moveX = curPoint.x - lastPoint.x;
                            moveY = curPoint.y - lastPoint.y;
                            // The image size at the current zoom, rounded, decides which axes may
                            // pan.
                            float futureX = Math.round(displayWidth * zoom);
                            float futureY = Math.round(displayHeight * zoom);

                            if (futureX < viewWidth) {
                                // image narrower than the view: only vertical panning
                                moveX = 0;
                                // Keeps the translation between 0 and -maxScrollY, e.g. yArea -50
                                // with moveY +80 would reach +30, so moveY becomes 50 and the top
                                // edge stops at 0.
                                if (yArea + moveY > 0) {
                                    moveY = -yArea;
                                } else if (yArea + moveY < -maxScrollY) {
                                    moveY = -(yArea + maxScrollY);
                                }
                            } else if (futureY < viewHeight) {
                                // The image is shorter than the view, so only horizontal panning
                                // is allowed, clamped to the range 0 to -maxScrollX.
                                if (xArea + moveX > 0) {
                                    moveX = -xArea;
                                    moveY = 0;
                                } else if (xArea + moveX < -maxScrollX) {
                                    moveX = -(xArea + maxScrollX);
                                    moveY = 0;
                                } else {
                                    moveY = 0;
                                }
                            } else {
                                // The image is larger than the view on both axes, so each axis is
                                // clamped on its own.
                                if (xArea + moveX > 0) {
                                    moveX = -xArea;
                                } else if (xArea + moveX < -maxScrollX) {
                                    moveX = -(xArea + maxScrollX);
                                }
                                if (yArea + moveY > 0) {
                                    moveY = -yArea;
                                } else if (yArea + moveY < -maxScrollY) {
                                    moveY = -(yArea + maxScrollY);
                                }
                            }
                            matrix.postTranslate(moveX, moveY);
                            // Moved only when a pan ran, so the next move is measured from here.
                            lastPoint.set(curPoint.x, curPoint.y);
                        }
                        break;

                    //  Display more than 1 finger
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger resets the reference point, using getX, which reads the
                        // first pointer's position.
                        lastPoint.set(event.getX(), event.getY());
                        startPoint.set(lastPoint);
                        touchMode = 2;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting any finger stops panning until a new finger goes down.
                        touchMode = 0;
                        break;
                    default:
                        break;
                }
                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // onMeasure divides the view size by these values to find the fitted scale.
        bitmapWidth = bm.getWidth();
        bitmapHeight = bm.getHeight();
    }

    /**
     * Only caps later pinches; a zoom already above the new limit is not reduced.
     */
    public void setMaxZoom(float x) {
        maxZoom = x;
    }

    private class ScaleListener
            extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Marks a pinch so that ACTION_MOVE pans even at zoom 1 while the fingers stay down.
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Clamps zoom and cuts the factor to what remains, e.g. zoom 3.5 with factor 1.5 would
            // reach 5.25, so zoom becomes 4 and the factor 4/3.5 ≈ 1.14.
            float mScaleFactor = detector.getScaleFactor();
            float tZoom = zoom;
            zoom *= mScaleFactor;
            if (zoom > maxZoom) {
                zoom = maxZoom;
                mScaleFactor = maxZoom / tZoom;
            } else if (zoom < minZoom) {
                zoom = minZoom;
                mScaleFactor = minZoom / tZoom;
            }

            // Scroll range at the new zoom, e.g. a 1000x800 view with offsetX 0, offsetY 100 and
            // zoom 2 gives maxScrollX 2000-1000-0 = 1000 and maxScrollY 1600-800-400 = 400.
            maxScrollX = viewWidth * zoom - viewWidth
                    - (2 * offsetX * zoom);
            maxScrollY = viewHeight * zoom - viewHeight
                    - (2 * offsetY * zoom);

            // While the image is no larger than the view on either axis, it scales about the view
            // center so it stays centered; otherwise it scales about the pinch focus.
            if (displayWidth * zoom <= viewWidth
                    || displayHeight * zoom <= viewHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2,
                        viewHeight / 2);
                // Zooming out can leave an edge inside the view, so the translation is pulled back
                // into the range 0 to -maxScroll on the axis that may pan.
                if (mScaleFactor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        if (Math.round(displayWidth * zoom) < viewWidth) {
                            if (y < -maxScrollY)
                                matrix.postTranslate(0, -(y + maxScrollY));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -maxScrollX)
                                matrix.postTranslate(-(x + maxScrollX), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                matrix.postScale(mScaleFactor, mScaleFactor,
                        detector.getFocusX(), detector.getFocusY());
                matrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                // Only zooming out is checked here; after zooming in, the translation is left
                // where the focus point put it.
                if (mScaleFactor < 1) {
                    if (x < -maxScrollX)
                        matrix.postTranslate(-(x + maxScrollX), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -maxScrollY)
                        matrix.postTranslate(0, -(y + maxScrollY));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The MeasureSpec size is taken as the view size whatever the measure mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        float scale;
        float scaleX = viewWidth / bitmapWidth;
        float scaleY = viewHeight / bitmapHeight;
        // The smaller ratio fits the whole bitmap, e.g. a 1000x800 view and a 2000x1000 bitmap
        // give 0.5 and 0.8, so the scale is 0.5 and the image is 1000x500.
        scale = Math.min(scaleX, scaleY);
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
        // Each measure pass resets zoom to 1 and discards any earlier pan or pinch.
        zoom = 1;
        // Centering margins, e.g. in that example offsetY = (800 - 500) / 2 = 150 and offsetX = 0.
        offsetY = viewHeight - (scale * bitmapHeight);
        offsetX = viewWidth - (scale * bitmapWidth);
        offsetY = offsetY / 2;
        offsetX = offsetX / 2;
        matrix.postTranslate(offsetX, offsetY);
        // The fitted image size, 1000 by 500 in the example.
        displayWidth = viewWidth - (offsetX * 2);
        displayHeight = viewHeight - (offsetY * 2);
        // At zoom 1 these come to minus twice the margin, e.g. maxScrollX 0 and maxScrollY -300 in
        // the example.
        maxScrollX = viewWidth * zoom - viewWidth - (2 * offsetX * zoom);
        maxScrollY = viewHeight * zoom - viewHeight - (2 * offsetY * zoom);
        setImageMatrix(matrix);
    }
}
