/*
 * Wraps a text widget's text to its inner width by inserting a marker character wherever scaled
 * glyph advances overflow a line. apply() stores the wrapped text in displayText and the cursor,
 * shifted past inserted markers, in displayCursor.
 */
package com.pelmerio.bricks3dengine.widget;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.extras.font.Glyph;

class WordWrapping {
    protected String displayText = "";
    protected int displayCursor = 0;

    private final TextWidget textWidget;

    public WordWrapping(TextWidget widget) {
        textWidget = widget;
    }

    public synchronized void apply() {
        final float width = textWidget.getInnerWidth();
        // With no width yet, the previous display text and cursor are kept.
        if (width == 0) return;

        String text = textWidget.getText();

        final Font font = FontUtils.getFont(textWidget.context, textWidget.getFontName());
        // Converts font units to pixels; size 32 with 2048 units per em gives 0.015625.
        final float scaler = textWidget.getTextSize() / font.getUnitsPerEm();

        int cursor = textWidget.getCursor();
        int spaceIndex = 0, wordLength = 0, size = text.length();
        float x = 0;

        Glyph glyph;

        final char break_ = '\ufffb';
        char letter;

        for (int ch = 0; ch < size; ch++) {
            letter = text.charAt(ch);
            // Newline
            if (StringUtils.isLineSeparator(letter)) {
                spaceIndex = 0;
                wordLength = 0;
                x = 0;
            } else {
                if (letter == ' ' || letter == '\t' || letter == '-') {
                    spaceIndex = ch;
                    wordLength = 0;
                }
                // Line break
                if ((glyph = font.getGlyphAt(letter)) != null) {
                    x += glyph.getAdvanceWidth() * scaler;
                    if (x > width) { // breaks line
                        // Breaks after the last space, tab or hyphen when the overflowing word has
                        // more than one glyph; otherwise breaks before the current glyph.
                        if (wordLength > 1 && spaceIndex > 0) {
                            ch = spaceIndex + 1;
                        }
                        text = StringUtils.insert(ch, break_, text);
                        size = text.length();
                        // Steps back so the loop revisits the inserted marker, and moves the
                        // cursor when the marker lands before it.
                        if (--ch < cursor) ++cursor;
                    } else { // Continues line
                        ++wordLength;
                    }
                }
            }
        }

        displayCursor = cursor;
        displayText = text;
    }
}
