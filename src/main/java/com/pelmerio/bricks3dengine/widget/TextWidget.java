package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.os.SystemClock;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A widget showing text in its style's colour, placed in its content box by justifyContent
 * (horizontally) and alignContent (vertically). An "auto" size fits the text. With word wrap the
 * text breaks into lines at the inner width; an editable widget takes typed characters at its
 * cursor, which blinks while the widget is focused.
 */
public class TextWidget extends BoxWidget {
    static final String FONT_NAME = "RobotoRegular.ttf";
    private static final float LINE_SPACING = 1.25f;
    private static final char BREAK = '\ufffb';

    private final WordWrapping wordWrapping = new WordWrapping(this);
    private String text = "";
    private float textSize = 16;
    private int cursor = 0;
    private int maxLength = Integer.MAX_VALUE;
    private boolean editable = false;
    private boolean focused = false;
    private boolean wordWrap = false;
    private boolean showLines = false;
    private boolean cursorShown = false;

    public TextWidget(Context context) {
        super(context);
    }

    public TextWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public TextWidget(Context context, String width, float height) {
        super(context, width, height);
    }

    public TextWidget(Context context, float width, String height) {
        super(context, width, height);
    }

    public TextWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    public String getText() {
        return text;
    }

    /**
     * Replaces the text and puts the cursor after it.
     */
    public void setText(String text) {
        this.text = text;
        cursor = text.length();
        requestLayoutUpdate();
    }

    public void setText(int number) {
        setText(String.valueOf(number));
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        requestLayoutUpdate();
    }

    public String getFontName() {
        return FONT_NAME;
    }

    public int getCursor() {
        return cursor;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        requestDraw();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
        requestLayoutUpdate();
    }

    /**
     * Rules a line under every text row, as on notepad paper.
     */
    public void setShowLines(boolean showLines) {
        this.showLines = showLines;
        requestDraw();
    }

    /**
     * Types a character at the cursor of an editable widget: '\b' deletes the one before the
     * cursor, 0 is ignored, and nothing is added once the text has maxLength characters.
     */
    public void insertChar(char character) {
        if (!editable || character == 0) return;
        if (character == '\b') {
            if (cursor == 0) return;
            text = text.substring(0, cursor - 1) + text.substring(cursor);
            cursor--;
        } else if (text.length() < maxLength) {
            text = text.substring(0, cursor) + character + text.substring(cursor);
            cursor++;
        }
        requestLayoutUpdate();
    }

    private Font getFont() {
        return FontUtils.getFont(context, FONT_NAME);
    }

    private float getLineHeight() {
        return textSize * LINE_SPACING;
    }

    /**
     * @return The text as drawn: with a break marker at each wrap point when word wrap is on.
     */
    private String getDisplayText() {
        if (!wordWrap) return text;
        wordWrapping.apply();
        return wordWrapping.displayText;
    }

    private static String[] splitLines(String displayText) {
        return displayText.split("[\n" + BREAK + "]", -1);
    }

    @Override
    protected void computeChildDimension(float availableWidth, float innerWidth, float availableHeight,
                                         float innerHeight, ContentDirection contentDirection,
                                         AtomicReference<Float> widthReference,
                                         AtomicReference<Float> heightReference) {
        super.computeChildDimension(availableWidth, innerWidth, availableHeight, innerHeight,
                contentDirection, widthReference, heightReference);
        if (text.isEmpty()) return;
        if (isAutoWidth()) {
            widthReference.set(measureWidth());
        } else if (widthReference.get() > 0) {
            // Wrapping reads the inner width, so the width found for this pass is stored first.
            properties.put("width", widthReference.get());
        }
        if (isAutoHeight()) {
            heightReference.set(measureHeight());
        }
    }

    /**
     * The width an "auto" width fits: the widest line, padding and border.
     */
    private float measureWidth() {
        float width = 0;
        for (String line : splitLines(text)) width = Math.max(width, getFont().measureText(line, textSize));
        return width + getPaddingLeft() + getPaddingRight() + getBorderWidth() * 2;
    }

    /**
     * The height an "auto" height fits: its lines (wrapped once a width is known), padding and
     * border.
     */
    private float measureHeight() {
        int lines = splitLines(getWidth() > 0 ? getDisplayText() : text).length;
        return lines * getLineHeight() + getPaddingTop() + getPaddingBottom() + getBorderWidth() * 2;
    }

    // A content-sized parent is measured before its children's auto sizes are set in a layout
    // pass, so an auto size not yet set is measured from the text here.
    @Override
    public float getOuterWidth(boolean includeMargins) {
        if (!isAutoWidth() || getWidth() > 0 || text.isEmpty()) return super.getOuterWidth(includeMargins);
        return measureWidth() + (includeMargins ? getMarginLeft() + getMarginRight() : 0);
    }

    @Override
    public float getOuterHeight(boolean includeMargins) {
        if (!isAutoHeight() || getHeight() > 0 || text.isEmpty()) return super.getOuterHeight(includeMargins);
        return measureHeight() + (includeMargins ? getMarginTop() + getMarginBottom() : 0);
    }

    @Override
    public boolean isCanDraw() {
        return super.isCanDraw() || focused && editable && isCursorBlinkOn() != cursorShown;
    }

    private static boolean isCursorBlinkOn() {
        return SystemClock.uptimeMillis() / 500 % 2 == 0;
    }

    @Override
    protected void onDraw(GLCanvas canvas, WidgetStyle style, float x, float y, float width, float height) {
        super.onDraw(canvas, style, x, y, width, height);
        float inset = getBorderWidth();
        float left = x + inset + getPaddingLeft();
        float top = y + inset + getPaddingTop();
        float innerWidth = width - inset * 2 - getPaddingLeft() - getPaddingRight();
        float innerHeight = height - inset * 2 - getPaddingTop() - getPaddingBottom();
        float lineHeight = getLineHeight();
        String displayText = getDisplayText();
        String[] lines = splitLines(displayText);
        if (showLines) {
            canvas.setColor(0, 0.15f);
            canvas.setStrokeWidth(1);
            for (float lineY = top + lineHeight; lineY <= top + innerHeight; lineY += lineHeight) {
                canvas.drawLine(left, lineY, left + innerWidth, lineY);
            }
        }
        Alignment alignContent = getAlignContent();
        float textTop = alignContent == Alignment.START ? top :
                alignContent == Alignment.CENTER ? top + (innerHeight - lines.length * lineHeight) * 0.5f :
                        top + innerHeight - lines.length * lineHeight;
        Alignment justifyContent = getJustifyContent();
        GLCanvas.HorizontalAlign align = justifyContent == Alignment.START ? GLCanvas.HorizontalAlign.LEFT :
                justifyContent == Alignment.CENTER ? GLCanvas.HorizontalAlign.CENTER : GLCanvas.HorizontalAlign.RIGHT;
        float textX = justifyContent == Alignment.START ? left :
                justifyContent == Alignment.CENTER ? left + innerWidth * 0.5f : left + innerWidth;
        Font font = getFont();
        canvas.setFont(font);
        canvas.setTextSize(textSize);
        canvas.setColor(style.getColor());
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], textX, textTop + (i + 0.5f) * lineHeight, align, GLCanvas.VerticalAlign.MIDDLE);
        }
        cursorShown = focused && editable && isCursorBlinkOn();
        if (cursorShown) {
            // The cursor counts characters of the display text, break markers included.
            int displayCursor = wordWrap ? wordWrapping.displayCursor : cursor;
            int line = 0, lineStart = 0;
            for (int i = 0; i < displayCursor && i < displayText.length(); i++) {
                char character = displayText.charAt(i);
                if (character == '\n' || character == BREAK) {
                    line++;
                    lineStart = i + 1;
                }
            }
            String lineText = lines[line];
            float lineWidth = font.measureText(lineText, textSize);
            float lineX = align == GLCanvas.HorizontalAlign.LEFT ? textX :
                    align == GLCanvas.HorizontalAlign.CENTER ? textX - lineWidth * 0.5f : textX - lineWidth;
            float cursorX = lineX + font.measureText(lineText.substring(0, Math.min(displayCursor - lineStart, lineText.length())), textSize);
            canvas.setColor(style.getColor());
            canvas.setStrokeWidth(2);
            canvas.drawLine(cursorX, textTop + line * lineHeight, cursorX, textTop + (line + 1) * lineHeight);
        }
    }
}
