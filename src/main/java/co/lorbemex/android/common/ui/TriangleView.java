/*
 * Draws a filled right triangle over half of the view's bounds. The right angle sits at the
 * top-left corner when the right-triangle attribute is set and at the top-right corner otherwise.
 * The size comes from layout through onSizeChanged, and onDraw rebuilds the path on every draw.
 */
package co.lorbemex.android.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import co.lorbemex.android.R;

public class TriangleView extends View {
    private Paint paint;
    private int width;
    private int height;
    private boolean rightTriangle;
    private int color;

    /**
     * Without attributes, color stays 0, which is a fully transparent ARGB value, until setColor
     * is called.
     */
    public TriangleView(Context context) {
        super(context);
        initPaint();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleView(final Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UjetTriangleView,
                styleAttr, 0);
        color = typedArray.getColor(R.styleable.UjetTriangleView_ujet_triangle_color, Color.BLACK);
        rightTriangle = typedArray.getBoolean(R.styleable.UjetTriangleView_ujet_triangle_is_right,
                false);
        typedArray.recycle();
        initPaint();
    }

    /**
     * Builds a fresh fill paint from the current color, so the color must be set before this runs.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    protected Path getRightTrianglePath() {
        // For a 100x40 view the points are (0,0), (0,40) and (100,0); fill style closes the open
        // contour, so the hypotenuse runs from bottom-left to top-right.
        Point p1 = new Point(0, 0);
        Point p2 = new Point(0, height);
        Point p3 = new Point(width, 0);
        
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);

        return path;
    }

    protected Path getTrianglePath() {
        // For 100x40 the points are (0,0), (100,0) and (100,40), which fills the top-right half.
        Point p1 = new Point(0, 0);
        Point p2 = new Point(width, 0);
        Point p3 = new Point(width, height);
        
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = rightTriangle ? getRightTrianglePath() : getTrianglePath();
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // These stay 0 until the first layout, so a draw before then yields an empty path.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldW, oldH);
    }

    public void setColor(int color) {
        this.color = color;
        // The new paint is only used on the next draw.
        initPaint();
    }
}
