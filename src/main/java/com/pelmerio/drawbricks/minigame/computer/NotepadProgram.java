/*
 * Builds an editable, word-wrapped, line-ruled text area filling the program window, fed with
 * characters from the minigame's virtual keyboard, and shares its text through the Android send
 * chooser. init creates the widget under the name "Notepad-TextArea" and opens the keyboard.
 * onShare later finds that widget by the same name in the desktop layout, so both strings must
 * stay equal. finish hides the keyboard again. The window is a fixed 400 by 320 at the top center.
 */
package com.pelmerio.drawbricks.minigame.computer;

import android.content.Intent;

import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.drawbricks.MainActivity;

class NotepadProgram extends Program {
    public NotepadProgram(ComputerMinigame minigame) {
        super(minigame);
    }

    @Override
    public void finish() {
        minigame.virtualKeyboard.hide();
    }

    @Override
    public void init(FlexLayout layout) {
        layout.setOverflow(FlexLayout.Overflow.SCROLL_Y);

        MainActivity activity = minigame.getActivity();

        layout.setPadding(10);

        TextWidget textWidget = new TextWidget(activity, "100%", "100%");
        textWidget.setName("Notepad-TextArea");
        textWidget.setTextSize(32);
        textWidget.setPaddingLeft(20);
        textWidget.setEditable(true);
        textWidget.setFocused(true);
        textWidget.setMaxLength(250);
        textWidget.setOverflow(FlexLayout.Overflow.SCROLL_Y);
        textWidget.setWordWrap(true);
        textWidget.setShowLines(true);
        layout.addChild(textWidget);

        // Each key from the virtual keyboard is inserted into the text widget, and the listener
        // returns true for every character.
        minigame.virtualKeyboard.show(charCode -> {
            textWidget.insertChar(charCode);
            return true;
        });
    }

    @Override
    public boolean isUseShareButton() {
        return true;
    }

    @Override
    public void onShare() {
        // The widget is found by name, so if init has not added it to the desktop layout, the
        // method returns and nothing is shared.
        TextWidget textWidget = (TextWidget) minigame.desktopLayout.getChildByName("Notepad-TextArea");
        if (textWidget == null) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, textWidget.getText());
        intent.setType("text/plain");

        // A null chooser title is passed, so the system chooser shows without a custom heading.
        minigame.getActivity().startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public FlexLayout.AlignSelf getWindowAlignSelf() {
        return FlexLayout.AlignSelf.CENTER_TOP;
    }

    @Override
    public int getWindowHeight() {
        return 320;
    }

    @Override
    public int getWindowWidth() {
        return 400;
    }
}
