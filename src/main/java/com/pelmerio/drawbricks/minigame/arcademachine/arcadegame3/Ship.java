/*
 * The player ship. ArcadeGame3.update writes the four input flags, and preMove turns them into
 * rotation, thrust, firing and a soft speed cap. It owns a pool of ten bullets and a flickering
 * exhaust child. A collision hides it and records the death in the game, which respawns it later
 * through reset.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.Collections;

public class Ship extends Sprite {
    protected boolean rotateLeft = false;
    protected boolean move = false;
    protected boolean rotateRight = false;
    protected boolean shoot = false;

    /**
     * Added to game.sprites by the constructor; a shot takes the first invisible one.
     */
    private final Bullet[] bullets = new Bullet[10];
    private final Sprite exhaust;
    /**
     * Fire cooldown: set to 10 on each shot and reduced by deltaTime * 3, so at 60 fps (0.5 per
     * frame) shots come at most every 20 frames, about a third of a second.
     */
    private float bulletCounter;

    public Ship(ArcadeGame3 game) {
        super(game, new byte[] {
                0, -10, 7, 8, 0, 4, -7, 8, 0, -10
        });
        exhaust = new Sprite(game, new byte[] {
                -4, 6, 0, 12, 4, 6
        });
        exhaust.visible = false;
        strokeWidth = 1.5f;
        addChild(exhaust);
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet(game, "Bullet");
            game.sprites.add(bullets[i]);
        }
        Collections.addAll(collidesWith,
                "Asteroid", "BigAlien", "AlienBullet");
    }

    /**
     * Puts the ship back at the screen centre, stopped and facing rotation 0, and clears the flags
     * so a held button doesn't carry over into the new life.
     */
    public void reset() {
        position.set(game.getWidth() / 2f, game.getHeight() / 2f);
        linearVelocity.setZero();
        acceleration.setZero();
        angularVelocity = 0;
        rotation = 0;
        rotateLeft = false;
        rotateRight = false;
        move = false;
        shoot = false;
    }

    @Override
    protected void preMove(float deltaTime) {
        // Fixed turn rates while a button is held. On release the spin decays by 15% per frame:
        // 12, then 10.2, then 8.67.
        if (rotateLeft) {
            angularVelocity = -12;
        } else if (rotateRight) {
            angularVelocity = 12;
        } else {
            angularVelocity *= 0.85f;
        }
        if (this.move) {
            // Rotation 0 gives -90 degrees, so cos is 0 and sin is -1, and thrust is (0, -0.5):
            // the nose points toward negative y.
            float rad = Mathf.toRadians(rotation - 90);
            acceleration.x = (float) (Math.cos(rad) * 0.5);
            acceleration.y = (float) (Math.sin(rad) * 0.5);
            // Flicker the exhaust while thrusting
            exhaust.visible = (game.getTime() % 6) < 3;
        } else {
            acceleration.setZero();
            exhaust.visible = false;
        }
        if (bulletCounter > 0) {
            bulletCounter -= deltaTime * 3;
        }
        if (shoot && bulletCounter <= 0) {
            bulletCounter = 10;
            // If all ten bullets are in flight no shot fires, but the cooldown has still been
            // restarted.
            for (Bullet bullet : bullets) {
                if (!bullet.visible) {
                    float rad = Mathf.toRadians(rotation - 90);
                    float x1 = (float) Math.cos(rad);
                    float x2 = (float) Math.sin(rad);
                    bullet.rotation = rotation;
                    // The bullet starts 4 px ahead along the heading, at speed 18 plus the ship's
                    // own velocity.
                    bullet.position.x = position.x + x1 * 4;
                    bullet.position.y = position.y + x2 * 4;
                    bullet.linearVelocity.x = x1 * 18 + linearVelocity.x;
                    bullet.linearVelocity.y = x2 * 18 + linearVelocity.y;
                    bullet.visible = true;
                    break;
                }
            }
        }
        // Speed above 10 is damped by 5% per frame rather than clamped, so thrust can briefly push
        // past it.
        if (linearVelocity.length() > 10) {
            linearVelocity.multiply(0.95f);
        }
    }

    @Override
    public void onCollision(Sprite sprite) {
        // Further hits while already dead are ignored, so one death costs exactly one life. The
        // recorded start time is what update waits on before respawning.
        if (game.playerDied) return;
        game.explosionAt(sprite.position.x, sprite.position.y);
        visible = false;
        game.playerDied = true;
        game.setStartTime(game.getTime());
        game.lives--;
    }
}
