/*
 * A projectile reused from the pools in Ship and BigAlien: visible means in flight, and invisible
 * means free to fire again. Its name, either "Bullet" or "AlienBullet", is what other sprites list
 * in collidesWith.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

public class Bullet extends Sprite {
    /**
     * Lifetime counter. It grows by deltaTime * 2.5, so at 60 fps (about 0.417 per frame) it
     * passes 30 after roughly 72 frames, about 1.2 s, and the bullet then returns to the pool.
     */
    private float time;

    public Bullet(ArcadeGame3 game, String name) {
        super(game, new byte[]{0, 0}, name);
        visible = false;
        boundingRadius = 2;
    }

    @Override
    protected void preMove(float deltaTime) {
        if (visible) {
            time += deltaTime * 2.5f;
        }
        if (time > 30) {
            visible = false;
            time = 0;
        }
    }

    @Override
    public void draw(GLCanvas canvas) {
        if (!visible) return;
        canvas.setStrokeWidth(2);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.setColor(0xFFFFFF);
        PathStroke.CapStyle originalCap = canvas.getStrokeCapStyle();
        canvas.setStrokeCapStyle(PathStroke.CapStyle.ROUND);
        canvas.beginPath();
        float bulletRot = Mathf.toRadians(rotation - 90);

        float x1 = (float) Math.cos(bulletRot);
        float x2 = (float) Math.sin(bulletRot);
        x1 *= 3;
        x2 *= 3;
        canvas.moveTo(position.x - x1, position.y - x2);
        canvas.lineTo(position.x + x1, position.y + x2);
        canvas.drawPath();
        canvas.setStrokeCapStyle(originalCap);
    }

    @Override
    public void onCollision(Sprite sprite) {
        time = 0;
        visible = false;
    }
}
