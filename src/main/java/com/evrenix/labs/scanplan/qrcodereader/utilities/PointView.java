/*
 * Overlay view that draws a yellow filled circle at each point passed to setPoints, such as
 * detected finder positions. setPoints forces a redraw. The radius is 0 until setRadius is called,
 * and setRadius doesn't invalidate, so it takes effect at the next redraw.
 */
package com.evrenix.labs.scanplan.qrcodereader.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

public class PointView extends View
{
    private PointF[] points;
    private Paint paint;
    private int radius;

    public PointView(Context context)
    {
        super(context);

        points = null;
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // Null means nothing is drawn, which is the state before the first setPoints.
        if(points != null)
        {
            for (PointF point : points)
                canvas.drawCircle(point.x, point.y, radius, paint);
        }
    }

    public void setPoints(PointF[] in_points)
    {
        // Stores the caller's array itself, so later edits to it show on the next draw.
        points = in_points;
        invalidate();
    }

    public void setRadius(int rad) {radius = rad;}

    public PointF[] getPoints() {return points;}

}
