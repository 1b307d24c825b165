/*
 * Turns a bumper element of the pinball piece into a scoring target. Each contact adds points to
 * the minigame and darkens the element's color in the shared material, and a timer restores the
 * color 100 ms later.
 */
package com.pelmerio.drawbricks.minigame.pinballmachine;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.drawbricks.piece.PinballMachinePiece;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bumper {
    private final PinballMachineMinigame minigame;
    private final int score;
    private final int colorOffset;
    private final int color;

    public Bumper(PinballMachineMinigame minigame, PinballMachinePiece.Element element) {
        this.minigame = minigame;

        Material material = minigame.getMaterial();

        Pattern pattern = Pattern.compile("^Bumper([0-9]+)");
        Matcher matcher = pattern.matcher(element.name);

        // The score is the number after "Bumper" in the element name times ten, so "Bumper5"
        // scores 50; a name without that number scores 10.
        this.score = matcher.find() ? Integer.parseInt(matcher.group(1)) * 10 : 10;
        // Each group has three consecutive floats in the material color array, so group 1 starts
        // at 0 and group 3 starts at 6.
        this.colorOffset = (element.group - 1) * 3;
        this.color = ColorUtils.toIntColor(material.getColors(), colorOffset);
    }

    public void onBeginContact() {
        minigame.setScore(minigame.getScore() + score);

        Material material = minigame.getMaterial();

        // The color is darkened from the value saved at construction rather than the current one,
        // so overlapping hits never darken it further.
        int blackColor = ColorUtils.setBrightness(this.color, 0.3f);
        ColorUtils.toFloatArray(blackColor, material.getColors(), colorOffset);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Material material = minigame.getMaterial();
                ColorUtils.toFloatArray(color, material.getColors(), colorOffset);
                // Cancelling ends the timer's thread after its single run.
                timer.cancel();
            }
        }, 100);
    }
}
