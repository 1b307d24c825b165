package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * A steering force for a SteeringAgent, added to the others by weight.
 */
public abstract class SteeringBehavior {
    boolean enabled = true;
    float weight = 1;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Writes this behavior's force into force.
     */
    protected abstract void calculate(SteeringAgent agent, Vector3 force, float deltaTime);

    /**
     * Force toward the velocity that runs at speed to the target across the agent's rotation axis.
     */
    static Vector3 steerToward(SteeringAgent agent, Vector3 target, float speed, Vector3 force) {
        Vector3 desired = agent.flatten(force.subVectors(target, agent.position));
        if (desired.lengthSq() > 0) desired.setLength(speed);
        return desired.sub(agent.velocity);
    }

    static float flatDistance(SteeringAgent agent, Vector3 target, Vector3 scratch) {
        return agent.flatten(scratch.subVectors(target, agent.position)).length();
    }

    /**
     * Comes to a stop on the target, slowing down over the last slowing distance.
     */
    public static class ArriveBehavior extends SteeringBehavior {
        final Vector3 target = new Vector3();
        private final Vector3 scratch = new Vector3();
        private float tolerance = 1;
        private float slowingDistance = 100;

        /**
         * The distance within which the target counts as reached.
         */
        public void setTolerance(float tolerance) {
            this.tolerance = tolerance;
        }

        public void setSlowingDistance(float slowingDistance) {
            this.slowingDistance = slowingDistance;
        }

        boolean hasArrived(SteeringAgent agent) {
            return flatDistance(agent, target, scratch) <= tolerance;
        }

        @Override
        protected void calculate(SteeringAgent agent, Vector3 force, float deltaTime) {
            float distance = flatDistance(agent, target, scratch);
            float speed = distance <= tolerance ? 0 : agent.getMaxSpeed() * Math.min(1, distance / slowingDistance);
            steerToward(agent, target, speed, force);
        }
    }

    /**
     * Runs away from the target while it is closer than the panic distance.
     */
    public static class FleeBehavior extends SteeringBehavior {
        private final Vector3 scratch = new Vector3();
        private Vector3 target;
        private float panicDistance = 100;

        /**
         * The vector is kept, so the behavior follows a target that moves.
         */
        public void setTarget(Vector3 target) {
            this.target = target;
        }

        public void setPanicDistance(float panicDistance) {
            this.panicDistance = panicDistance;
        }

        @Override
        protected void calculate(SteeringAgent agent, Vector3 force, float deltaTime) {
            if (target == null || flatDistance(agent, target, scratch) > panicDistance) return;
            // Steering toward the point mirrored through the agent runs straight away.
            scratch.copy(agent.position).multiply(2).sub(target);
            steerToward(agent, scratch, agent.getMaxSpeed(), force);
        }
    }

    /**
     * Seeks each waypoint in turn, moving on within the next-waypoint distance, and arrives at the
     * last one.
     */
    public static class FollowPathBehavior extends SteeringBehavior {
        public final ArriveBehavior arriveBehavior = new ArriveBehavior();
        private final Vector3 scratch = new Vector3();
        private volatile List<Vector3> path = new ArrayList<>();
        private volatile int index;
        private float nextWaypointDistance = 10;

        /**
         * Starts over on a copy of the points; may be called from another thread.
         */
        public synchronized void setPath(List<Vector3> path) {
            this.path = new ArrayList<>(path);
            index = 0;
        }

        public void setNextWaypointDistance(float nextWaypointDistance) {
            this.nextWaypointDistance = nextWaypointDistance;
        }

        /**
         * True once the last waypoint is reached, or when there is no path.
         */
        public boolean isFinished() {
            return index >= path.size();
        }

        @Override
        protected synchronized void calculate(SteeringAgent agent, Vector3 force, float deltaTime) {
            int last = path.size() - 1;
            while (index < last && flatDistance(agent, path.get(index), scratch) < nextWaypointDistance) index++;
            if (index < last) {
                steerToward(agent, path.get(index), agent.getMaxSpeed(), force);
            } else if (last >= 0) {
                arriveBehavior.target.copy(path.get(last));
                if (index == last && arriveBehavior.hasArrived(agent)) index++;
                arriveBehavior.calculate(agent, force, deltaTime);
            }
        }
    }
}
