/*
 * Holds one key's faces, bounding box and press state. press plays its sound and shows its note
 * name on the shared display. DigitalPianoMinigame.update tilts the faces and later calls reset,
 * which tilts them back and clears the state.
 */
package com.pelmerio.drawbricks.minigame.digitalpiano;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Locale;

public class PianoKey implements Comparable<PianoKey> {
    protected boolean sharp = false;
    protected int index = -1;
    /**
     * Set by press and cleared by reset; press is ignored while it is true.
     */
    protected boolean pressed = false;
    protected boolean transformed = false;
    /**
     * Seconds since the press, advanced by update.
     */
    protected float elapsedTime = 0;

    /**
     * Offsets of the key's triangles in the geometry's vertices array.
     */
    protected final ArrayIntSet faces = new ArrayIntSet();
    protected final Box3 aabb = new Box3();
    private final DigitalPianoMinigame minigame;

    public PianoKey(DigitalPianoMinigame minigame) {
        this.minigame = minigame;
    }

    public void press() {
        if (pressed) {
            return;
        }
        elapsedTime = 0;
        pressed = true;
        // The sound number is index + 1 padded to two digits, so index 0 plays piano-key-01.
        minigame.soundHandler.play("piano-key-" + String.format(Locale.ENGLISH, "%02d", index + 1));
        minigame.canvas.clear(Color.TRANSPARENT);
        minigame.canvas.drawText(getLabel());
        minigame.displayMesh.setVisible(true);
    }

    public void reset() {
        if (transformed) {
            minigame.transformVertices(this, (float) Math.toRadians(-5.25f));
            transformed = false;
        }
        elapsedTime = 0;
        pressed = false;
    }

    @Override
    public int compareTo(PianoKey p) {
        // Orders keys by the smallest x of their boxes, for the sort in onLoad.
        return Float.compare(aabb.min.x, p.aabb.min.x);
    }

    public void getPivot(Vector3 pivot) {
        // The hinge point is the middle x, top y and smallest z of the box; the tilt rotates about
        // the x axis through it.
        pivot.set((aabb.min.x + aabb.max.x) * 0.5f, aabb.max.y, aabb.min.z);
    }

    public String getLabel() {
        // The key with index 0 is named C, and the names repeat every 12 keys, so index 13 gives
        // C#/D♭. Only the unset index -1 reaches the default and returns null.
        switch (index % 12) {
            case 0:
                return "C";
            case 1:
                return "C#/D♭";
            case 2:
                return "D";
            case 3:
                return "D#/E♭";
            case 4:
                return "E";
            case 5:
                return "F";
            case 6:
                return "F#/G♭";
            case 7:
                return "G";
            case 8:
                return "G#/A♭";
            case 9:
                return "A";
            case 10:
                return "A#/B♭";
            case 11:
                return "B";
            default:
                return null;
        }
    }
}
