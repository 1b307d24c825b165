/*
 * Simulates a chain or rope drawn between two bodies. A DistanceConstraint links the bodies, and a
 * set of points is moved with Verlet integration. When the constraint is added to a world, it
 * registers this chain for post-step and visual-update events and builds the points with
 * invalidate. Each post step pins the two end points to the bodies' current anchors, moves the
 * free points with drag and gravity, then corrects the link lengths. Visual updates blend each
 * link's previous and current midpoint and direction, then pass them to the callback. Removing the
 * constraint drops the points and lines.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.DistanceConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

public class Chain implements EventListeners.OnPostStepListener, EventListeners.OnUpdateVisualObjectListener {

    public final Body bodyA;
    public final Body bodyB;
    public final Vector3 gravity;

    private int linkCount;
    private float drag;
    private int iterations;

    private Point[] points;
    private Line[] lines;

    public final DistanceConstraint constraint;
    private OnUpdateVisualObject onUpdateVisualObject;

    public Chain(Body bodyA, Body bodyB) {
        this(bodyA, Vector3.zero, bodyB, Vector3.zero);
    }

    public Chain(Body bodyA, Vector3 pointA, Body bodyB, Vector3 pointB) {
        // Added straight to each free point's position every post step, so it is a per-step
        // displacement and is not scaled by deltaTime.
        this.gravity = new Vector3(0, -0.1f, 0);
        this.linkCount = 0;
        // Fraction of each free point's implied velocity kept per step; 0.95 keeps 95%.
        this.drag = 0.95f;
        this.iterations = 10;
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        // Captured so the anonymous constraint subclass can register this chain as both listener
        // types; the casts pick which listener interface is meant.
        Chain chain = this;
        this.constraint = new DistanceConstraint(bodyA, pointA, bodyB, pointB) {
            @Override
            public void onAddToWorld(World world) {
                super.onAddToWorld(world);
                world.addEventListener((EventListeners.OnPostStepListener) chain);
                world.addEventListener((EventListeners.OnUpdateVisualObjectListener) chain);
                // Points and lines are built at this moment, so linkCount and the anchor points
                // must be set before the constraint joins a world.
                Chain.this.invalidate();
            }

            @Override
            public void onRemoveFromWorld(World world) {
                super.onRemoveFromWorld(world);
                world.removeEventListener((EventListeners.OnPostStepListener) chain);
                world.removeEventListener((EventListeners.OnUpdateVisualObjectListener) chain);
                // These are rebuilt by invalidate the next time the constraint is added to a
                // world.
                Chain.this.points = null;
                Chain.this.lines = null;
            }
        };
        this.constraint.setTag(this);
        this.constraint.setLimitEnabled(true);
    }

    public DistanceConstraint getConstraint() {
        return constraint;
    }

    public float getDrag() {
        return drag;
    }

    public void setDrag(float drag) {
        this.drag = drag;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public int getLinkCount() {
        return linkCount;
    }

    /**
     * A new count takes effect only at the next invalidate.
     */
    public void setLinkCount(int linkCount) {
        this.linkCount = linkCount;
    }

    public OnUpdateVisualObject getOnUpdateVisualObject() {
        return onUpdateVisualObject;
    }

    public void setOnUpdateVisualObject(OnUpdateVisualObject onUpdateVisualObject) {
        this.onUpdateVisualObject = onUpdateVisualObject;
    }

    /**
     * Spaces linkCount + 1 points evenly along the straight line between the two world anchor
     * points, and fixes both ends. For example, linkCount 4 gives parameters 0, 0.25, 0.5, 0.75
     * and 1.
     */
    public void invalidate() {
        Vector3 pointA = constraint.localPointA.clone().transform(bodyA.position, bodyA.quaternion);
        Vector3 pointB = constraint.localPointB.clone().transform(bodyB.position, bodyB.quaternion);
        LineCurve3 line = new LineCurve3(pointA, pointB);

        this.points = new Point[linkCount + 1];
        this.lines = new Line[linkCount];

        Point lastPoint = null;

        for (int i = 0; i <= this.linkCount; ++i) {
            Point point = new Point();
            line.getPoint((float) i / this.linkCount, point.position);
            // Copying the position into previousPosition gives every point zero initial velocity.
            point.previousPosition.copy(point.position);
            point.fixed = i == 0 || i == this.linkCount;

            if (lastPoint != null) {
                Line chainLine = new Line(lastPoint, point);
                // Each line keeps its starting length as its rest length, so the chain is created
                // unstretched.
                chainLine.updatePosition();
                this.lines[i - 1] = chainLine;
            }

            this.points[i] = point;

            lastPoint = point;
        }
    }

    private void updatePoints() {
        Vector3 temp = Vector3Pool.get();

        for (Point point : this.points) {
            if (point.fixed) continue;
            // Verlet step: velocity is position minus previousPosition, scaled by drag, then added
            // back together with gravity.
            temp.subVectors(point.position, point.previousPosition).multiply(this.drag);
            point.previousPosition.copy(point.position);
            point.position.add(temp).add(this.gravity);
        }

        Vector3Pool.free(temp);
    }

    private void solve() {
        Vector3 vector = Vector3Pool.get();
        for (int i = 0; i < this.iterations; ++i) {
            for (Line line : this.lines) {
                vector.subVectors(line.pointB.position, line.pointA.position);

                float distance = vector.length();
                float difference = line.distance - distance;
                // Half the relative length error. For example, rest length 1 and current length
                // 1.2 give a ratio of -0.2 / 1.2 * 0.5, so the scaled vector has length 0.1.
                float ratio = (difference / distance) * 0.5f;

                vector.multiply(ratio);

                if (line.pointB.fixed && !line.pointA.fixed) {
                    // When one end is fixed, the free end takes the whole correction (twice the
                    // half step), 0.2 in the example.
                    line.pointA.position.multiplyAdd(-2, vector);
                } else if (line.pointA.fixed && !line.pointB.fixed) {
                    line.pointB.position.multiplyAdd(2, vector);
                } else if (!line.pointA.fixed && !line.pointB.fixed) {
                    // When both ends are free, each moves half the error, 0.1 each in the example.
                    // If both ends are fixed, neither moves.
                    line.pointA.position.sub(vector);
                    line.pointB.position.add(vector);
                }
            }
        }
        Vector3Pool.free(vector);
    }

    @Override
    public void onPostStep(float deltaTime) {
        // Update the position of the points fixed to the bodies.
        constraint.localPointA.transform(bodyA.position, bodyA.quaternion, points[0].position);
        constraint.localPointB.transform(bodyB.position, bodyB.quaternion, points[this.points.length - 1].position);

        // Update points and solve rope constraint to be less elastic.
        this.updatePoints();
        this.solve();

        // Update the direction and position of the vectors of the lines.
        for (Line line : this.lines) {
            // Saves the previous midpoint and direction before recomputing them, so the visual
            // update can interpolate.
            line.updatePosition();
        }
    }

    @Override
    public void onUpdateVisualObject(float alpha) {
        Vector3 position = Vector3Pool.get();
        Vector3 direction = Vector3Pool.get();
        if (onUpdateVisualObject != null) {
            for (int i = 0; i < this.lines.length; ++i) {
                // Alpha blends from the previous step's state toward the current one; the pooled
                // vectors are reused for every link.
                lines[i].previousPosition.lerp(this.lines[i].position, alpha, position);
                lines[i].previousDirection.lerp(this.lines[i].direction, alpha, direction);
                onUpdateVisualObject.onUpdateVisualObject(i, position, direction);
            }
        }
        Vector3Pool.free(position).free(direction);
    }

    private static class Line {
        private final Vector3 position;
        private final Vector3 previousPosition;
        private final Vector3 direction;
        private final Vector3 previousDirection;
        private final Point pointA;
        private final Point pointB;
        /**
         * Rest length that solve pulls each link back toward.
         */
        private final float distance;

        private Line(Point pointA, Point pointB) {
            this.position = new Vector3();
            this.previousPosition = new Vector3();
            this.direction = new Vector3();
            this.previousDirection = new Vector3();
            this.pointA = pointA;
            this.pointB = pointB;
            this.distance = pointA.position.distanceTo(pointB.position);
        }

        /**
         * Position is the midpoint of the two points, and direction is the unit vector from pointA
         * to pointB.
         */
        private void updatePosition() {
            this.previousPosition.copy(this.position);
            this.previousDirection.copy(this.direction);
            this.position.addVectors(this.pointB.position, this.pointA.position).multiply(0.5f);
            this.direction.subVectors(this.pointB.position, this.pointA.position).normalize();
        }
    }

    private static class Point {
        private final Vector3 position;
        private final Vector3 previousPosition;
        private boolean fixed;

        private Point() {
            this.position = new Vector3();
            this.previousPosition = new Vector3();
            this.fixed = false;
        }
    }

    /**
     * Called once per link, indexed from 0, with its interpolated midpoint and direction.
     */
    public interface OnUpdateVisualObject {
        void onUpdateVisualObject(int index, Vector3 position, Vector3 direction);
    }
}
