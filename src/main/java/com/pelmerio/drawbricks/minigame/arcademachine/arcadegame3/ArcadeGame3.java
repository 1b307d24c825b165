/*
 * Runs an asteroid-style arcade game on a GLCanvas. init draws a random star backdrop once, then
 * calls startGame, which builds the ship, a hidden big alien and the first asteroid wave. Each
 * update paints the backdrop and advances a frame counter. While the player is alive it copies the
 * controls into the ship, schedules the alien and new waves, and it then updates every sprite in
 * the shared sprites list and draws the score and lives. Sprites report hits back through
 * findCollisionCandidates, explosionAt, score, lives and playerDied, which the sprite classes in
 * this package can reach.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.particle.ParticleUtils;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.minigame.arcademachine.BaseGame;

import java.util.ArrayList;

public class ArcadeGame3 extends BaseGame {
    /**
     * Holds every live object: the ship, all bullets, the alien, asteroids and explosions. Sprites
     * add to it themselves (Ship and BigAlien add their bullet pools, Asteroid adds fragments),
     * and update removes any sprite flagged destroyed.
     */
    protected final ArrayList<Sprite> sprites = new ArrayList<>();
    protected int score;
    private Texture starsTexture;
    /**
     * A secondsAgo(0) threshold; when it is passed, the hidden alien is made visible.
     */
    private int nextBigAlienTime;
    private Ship ship;
    /**
     * Never put in sprites; it is only drawn at 0.75 scale as the lives icons in the HUD.
     */
    private Ship dummyShip;
    private BigAlien bigAlien;
    /**
     * Size of the next wave: 2 at game start, one more per cleared wave, capped at 6.
     */
    private byte totalAsteroids = 0;
    protected byte lives = 0;
    /**
     * Set by Ship.onCollision. While true, controls are ignored and no new wave or alien is
     * scheduled.
     */
    protected boolean playerDied = false;
    /**
     * Reused by findCollisionCandidates, which clears it on every call, so a caller must finish
     * with the returned list before asking again.
     */
    private final ArrayList<Sprite> collisionCandidates = new ArrayList<>();

    public ArcadeGame3(MainActivity activity) {
        super(activity);
    }

    /**
     * Renders the backdrop once into a screen-sized offscreen canvas and keeps it as a texture, so
     * each frame draws one image instead of hundreds of circles. Each pass rolls once per pixel:
     * dim radius-2 stars at chance 0.00025 and brighter radius-1 stars at 0.0005, so an 800x480
     * screen (384000 pixels) gets about 96 dim and 192 bright stars.
     */
    private void generateStarsTexture() {
        if (starsTexture != null) {
            starsTexture.onDestroy();
        }
        GLCanvas starsCanvas = new GLCanvas(canvas.getWidth(), canvas.getHeight());
        // The backdrop is opaque, so a format without alpha is enough.
        starsCanvas.getRenderTarget().setFormat(Format.RGB565);
        starsCanvas.clear(0xFF000000);
        starsCanvas.setColor(ColorUtils.multiply(0xFFFFFF, 0.3f));
        for (short yy = 0; yy < starsCanvas.getWidth(); yy++) {
            for (short xx = 0; xx < starsCanvas.getHeight(); xx++) {
                double r = Math.random();
                if (r < 0.00025f) {
                    starsCanvas.drawCircle(yy, xx, 2);
                }
            }
        }
        starsCanvas.setColor(ColorUtils.multiply(0xFFFFFF, 0.7f));
        for (short yy = 0; yy < starsCanvas.getWidth(); yy++) {
            for (short xx = 0; xx < starsCanvas.getHeight(); xx++) {
                double r = Math.random();
                if (r < 0.0005f) {
                    starsCanvas.drawCircle(yy, xx, 1);
                }
            }
        }
        starsTexture = starsCanvas.generateTexture(activity.getRenderer());
        starsCanvas.onDestroy();
    }

    /**
     * Places each asteroid at a random distance, between minDistance and maxDistance, from the
     * ship, so a wave does not start on top of the player.
     */
    private void spawnAsteroids() {
        Vector2 vec2 = new Vector2();
        for (int i = 0; i < totalAsteroids; i++) {
            Asteroid asteroid = new Asteroid(this);
            ParticleUtils.randomVector2OnDisc(0, vec2);
            // The same random vector sets both the drift direction and the offset from the ship,
            // so each asteroid moves along the line through the ship.
            asteroid.linearVelocity.copy(vec2).multiply(Mathf.randomFloat() * 4);
            float minDistance = ship.boundingRadius * 2 + (asteroid.boundingRadius * asteroid.scale);
            float maxDistance = Math.max(canvas.getWidth(), canvas.getHeight()) / 2 - minDistance;
            asteroid.position.copy(ship.position).multiplyAdd(Mathf.randomFloat(minDistance, maxDistance), vec2);
            asteroid.angularVelocity = Mathf.randomFloat() * 3;
            sprites.add(asteroid);
        }
    }

    @Override
    public void update() {
        canvas.clear(0xFF000000);
        canvas.setColor(0xFFFFFF);
        canvas.drawImage(starsTexture, 0, 0);
        time++;
        float fpsFactor = (fps / 10f);
        // lastTime is set to time right after this, so time - lastTime is 1 per call here and
        // deltaTime is 10 / fps. At 60 fps that is about 0.167, and at 30 fps 0.333, so movement
        // per second stays the same at either rate.
        float deltaTime = (time - lastTime) / fpsFactor;
        lastTime = time;
        // Counted before the sprites update, so a wave cleared during this frame is replaced on
        // the next frame.
        int aliveAsteroids = 0;
        for (Sprite sprite : sprites) {
            if (sprite instanceof Asteroid) {
                aliveAsteroids++;
            }
        }
        // A game with no lives left restarts at once. Otherwise the ship respawns at the centre
        // once more than a second has passed since the startTime that Ship.onCollision recorded.
        if (playerDied) {
            if (lives <= 0) {
                startGame();
                return;
            }
            if (secondsAgo(startTime) > 1) {
                ship.reset();
                ship.visible = true;
                playerDied = false;
                startTime = 0;
            }
        } else {
            // With no d-pad, the movement flags keep their previous values.
            if (dPadControls != null) {
                ship.move = dPadControls.isActionUp();
                ship.rotateLeft = dPadControls.isActionLeft();
                ship.rotateRight = dPadControls.isActionRight();
            }
            ship.shoot = shootButtonPressed;
            // When the threshold is passed, the next appearance is scheduled 1 to 20 seconds
            // ahead. This check only runs while the alien is hidden.
            if (!bigAlien.visible && secondsAgo(0) > nextBigAlienTime) {
                bigAlien.visible = true;
                nextBigAlienTime = (int) (secondsAgo(0) + Mathf.randomInt(1, 20));
            }
            if (aliveAsteroids == 0) {
                totalAsteroids++;
                if (totalAsteroids > 6) {
                    totalAsteroids = 6;
                }
                spawnAsteroids();
            }
        }
        // Index loop, because sprite.update can add fragments and explosions to sprites
        // mid-iteration, and a for-each would throw ConcurrentModificationException.
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = sprites.get(i);
            sprite.update(deltaTime, canvas);
            if (sprite.destroyed) {
                sprites.remove(sprite);
            }
        }
        // Drawn after the sprites so the HUD stays on top.
        drawHUD();
    }

    /**
     * Draws the score right-aligned 15 px from the top-right corner, then steps leftward from it
     * drawing one dummyShip icon per life, 10 px plus the icon's scaled radius apart.
     */
    private void drawHUD() {
        canvas.setColor(0xFFFFFF);
        canvas.setTextSize(15);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        float px = canvas.getWidth() - 15;
        float py = 15;
        canvas.drawText(score, px, py, GLCanvas.HorizontalAlign.RIGHT);
        float xOffset = dummyShip.boundingRadius * dummyShip.scale;
        px = px - canvas.getTextWidth(score) - 10 - xOffset;
        py += canvas.getTextHeight(score) / 2;
        for (byte i = 0; i < lives; i++) {
            dummyShip.position.set(px, py);
            // dummyShip never goes through a sprite update, so its matrix and points must be
            // refreshed by hand after each move before it is drawn.
            dummyShip.updateMatrix();
            dummyShip.transformPoints();
            dummyShip.draw(canvas);
            px = px - 10 - xOffset;
        }
    }

    /**
     * sprites is cleared first because the Ship and BigAlien constructors add their bullet pools
     * to it. dummyShip is built the same way, so its bullets also enter sprites, but they stay
     * invisible because its shoot flag is never set.
     */
    private void startGame() {
        sprites.clear();
        score = 0;
        nextBigAlienTime = (int) (secondsAgo(0) + Mathf.randomInt(1, 20));
        lives = 3;
        playerDied = false;
        ship = new Ship(this);
        ship.reset();
        sprites.add(ship);
        dummyShip = new Ship(this);
        dummyShip.scale = 0.75f;
        dummyShip.strokeWidth = 1;
        bigAlien = new BigAlien(this);
        bigAlien.visible = false;
        bigAlien.randomPosition();
        sprites.add(bigAlien);
        totalAsteroids = 2;
        spawnAsteroids();
    }

    @Override
    public void init(GLCanvas canvas) {
        super.init(canvas);
        generateStarsTexture();
        startGame();
    }

    public void explosionAt(float x, float y) {
        Explosion explosion = new Explosion(this);
        explosion.position.set(x, y);
        sprites.add(explosion);
    }

    /**
     * Bounding-circle test done on squared distances to avoid a square root, keeping only sprites
     * whose name is in sprite.collidesWith. For example, radii 10 and 20 at scale 1 collide when
     * the centres are within 30 px, that is when distanceToSq <= 900. Invisible sprites are
     * skipped, so idle bullets and the hidden alien never hit.
     */
    public ArrayList<Sprite> findCollisionCandidates(Sprite sprite) {
        collisionCandidates.clear();
        float maxDistance = sprite.boundingRadius * sprite.scale;
        for (Sprite other : sprites) {
            if (sprite != other && other.visible) {
                float maxDistance2 = maxDistance + other.boundingRadius * other.scale;
                float maxDistanceSq2 = maxDistance2 * maxDistance2;
                if (sprite.position.distanceToSq(other.position) <= maxDistanceSq2 &&
                        sprite.collidesWith.contains(other.name)) {
                    collisionCandidates.add(other);
                }
            }
        }
        return collisionCandidates;
    }

    @Override
    public Texture getIconTexture() {
        if (iconTexture != null) {
            return iconTexture;
        }
        Ship ship = new Ship(this);
        GLCanvas iconCanvas = new GLCanvas(64, 64);
        iconCanvas.clear(0x00000000);
        iconCanvas.setColor(0x212121);
        iconCanvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        iconCanvas.drawCircle(32, 32, 32);
        ship.position.set(iconCanvas.getWidth() / 2f, iconCanvas.getHeight() / 2f);
        ship.scale = 2;
        ship.strokeWidth = 2.5f;
        ship.updateMatrix();
        ship.transformPoints();
        ship.draw(iconCanvas);
        iconTexture = iconCanvas.generateTexture(activity.getRenderer());
        iconCanvas.onDestroy();
        return iconTexture;
    }

    @Override
    public void onExit() {
        super.onExit();
        if (starsTexture != null) {
            starsTexture.onDestroy();
            starsTexture = null;
        }
    }

    @Override
    public boolean isUseShootButton() {
        return true;
    }
}
