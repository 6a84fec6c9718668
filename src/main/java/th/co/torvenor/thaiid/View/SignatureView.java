/*
 * Lets the user draw a signature with a finger onto an off-screen bitmap, which getImage returns.
 * Touch down starts a path. Moves extend it with smoothed curves once the finger travels at least
 * 4 pixels. Touch up draws the path into the bitmap and resets it. onDraw paints the bitmap and
 * then any stroke still in progress. The bitmap grows with the view and never shrinks, so earlier
 * strokes are kept.
 */
package th.co.torvenor.thaiid.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {
    private Paint paint;
    private Path path;
    private Bitmap bitmap;
    private Canvas canvas;
    private float lastX;
    private float lastY;
    private boolean hasMoved = false;
    private int backgroundColor;

    public SignatureView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setFocusable(true);
        backgroundColor = Color.WHITE;

        path = new Path();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // XOR with 0x00FFFFFF inverts the RGB bits and keeps alpha, so a white background
        // 0xFFFFFFFF gives black ink 0xFF000000.
        paint.setColor(backgroundColor ^ 0x00FFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    public void setSigColor(int color){
        paint.setColor(color);
    }

    public void clear() {
        // Before the first size change there is no bitmap or canvas, so clear does nothing.
        if (canvas != null) {
            canvas.drawColor(backgroundColor);
            path.reset();
            invalidate();
        }
    }

    /**
     * Returns the live bitmap itself, which is null before the first size change.
     */
    public Bitmap getImage() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int curW = bitmap != null ? bitmap.getWidth() : 0;
        int curH = bitmap != null ? bitmap.getHeight() : 0;
        // The bitmap never shrinks. A change from 400x300 to 300x200 keeps the old bitmap. A
        // change to 500x200 makes a 500x300 bitmap with the old strokes copied to the top left.
        if (curW >= w && curH >= h) {
            return;
        }

        if (curW < w) curW = w;
        if (curH < h) curH = h;

        Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        if (bitmap != null) {
            newCanvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            newCanvas.drawColor(backgroundColor);
        }
        bitmap = newBitmap;
        canvas = newCanvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Relies on onSizeChanged having created the bitmap; the path drawn on top is the
        // unfinished stroke.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(eventX, eventY);
                break;
        }
        invalidate();
        return true;
    }

    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        hasMoved = false;
    }

    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Moves under 4 pixels on both axes are skipped without updating the last point, so small
        // jitter builds up until one step passes the threshold.
        if (dx < 4 && dy < 4) {
            return;
        }

        if (hasMoved) {
            // Curves through the last point and ends at the midpoint of the last and new points,
            // e.g. last (0,0) and new (10,0) ends the segment at (5,0), which rounds off corners.
            path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
        } else {
            path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
        }
        lastX = x;
        lastY = y;
        hasMoved = true;
    }

    private void endStroke() {
        // A tap with no move gets a short 2-pixel diagonal line so that it still leaves a dot.
        if (hasMoved) path.lineTo(lastX, lastY);
        else path.lineTo(lastX + 2, lastY + 2);
        // Commits the stroke to the bitmap, then resets the path so onDraw stops drawing it on
        // top.
        canvas.drawPath(path, paint);
        path.reset();
    }
}
