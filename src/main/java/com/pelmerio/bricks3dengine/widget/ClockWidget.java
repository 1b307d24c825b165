package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.Calendar;

/**
 * An analogue clock showing the device's local time, with hour, minute and second hands. It asks
 * for a redraw whenever the second changes.
 */
public class ClockWidget extends BoxWidget {
    private final Calendar calendar = Calendar.getInstance();
    private long drawnSecond = -1;

    public ClockWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    @Override
    public boolean isCanDraw() {
        return super.isCanDraw() || System.currentTimeMillis() / 1000 != drawnSecond;
    }

    @Override
    protected void onDraw(GLCanvas canvas, WidgetStyle style, float x, float y, float width, float height) {
        super.onDraw(canvas, style, x, y, width, height);
        long now = System.currentTimeMillis();
        drawnSecond = now / 1000;
        calendar.setTimeInMillis(now);
        float radius = Math.min(width, height) * 0.5f;
        float centerX = x + width * 0.5f;
        float centerY = y + height * 0.5f;
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setColor(0xffffff, 0.9f);
        canvas.drawCircle(centerX, centerY, radius);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.setColor(0x263238);
        canvas.setStrokeWidth(radius * 0.04f);
        canvas.drawCircle(centerX, centerY, radius * 0.98f);
        // Hour marks: one at each twelfth of the dial, longer at the quarters.
        for (int hour = 0; hour < 12; hour++) {
            float length = hour % 3 == 0 ? 0.2f : 0.1f;
            drawHand(canvas, centerX, centerY, radius, hour / 12f, 0.9f - length, 0.9f);
        }
        int second = calendar.get(Calendar.SECOND);
        float minutes = calendar.get(Calendar.MINUTE) + second / 60f;
        float hours = calendar.get(Calendar.HOUR) + minutes / 60f;
        canvas.setStrokeWidth(radius * 0.08f);
        drawHand(canvas, centerX, centerY, radius, hours / 12f, 0, 0.5f);
        canvas.setStrokeWidth(radius * 0.05f);
        drawHand(canvas, centerX, centerY, radius, minutes / 60f, 0, 0.75f);
        canvas.setColor(0xf44336);
        canvas.setStrokeWidth(radius * 0.02f);
        drawHand(canvas, centerX, centerY, radius, second / 60f, -0.1f, 0.85f);
    }

    /**
     * Draws a radial line at turn (0 at twelve o'clock, clockwise) from start to end, both in
     * fractions of the radius.
     */
    private static void drawHand(GLCanvas canvas, float centerX, float centerY, float radius, float turn,
                                 float start, float end) {
        double angle = turn * Math.PI * 2;
        float dx = (float) Math.sin(angle) * radius;
        float dy = (float) -Math.cos(angle) * radius;
        canvas.drawLine(centerX + dx * start, centerY + dy * start, centerX + dx * end, centerY + dy * end);
    }
}
