/*
 * Stand-in for the amplitude view library, which no reachable registry serves: a view that draws
 * one bar per amplitude it is given, newest at the right.
 */
package com.visualizer.amplitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AudioRecordView extends View {

    /** The largest amplitude that MediaRecorder reports. */
    private static final float MAX_AMPLITUDE = 32767f;

    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private final float barSpace;

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = 3 * density;
        barSpace = 2 * density;
        // Styling attributes from the layout are ignored: bar color, width and gap are fixed here,
        // where the library reads them from XML.
        barPaint.setColor(Color.RED);
    }

    /**
     * Adds a bar for the amplitude at the right; bars that no longer fit drop off the left.
     */
    public void update(int amplitude) {
        amplitudes.add(amplitude);
        int fit = (int) (getWidth() / (barWidth + barSpace)) + 1;
        while (amplitudes.size() > fit) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    /**
     * Clears every bar.
     */
    public void recreate() {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float right = getWidth();
        for (int i = amplitudes.size() - 1; i >= 0 && right > 0; i--) {
            float half = Math.max(1f, Math.min(1f, amplitudes.get(i) / MAX_AMPLITUDE) * centerY);
            canvas.drawRect(right - barWidth, centerY - half, right, centerY + half, barPaint);
            right -= barWidth + barSpace;
        }
    }
}
