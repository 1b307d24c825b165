/*
 * Shows one calendar widget filling the window's content area; ComputerMinigame clamps the
 * requested 500 by 500 window to its canvas size, which it fits.
 */
package com.pelmerio.drawbricks.minigame.computer;

import com.pelmerio.bricks3dengine.widget.CalendarWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;

public class CalendarProgram extends Program {
    public CalendarProgram(ComputerMinigame minigame) {
        super(minigame);
    }

    @Override
    public void init(FlexLayout mainLayout) {
        CalendarWidget calendarWidget = new CalendarWidget(minigame.getActivity(), "100%", "100%");
        mainLayout.addChild(calendarWidget);
    }

    @Override
    public int getWindowHeight() {
        return 500;
    }

    @Override
    public int getWindowWidth() {
        return 500;
    }
}
