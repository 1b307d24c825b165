/*
 * An expanding burst of ten radial lines, created by ArcadeGame3.explosionAt. Each frame preMove
 * grows its scale, draw fades it as scale nears maxScale, and once scale passes maxScale it
 * destroys itself, so the game's update removes it.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.math.Line2;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.particle.ParticleUtils;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

public class Explosion extends Sprite {
    private final Line2[] lines = new Line2[10];
    private final byte maxScale = 15;
    private final Vector2 transformedPoint = new Vector2();

    public Explosion(ArcadeGame3 game) {
        super(game, new byte[] {

        });
        // Each line runs from a random disc point to twice that point, so the segments point
        // outward from the centre and lengthen as the scale in xform grows.
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new Line2();
            ParticleUtils.randomVector2OnDisc(0, lines[i].start);
            lines[i].end.copy(lines[i].start).multiply(2);
        }
    }

    @Override
    public void draw(GLCanvas canvas) {
        if (!visible) return;
        canvas.setStrokeWidth(1);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        // Alpha falls linearly with growth: scale 7.5 gives 0.5, and 15 gives 0.
        canvas.setColor(0xFFFFFF, 1 - (scale / maxScale));
        canvas.beginPath();
        for (Line2 line : lines) {
            transformedPoint.copy(line.start).applyXForm(xform);
            canvas.moveTo(transformedPoint.x, transformedPoint.y);
            transformedPoint.copy(line.end).applyXForm(xform);
            canvas.lineTo(transformedPoint.x, transformedPoint.y);
        }
        canvas.drawPath();
    }

    @Override
    protected void preMove(float deltaTime) {
        if (visible) {
            // At 60 fps this adds about 0.417 per frame.
            scale += deltaTime * 2.5f;
        }
        if (scale > maxScale) {
            destroy();
        }
    }
}
