package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The current month as a grid: the month's name, a row of weekday names starting on the locale's
 * first day of the week, then the days, today's on a highlight.
 */
public class CalendarWidget extends BoxWidget {
    public CalendarWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    @Override
    protected void onDraw(GLCanvas canvas, WidgetStyle style, float x, float y, float width, float height) {
        super.onDraw(canvas, style, x, y, width, height);
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        String title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Column of the 1st: how many days the week has run by then.
        int column = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        // A title row, a weekday row and up to six weeks.
        float cellWidth = width / 7;
        float cellHeight = height / 8;
        canvas.setFont(FontUtils.getFont(context, TextWidget.FONT_NAME));
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setTextSize(cellHeight * 0.45f);
        canvas.setColor(0x263238);
        canvas.drawText(title, x + width * 0.5f, y + cellHeight * 0.5f,
                GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        canvas.setTextSize(cellHeight * 0.35f);
        canvas.setColor(0x607d8b);
        for (int i = 0; i < 7; i++) {
            // Calendar's weekdays run 1 (Sunday) to 7.
            canvas.drawText(weekdays[(firstDayOfWeek - 1 + i) % 7 + 1], x + (i + 0.5f) * cellWidth,
                    y + cellHeight * 1.5f, GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
        }
        canvas.setTextSize(cellHeight * 0.4f);
        for (int day = 1, row = 0; day <= daysInMonth; day++) {
            float centerX = x + (column + 0.5f) * cellWidth;
            float centerY = y + (row + 2.5f) * cellHeight;
            if (day == today) {
                canvas.setColor(0x00bcd4);
                canvas.drawCircle(centerX, centerY, Math.min(cellWidth, cellHeight) * 0.4f);
            }
            canvas.setColor(day == today ? 0xffffff : 0x263238);
            canvas.drawText(String.valueOf(day), centerX, centerY,
                    GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
            if (++column == 7) {
                column = 0;
                row++;
            }
        }
    }
}
