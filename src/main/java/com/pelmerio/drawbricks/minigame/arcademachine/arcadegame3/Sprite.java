/*
 * Vector-outline game objects are drawn as white stroked lines through pairs of signed byte
 * coordinates, moved by simple per-frame integration, and wrapped around the game area. They form
 * a parent/child tree whose transforms combine. Each update runs move, updateMatrix,
 * transformPoints and draw in that order, then tests for collision against candidates the game
 * supplies. updateMatrix must come before transformPoints because vertices are mapped through
 * xform, and each parent refreshes its own xform before its children combine it with theirs.
 * transformedPoints is allocated once, so each frame reuses the same vectors.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.XForm;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sprite implements Cloneable<Sprite> {
    public final String name;
    protected final ArcadeGame3 game;
    /**
     * Each inner array is one path of flattened x,y pairs in local units.
     */
    protected final byte[][] points;
    /**
     * Holds one vector per coordinate pair, mirroring points, and is rewritten in place every
     * frame.
     */
    private final Vector2[][] transformedPoints;
    protected Sprite parent;
    protected final Vector2 linearVelocity = new Vector2();
    protected float angularVelocity = 0;
    protected final Vector2 acceleration = new Vector2();
    protected final Vector2 position = new Vector2();
    protected float rotation = 0;
    protected float scale = 1;
    protected float boundingRadius = 0;
    protected boolean visible = true;
    protected float strokeWidth = 1;
    protected boolean destroyed = false;
    protected final ArrayList<String> collidesWith = new ArrayList<>();
    protected final ArrayList<Sprite> children = new ArrayList<>();
    /**
     * Local-to-world transform; once updateMatrix has run, it includes the parent's transform.
     */
    public final float[] xform = XForm.getInstance();

    public Sprite(ArcadeGame3 game, byte[] points, String name) {
        this(game, new byte[][]{points}, name);
    }

    public Sprite(ArcadeGame3 game, byte[][] points, String name) {
        this.game = game;
        this.points = points;
        // With no paths, transformedPoints stays null, which turns transformPoints, draw and
        // checkCollision into no-ops.
        if (points == null || points.length <= 0) {
            this.transformedPoints = null;
        } else {
            this.transformedPoints = new Vector2[points.length][];
            for (int i = 0; i < points.length; i++) {
                // Two bytes per vertex, so an 8-byte path gives 4 vertices.
                this.transformedPoints[i] = new Vector2[points[i].length / 2];
                for (int j = 0; j < this.transformedPoints[i].length; j++) {
                    this.transformedPoints[i][j] = new Vector2();
                }
            }
        }
        this.computeBoundingRadius();
        this.name = name == null ? getClass().getSimpleName() : name;
    }

    public Sprite(ArcadeGame3 game, byte[][] points) {
        this(game, points, null);
    }

    public Sprite(ArcadeGame3 game, byte[] points) {
        this(game, new byte[][]{points});
    }

    /**
     * Finds the distance of the farthest vertex from the local origin, ignoring scale; for
     * example, the pair (3,4) gives 5. Squared lengths are compared so only one square root is
     * taken.
     */
    public void computeBoundingRadius() {
        if (this.points == null) {
            return;
        }
        float maxRadiusSq = 0;
        Vector2 vector = new Vector2();
        for (int i = 0; i < this.points.length; i++) {
            for (int j = 0; j < this.points[i].length; j += 2) {
                vector.set(this.points[i][j], this.points[i][j + 1]);
                maxRadiusSq = Math.max(maxRadiusSq, vector.lengthSq());
            }
        }
        boundingRadius = (float) Math.sqrt(maxRadiusSq);
    }

    protected void preMove(float deltaTime) {

    }

    protected void postMove() {
        // Wraps the sprite to the opposite edge. With a width of 100, x=101 becomes 0 and x=-1
        // becomes 100.
        if (position.x > game.getWidth()) {
            position.x = 0;
        } else if (position.x < 0) {
            position.x = game.getWidth();
        }
        if (position.y > game.getHeight()) {
            position.y = 0;
        } else if (position.y < 0) {
            position.y = game.getHeight();
        }
    }

    public void updateMatrix() {
        if (!visible) {
            return;
        }
        // Scale is uniform, and rotation is kept in degrees elsewhere, so it is converted here.
        XForm.makeTransform(xform, position.x, position.y, scale, scale, Mathf.toRadians(rotation));
        if (parent != null) {
            // Combines the parent's already updated xform with this local one, so children follow
            // the parent's movement.
            XForm.multiply(xform, parent.xform, xform);
        }
        for (Sprite child : children) {
            child.updateMatrix();
        }
    }

    protected void move(float deltaTime) {
        if (!visible) {
            return;
        }
        this.preMove(deltaTime);
        // Velocity is updated before position, so this frame's acceleration already moves the
        // sprite. With an acceleration of 10, dt 0.1 and a starting velocity of 0, velocity
        // becomes 1 and the sprite moves 0.1.
        linearVelocity.multiplyAdd(deltaTime, acceleration);
        position.multiplyAdd(deltaTime, linearVelocity);
        rotation += angularVelocity * deltaTime;
        // Only one 360-degree correction is applied per step.
        if (rotation > 360) {
            rotation -= 360;
        } else if (rotation < 0) {
            rotation += 360;
        }
        this.postMove();
    }

    protected void transformPoints() {
        if (!visible || this.transformedPoints == null) {
            return;
        }
        for (int i = 0; i < this.points.length; i++) {
            // j walks the bytes two at a time while k walks the matching vertex.
            for (int j = 0, k = 0; j < this.points[i].length; j += 2, k++) {
                this.transformedPoints[i][k].set(this.points[i][j], this.points[i][j + 1]).applyXForm(xform);
            }
        }
        for (Sprite child : children) {
            child.transformPoints();
        }
    }

    protected void update(float deltaTime, GLCanvas canvas) {
        this.move(deltaTime);
        this.updateMatrix();
        this.transformPoints();
        this.draw(canvas);
        // Collisions are tested after drawing, so any effects of onCollision appear on the next
        // frame.
        List<Sprite> candidates = game.findCollisionCandidates(this);
        for (Sprite candidate : candidates) {
            this.checkCollision(candidate);
        }
    }

    public void addChild(Sprite child) {
        // Re-adding a child to the same parent is ignored; otherwise the child is first detached
        // from any previous parent.
        if (child == null || child.parent == this) {
            return;
        }
        this.removeChild(child);
        child.parent = this;
        this.children.add(child);
    }

    /**
     * Detaches the child from whichever parent it has, which need not be this sprite.
     */
    public void removeChild(Sprite child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
            child.parent = null;
        }
    }

    public void draw(GLCanvas canvas) {
        if (!visible || this.transformedPoints == null) {
            return;
        }
        canvas.setStrokeWidth(strokeWidth);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.setColor(0xFFFFFF);
        canvas.beginPath();
        // Each path begins with moveTo, so separate paths are not joined by a line.
        for (int i = 0; i < this.transformedPoints.length; i++) {
            canvas.moveTo(this.transformedPoints[i][0].x, this.transformedPoints[i][0].y);
            for (int j = 1; j < this.transformedPoints[i].length; j++) {
                canvas.lineTo(this.transformedPoints[i][j].x, this.transformedPoints[i][j].y);
            }
        }
        canvas.closePath();
        canvas.drawPath();
        for (Sprite child : children) {
            child.draw(canvas);
        }
    }

    private void checkCollision(Sprite candidate) {
        if (candidate.transformedPoints == null || this.transformedPoints == null) {
            return;
        }
        // Only the first path of each sprite is tested, and only whether a candidate vertex lies
        // inside this sprite's polygon. Both callbacks fire once, then the check stops.
        for (Vector2 point : candidate.transformedPoints[0]) {
            if (ShapeUtils.isPointInPolygon(point, Arrays.asList(transformedPoints[0]))) {
                candidate.onCollision(this);
                this.onCollision(candidate);
                return;
            }
        }
    }

    public void onCollision(Sprite sprite) {

    }

    /**
     * Because move, updateMatrix, transformPoints and draw all check visible, a destroyed sprite
     * stops moving and drawing.
     */
    public void destroy() {
        this.visible = false;
        this.destroyed = true;
    }

    @Override
    public Sprite copy(Sprite source) {
        linearVelocity.copy(source.linearVelocity);
        angularVelocity = source.angularVelocity;
        acceleration.copy(source.acceleration);
        position.copy(source.position);
        rotation = source.rotation;
        scale = source.scale;
        visible = source.visible;
        strokeWidth = source.strokeWidth;
        collidesWith.clear();
        collidesWith.addAll(source.collidesWith);
        return this;
    }

    @Override
    public Sprite clone() {
        // The clone shares the same points array but starts with default state; call copy on it to
        // carry state over.
        return new Sprite(game, points, name);
    }

}
