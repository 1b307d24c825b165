/*
 * Builds an on-screen keyboard from string resources and forwards taps as characters. The
 * constructor loads up to six layouts and builds the container. show builds buttons for the
 * current layout and attaches the container to the minigame's desktop layout, and hide detaches
 * it. Click listeners only queue the tapped key string in pressedKeys. update, called repeatedly,
 * drains that queue and either switches layout and rebuilds the buttons or passes one character to
 * the callback given to show.
 */
package com.pelmerio.drawbricks.minigame.computer;

import android.util.SparseArray;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.ButtonWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.ImageWidget;
import com.pelmerio.bricks3dengine.widget.WidgetStyleList;
import com.pelmerio.drawbricks.MainActivity;

import java.util.ArrayDeque;
import java.util.Locale;

class VirtualKeyboard {

    private final ComputerMinigame minigame;
    private Callback<Character> callback;
    /**
     * Layouts by index, each an array of rows of key strings. A key is its label, optionally
     * followed by "@" and the index of a layout to switch to, such as "ABC@1".
     */
    private final SparseArray<String[][]> layouts = new SparseArray<>();
    /**
     * Keys tapped but not yet handled by update; the click listener adds and update polls, both
     * inside synchronized blocks on this deque.
     */
    private final ArrayDeque<String> pressedKeys = new ArrayDeque<>();
    private final BoxWidget container;
    /**
     * Stays -1 only when none of the six layout resources exist.
     */
    private int currentLayoutIdx = -1;
    private boolean visible = false;
    private boolean shiftKeyActive = false;

    public VirtualKeyboard(ComputerMinigame minigame) {
        this.minigame = minigame;
        // Tries the resource names virtual_keyboard_layout_0 to virtual_keyboard_layout_5; gaps
        // are allowed, and the lowest existing index becomes the starting layout.
        for (byte i = 0; i <= 5; i++) {
            String[][] layout = loadLayout("virtual_keyboard_layout_" + i);
            if (layout != null) {
                if (currentLayoutIdx == -1) {
                    currentLayoutIdx = i;
                }
                layouts.put(i, layout);
            }
        }
        container = new BoxWidget(minigame.getActivity(), "100%", 300);
        container.setName("Keyboard");
        container.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        container.setAlignContent(FlexLayout.Alignment.CENTER);
        container.setAlignSelf(FlexLayout.AlignSelf.CENTER_BOTTOM);
        container.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        container.style.setBackgroundLinearGradient(90, 0x78909C, 0x546E7A);
        container.style.setBoxShadow(0, -10, 10, 0x000000, 0.4f);
        container.setPaddingTop(5);
        container.setPaddingBottom(5);
    }

    /**
     * Rebuilds every button from the current layout, one flex row per layout line; it runs on show
     * and after each layout switch, so the old buttons are removed first.
     */
    private void createButtons() {
        MainActivity activity = minigame.getActivity();
        container.removeAllChildren();
        for (String[] keys : layouts.get(currentLayoutIdx)) {
            FlexLayout panel = new FlexLayout("100%", "100%");
            panel.setAlignContent(FlexLayout.Alignment.CENTER);
            panel.setMargin(5);
            container.addChild(panel);
            for (String key : keys) {
                boolean isEnterKey = key.startsWith("{ENTER}");
                boolean isSpaceKey = key.startsWith("{SPACE}");
                boolean isShiftKey = key.startsWith("{SHIFT}");
                boolean isBackspaceKey = key.startsWith("{BKSP}");
                String width = "100%";
                if (isSpaceKey) {
                    width = "250%";
                }
                ButtonWidget button = new ButtonWidget(activity, width, "100%");
                // For "ABC@1" values is ["ABC", "1"] and the label is "ABC"; a key without "@"
                // gives a one-element array.
                String[] values = key.split("@");
                String text = values.length > 0 ? values[0] : key;
                WidgetStyleList styleList = button.getStyleList();
                // The four special keys are recognised by prefix, so they may also carry an "@"
                // part.
                if (isEnterKey || isSpaceKey || isShiftKey || isBackspaceKey) {
                    if (!isSpaceKey) {
                        button.setPadding(5);
                        button.setAlignContent(FlexLayout.Alignment.CENTER);
                        ImageWidget icon = new ImageWidget(activity, "auto", "100%");
                        // Strips the first and last characters and lowercases the rest, so
                        // "{BKSP}" loads icon_key_bksp.png.
                        String textureName = text.substring(1, text.length() - 1).toLowerCase(Locale.ENGLISH);
                        icon.setTexture(minigame.getTexture("icon_key_" + textureName + ".png"));
                        button.addChild(icon);
                        if (isShiftKey) {
                            // Change the style of the shift button when it is active.
                            styleList.selectedStyle = button.style.clone();
                            styleList.selectedStyle.setBackgroundLinearGradient(90,
                                    ColorUtils.setBrightness(0xCFD8DC, -0.1f),
                                    ColorUtils.setBrightness(0xB0BEC5, -0.1f));
                            // Carries the current shift state into the rebuilt button, for example
                            // after a layout switch.
                            button.setSelected(shiftKeyActive);
                        }
                    }
                } else {
                    button.setText(text);
                }
                if (isEnterKey) {
                    // Change the style of the enter button.
                    button.style.setBackgroundLinearGradient(90, 0x26C6DA, 0x00BCD4);
                    styleList.pressedStyle.setBackgroundLinearGradient(90,
                            ColorUtils.setBrightness(0x26C6DA, 0.1f),
                            ColorUtils.setBrightness(0x00BCD4, 0.1f));
                }
                button.setMargin(5);
                // Only records the key; the layout switch or the callback happens later in update.
                button.setOnClickListener(view -> {
                    synchronized (pressedKeys) {
                        if (isShiftKey) {
                            shiftKeyActive = !shiftKeyActive;
                        } else {
                            if (values.length == 2) {
                                // Keys with an "@" part also turn the shift key off.
                                shiftKeyActive = false;
                            }
                        }
                        pressedKeys.add(key);
                    }
                });
                panel.addChild(button);
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Ignored while already visible, so a second call keeps the first callback.
     */
    public void show(Callback<Character> callback) {
        if (!visible) {
            this.callback = callback;
            createButtons();
            minigame.desktopLayout.addChild(container);
            visible = true;
        }
    }

    /**
     * Detaches the container and drops the callback; does nothing if already hidden.
     */
    public void hide() {
        if (visible) {
            visible = false;
            callback = null;
            container.remove();
        }
    }

    /**
     * Meant to be called repeatedly; returns at once while hidden, leaving queued keys in place.
     */
    public void update() {
        if (!visible) {
            return;
        }
        // Repeats bringToFront until it returns false.
        while (container.bringToFront()) {
        }
        synchronized (pressedKeys) {
            while (!pressedKeys.isEmpty()) {
                String key = pressedKeys.poll();

                // A non-empty part after "@" is parsed as a layout index, and such a key sends no
                // character; for "ABC@1" the next buttons come from layout 1.
                String[] values = key.split("@");
                if (values.length == 2 && !values[1].isEmpty()) {
                    // Switch to a new keyboard layout.
                    currentLayoutIdx = Integer.parseInt(values[1]);
                    createButtons();
                } else if (callback != null) {
                    // Special keys map to space, backspace and newline, and single-character keys
                    // pass through unchanged. Anything longer, such as "{SHIFT}", passes character
                    // 0.
                    char character;
                    if (key.startsWith("{SPACE}")) {
                        character = ' ';
                    } else if (key.startsWith("{BKSP}")) {
                        character = '\b';
                    } else if (key.startsWith("{ENTER}")) {
                        character = '\n';
                    } else if (key.length() == 1) {
                        character = key.charAt(0);
                    } else {
                        character = 0;
                    }
                    callback.call(character);
                }
            }
        }
    }

    /**
     * Returns null when no string resource has that name, because getIdentifier then gives 0. Each
     * line of the string is one row, and its keys are split on single spaces after trimming, so "q
     * w e\n{SHIFT} z {BKSP}" gives two rows of three keys.
     */
    private String[][] loadLayout(String layoutName) {
        MainActivity activity = minigame.getActivity();
        int resourceId = activity.getResources().getIdentifier(layoutName, "string", activity.getPackageName());
        if (resourceId != 0) {
            String[] lines = activity.getString(resourceId).split("\n");
            String[][] layout = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                layout[i] = lines[i].trim().split(" ");
            }
            return layout;
        }
        return null;
    }
}
