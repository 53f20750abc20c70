/*
 * Draws a horizontal bar as a grey rounded track with a coloured rounded fill on top, the fill
 * reaching the fraction of the view width given at construction. SetBarColor picks the fill colour
 * as an index into colors, and every onDraw recomputes the geometry from the view's current size.
 */
package com.quavidor.deltaviewlink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.quavidor.deltaviewlink.R;

class ProgressBar extends View {

    final int PROGRESS_PADDING=10;
    float percent;
    float position;
    Paint paint;
    float width,height;
    int color;
    int[] off = new int[]{R.drawable.bari_1,R.drawable.bari_2,R.drawable.bari_3};
    int[] on = new int[]{R.drawable.bara_1,R.drawable.bara_2,R.drawable.bara_3};
    int[] toggle = new int[]{R.drawable.bari_1,R.drawable.bari_2,R.drawable.bari_3};
    String colors[] = new String[]{"00FF00","FF0000","FFD800"};
    static int count;
    /**
     * Only 0, 1 or 2 are valid, because onDraw indexes colors with this value.
     */
    public void SetBarColor(int x){
        color = x;
    }
    public ProgressBar(Context context,double percentage) {
        super(context);
        paint =  new Paint();
        position = 0;
        color = 0;
        this.percent = (float)percentage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.setBackgroundColor(Color.TRANSPARENT);
        width = (float) this.getWidth();
        height = (float) this.getHeight();

        final float scale = getResources().getDisplayMetrics().density;
        // Example: a height of 40 px at density 2 gives pixels = 8 and radius = 12, so the track's
        // end caps are centred at x = 22 and x = width − 22.
        int pixels = (int) (4 * scale + 0.5f);
        float radius = (height / 2) - pixels;
        paint.setAntiAlias(true);
        // Subtracting 0x1000000 from the parsed RGB value sets the top byte to FF in two's
        // complement, which makes the colour fully opaque.
        paint.setColor(Integer.parseInt("646565", 16) - 0x1000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width - radius - PROGRESS_PADDING, height / 2, radius, paint);
        canvas.drawCircle(PROGRESS_PADDING + radius, height / 2, radius, paint);
        canvas.drawRect(PROGRESS_PADDING + radius, (height / 2) - radius, width - radius - PROGRESS_PADDING, (height / 2) + radius, paint);

        paint.setColor(Integer.parseInt(colors[color], 16) - 0x1000000);
        // With width 400 and the example above, a percent of 0.5 centres the fill's right cap at
        // 200 − 12 − 10 = 178, and a percent of 1 lines it up with the track's right cap.
        canvas.drawCircle((percent * width) - radius - PROGRESS_PADDING, height / 2, radius, paint);
        canvas.drawCircle(PROGRESS_PADDING + radius, height / 2, radius, paint);
        canvas.drawRect(PROGRESS_PADDING + radius, (height / 2) - radius, (percent * width) - radius - PROGRESS_PADDING, (height / 2) + radius, paint);
        // invalidate schedules another onDraw, so the bar keeps redrawing and picks up new percent
        // or color values.
        invalidate();
    }

}
