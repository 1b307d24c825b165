/*
 * An asteroid sprite. It takes one of four outlines at random and collides with the ship, both
 * kinds of bullet and the alien. On a hit it explodes, and until its line has split twice it
 * leaves three clones at half size. Hits from player bullets add score.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.Collections;

public class Asteroid extends Sprite {
    /**
     * Number of splits in this asteroid's line of descent. clone carries it over, so splitting
     * stops after two generations.
     */
    private byte divisions = 0;

    private Asteroid(ArcadeGame3 game, byte[][] points) {
        super(game, points);
        Collections.addAll(collidesWith,
                "Ship", "Bullet", "BigAlien", "AlienBullet");
    }

    public Asteroid(ArcadeGame3 game) {
        this(game, new byte[][]{
                randomPoints()
        });
        scale = Mathf.randomFloat(1, 1.2f);
    }

    @Override
    public void onCollision(Sprite sprite) {
        if (sprite.name.equals("Bullet")) {
            // Smaller asteroids are worth more: scale 1.1 gives 109 points, half that size 218 and
            // a quarter 436. The compound assignment truncates the result to int.
            game.score += 120 / scale;
        }
        // The parent's scale is halved before cloning, so all three fragments inherit the smaller
        // size.
        if (divisions++ < 2) {
            scale = scale / 2;
            for (int i = 0; i < 3; i++) {
                Asteroid asteroid = (Asteroid) clone();
                asteroid.linearVelocity.x = Mathf.randomFloat() * 8 - 4;
                asteroid.linearVelocity.y = Mathf.randomFloat() * 8 - 4;
                asteroid.angularVelocity = Mathf.randomFloat() * 4 - 2;
                asteroid.move(asteroid.scale * 3);
                game.sprites.add(asteroid);
            }
        }
        // The explosion is placed where the other sprite is, not at the asteroid's centre.
        game.explosionAt(sprite.position.x, sprite.position.y);
        destroy();
    }

    @Override
    public Sprite copy(Sprite source) {
        super.copy(source);
        if (!(source instanceof Asteroid)) return this;
        this.divisions = ((Asteroid)source).divisions;
        return this;
    }

    @Override
    public Sprite clone() {
        // The fragment reuses the parent's outline rather than drawing a new random one, and copy
        // then carries over the rest of the state, including divisions.
        return new Asteroid(game, points).copy(this);
    }

    /**
     * Each row is a closed outline of x,y pairs whose last pair repeats the first.
     */
    private static byte[] randomPoints() {
        final byte[][] points = new byte[][]{
                {0, -36, 20, -30, 36, -10, 30, 14, 34, 28, 10, 36, -16, 32, -34, 16, -30, -6, -22, -24, 0, -36},
                {-8, -36, 18, -34, 34, -18, 28, 0, 36, 20, 16, 34, -4, 26, -24, 34, -36, 10, -26, -14, -8, -36},
                {4, -34, 30, -26, 24, -8, 36, 8, 22, 32, -6, 36, -28, 26, -36, 2, -20, -4, -26, -28, 4, -34},
                {-14, -34, 10, -28, 32, -30, 36, 0, 26, 26, 2, 36, -26, 30, -34, 8, -28, -12, -36, -22, -14, -34}
        };
        return points[Mathf.randomInt(0, 3)];
    }
}
