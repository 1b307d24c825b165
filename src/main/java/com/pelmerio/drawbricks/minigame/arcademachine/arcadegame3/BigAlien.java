/*
 * The flying-saucer enemy. It crosses the screen horizontally, sometimes reverses its vertical
 * drift, and fires from a pool of three bullets in random directions. When hit it hides and moves
 * off screen, and ArcadeGame3.update later makes it visible again.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.Collections;

public class BigAlien extends Sprite {
    /**
     * The counter drops by deltaTime * 2; at 60 fps that is about 0.333 per frame, so 22 lasts
     * about 66 frames, roughly 1.1 s between shots.
     */
    private final static float BULLET_CYCLE = 22;
    /**
     * Created once and added to game.sprites; bullets are reused by toggling visible instead of
     * being recreated.
     */
    private final Bullet[] bullets = new Bullet[3];
    private float bulletCounter;

    public BigAlien(ArcadeGame3 game) {
        super(game, new byte[] {
                -20, 0, -8, -6, 8, -6, 20, 0, 8, 7, -8, 7, -20, 0
        });
        Collections.addAll(collidesWith,
                "Asteroid", "Ship", "Bullet");
        addChild(new Sprite(game, new byte[][]{
                new byte[] {
                        -20, 0, 20, 0
                },
                new byte[] {
                        -8, -6, -5, -12, 5, -12, 8, -6
                },
                new byte[] {
                        -12, 4, 12, 4
                }
        }));
        strokeWidth = 1.5f;
        // The detail child gets the same stroke width, so the outline and details match.
        for (Sprite child : children) {
            child.strokeWidth = strokeWidth;
        }
        for (int i = 0; i < bullets.length; i++) {
            Bullet bullet = new Bullet(game, "AlienBullet");
            bullets[i] = bullet;
            game.sprites.add(bullet);
        }
    }

    /**
     * Starts 20 px past the left or right edge, moving inward at 3, with a vertical speed from -2
     * to 2. A zero vertical speed is replaced by 1 so the alien always drifts.
     */
    public void randomPosition() {
        if (Mathf.randomFloat() < 0.5f) {
            position.x = -20;
            linearVelocity.x = 3;
        } else {
            position.x = game.getWidth() + 20;
            linearVelocity.x = -3;
        }
        linearVelocity.y = Mathf.randomFloat(-2, 2);
        if (linearVelocity.y == 0) {
            linearVelocity.y = 1;
        }
        position.y = Mathf.randomFloat() * game.getHeight();
    }

    @Override
    protected void preMove(float deltaTime) {
        // About a 1% chance per frame to flip the vertical direction.
        if ((Math.random()) < 0.01f) {
            linearVelocity.y *= -1;
        }
        bulletCounter -= deltaTime * 2;
        if (bulletCounter <= 0) {
            // The cycle resets even when all three bullets are in flight, and in that case no shot
            // is fired.
            bulletCounter = BULLET_CYCLE;
            // Fire the first idle bullet in a random direction
            for (Bullet bullet : bullets) {
                if (!bullet.visible) {
                    // A full turn in radians. Subtracting 90 degrees matches Bullet.draw, which
                    // adds that offset back when orienting the streak; the shot speed is 18.
                    float randomAngle = Mathf.randomFloat() * 6.2831855f;
                    float cosAngle = (float) Math.cos(randomAngle);
                    float sinAngle = (float) Math.sin(randomAngle);
                    bullet.rotation = Mathf.toDegrees(randomAngle) - 90;
                    bullet.position.x = position.x;
                    bullet.position.y = position.y;
                    bullet.linearVelocity.x = cosAngle * 18;
                    bullet.linearVelocity.y = sinAngle * 18;
                    bullet.visible = true;
                    break;
                }
            }
        }
    }

    @Override
    public void onCollision(Sprite sprite) {
        // Only player bullets score 200; hits from asteroids or the ship just hide the alien.
        if (sprite.name.equals("Bullet")) {
            game.score += 200;
        }
        game.explosionAt(sprite.position.x, sprite.position.y);
        visible = false;
        randomPosition();
    }
}
