/*
 * Solves the velocity constraints of one physics step with iterative Gauss-Seidel sweeps that
 * clamp each row's impulse. Constraints are queued with addAllConstraints. preSolve refreshes each
 * row from the bodies' velocities plus one step of force and torque, then applies the warm start.
 * solve repeatedly corrects each enabled row's accumulated impulse, and postSolve reports contact
 * impulses, adds the solved velocities to each dynamic body and empties the queue. Impulses go
 * into the separate solveProperties velocities, which the sweeps read and write, so the three
 * calls must run in that order within a step.
 */
package com.pelmerio.bricks3dphysics.solver;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.ConstraintRow;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

public class PGSSolver {

    private final World world;

    /**
     * Constraints queued for the current step; postSolve clears this list, so constraints must be
     * added again for every step.
     */
    private final ArrayList<Constraint> constraints = new ArrayList<>();

    /**
     * Number of full sweeps solve makes over every enabled row; zero or less makes solve do
     * nothing.
     */
    private int maxIterations = 10;

    /**
     * Passed unchanged to each constraint's warmStart during preSolve.
     */
    private float warmStartingFactor = 0.65f;

    public PGSSolver(World world) {
        this.world = world;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * Specifies the number of iterations to execute when calculating the constraints.
     * A larger number results in more accurate simulation but also impacts performance.
     */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public float getWarmStartingFactor() {
        return warmStartingFactor;
    }

    /**
     * Specifies the amount of the solution found from the previous frame that's applied as the current guess for the new solution.
     * This allows for faster solves since it starts off with an approximation that's closer to the final solution.
     */
    public void setWarmStartingFactor(float warmStartingFactor) {
        this.warmStartingFactor = warmStartingFactor;
    }

    /**
     * Appends without checking for duplicates, so a constraint added twice is solved twice in
     * every sweep.
     */
    public void addAllConstraints(ArrayList<? extends Constraint> constraints) {
        this.constraints.addAll(constraints);
    }

    /**
     * The four pooled vectors are scratch copies of each constraint's body velocities, so the
     * bodies' own velocities are not changed here; they are returned to the pool only after the
     * whole loop.
     */
    public void preSolve(float deltaTime) {
        Vector3 linearVelocityA = Vector3Pool.get();
        Vector3 angularVelocityA = Vector3Pool.get();

        Vector3 linearVelocityB = Vector3Pool.get();
        Vector3 angularVelocityB = Vector3Pool.get();

        for (Constraint constraint : constraints) {
            constraint.update(deltaTime);

            // Integrate velocities
            linearVelocityA.copy(constraint.bodyA.linearVelocity);
            angularVelocityA.copy(constraint.bodyA.angularVelocity);

            linearVelocityB.copy(constraint.bodyB.linearVelocity);
            angularVelocityB.copy(constraint.bodyB.angularVelocity);

            // Only dynamic bodies get this step's force and torque added, as v + deltaTime *
            // invMass * F for the linear part; other bodies pass their current velocity to the
            // rows as is.
            if (constraint.bodyA.getType() == Body.Type.DYNAMIC) {
                linearVelocityA.multiplyAdd(deltaTime * constraint.bodyA.solveProperties.invMass,
                        constraint.bodyA.getForce());

                Matrix3.integrate(constraint.bodyA.solveProperties.invInertiaWorld, deltaTime,
                        constraint.bodyA.getTorque(), angularVelocityA);
            }

            if (constraint.bodyB.getType() == Body.Type.DYNAMIC) {
                linearVelocityB.multiplyAdd(deltaTime * constraint.bodyB.solveProperties.invMass,
                        constraint.bodyB.getForce());

                Matrix3.integrate(constraint.bodyB.solveProperties.invInertiaWorld, deltaTime,
                        constraint.bodyB.getTorque(), angularVelocityB);
            }

            // Refreshes constraints data
            for (ConstraintRow row : constraint.rows) {
                // Disabled rows are skipped here and in solve, so they keep whatever data and
                // impulse they already held.
                if (!row.enabled) continue;
                row.update(constraint, linearVelocityA, angularVelocityA, linearVelocityB, angularVelocityB);
            }

            // Warm starting runs after the rows are refreshed, so it works on this step's row
            // data.
            constraint.warmStart(warmStartingFactor);
        }

        Vector3Pool.free(linearVelocityA);
        Vector3Pool.free(angularVelocityA);

        Vector3Pool.free(linearVelocityB);
        Vector3Pool.free(angularVelocityB);
    }

    /**
     * Each sweep visits constraints in queue order and rows in list order, and every row sees the
     * velocity changes already applied by the rows before it in the same sweep.
     */
    public void solve() {
        for (int i = 0; i < maxIterations; i++) {
            for (Constraint constraint : constraints) {
                for (ConstraintRow row : constraint.rows) {
                    if (!row.enabled) continue;

                    // GiMGT ends up holding the linear and angular Jacobian rows of both bodies
                    // dotted with their current solve velocities.
                    float GiMGT = 0;

                    // Get relative velocity
                    float Gvlin = 0;
                    Gvlin += row.linearAxisJA.dot(constraint.bodyA.solveProperties.linearVelocity);
                    Gvlin += row.linearAxisJB.dot(constraint.bodyB.solveProperties.linearVelocity);

                    GiMGT += Gvlin;

                    float Gvang = 0;
                    Gvang += row.angularAxisJA.dot(constraint.bodyA.solveProperties.angularVelocity);
                    Gvang += row.angularAxisJB.dot(constraint.bodyB.solveProperties.angularVelocity);

                    GiMGT += Gvang;

                    // Compute the change in the total impulse
                    float deltaTotalImpulse = row.rhs - GiMGT * row.invJD;

                    // Clamp the accumulated impulse between the minimum and maximum force the constraint can apply
                    if (row.totalImpulse + deltaTotalImpulse < row.minImpulse) {
                        deltaTotalImpulse = row.minImpulse - row.totalImpulse;
                    } else if (row.totalImpulse + deltaTotalImpulse > row.maxImpulse) {
                        deltaTotalImpulse = row.maxImpulse - row.totalImpulse;
                    }

                    row.totalImpulse += deltaTotalImpulse;

                    // Apply the impulses from the constraint
                    constraint.bodyA.solveProperties.linearVelocity.multiplyAdd(deltaTotalImpulse, row.iMJlA);
                    constraint.bodyB.solveProperties.linearVelocity.multiplyAdd(deltaTotalImpulse, row.iMJlB);

                    constraint.bodyA.solveProperties.angularVelocity.multiplyAdd(deltaTotalImpulse, row.iMJaA);
                    constraint.bodyB.solveProperties.angularVelocity.multiplyAdd(deltaTotalImpulse, row.iMJaB);

                    // Runs once per enabled row per sweep, after that row's impulse has been
                    // applied.
                    constraint.onAfterIterate(row);
                }
            }
        }
    }

    /**
     * Contact events are raised only when an OnContactListener is registered; each new contact
     * constraint reports the absolute total impulse of its first row.
     */
    public void postSolve() {
        // Fires the solve contact event
        if (world.eventListeners.has(EventListeners.OnContactListener.class)) {
            ArrayList<EventListeners.OnContactListener> list = world.eventListeners.get(EventListeners.OnContactListener.class);

            TupleDictionary<ContactDetails> newContacts = world.narrowphase.getNewContacts();

            int length = newContacts.size();
            for (int i = 0; i < length; i++) {
                ContactDetails contactDetails = newContacts.valueAt(i);

                for (ContactConstraint contactConstraint : contactDetails.contactConstraints) {
                    ConstraintRow row = contactConstraint.rows.get(0);

                    float impulse = Math.abs(row.totalImpulse);

                    // Listeners are called from the last registered to the first.
                    for (int y = list.size() - 1; y >= 0; y--) {
                        EventListeners.OnContactListener listener = list.get(y);
                        listener.onSolveContact(contactDetails, contactConstraint, impulse);
                    }
                }

                // Reset the contact constraints
                contactDetails.contactConstraints.clear();
            }
        }

        // Save the body's velocity
        for (Body body : world.getBodies()) {
            // Only dynamic bodies take the solved result, which is added to the stored velocity
            // rather than copied over it.
            if (body.getType() == Body.Type.DYNAMIC) {
                body.linearVelocity.add(body.solveProperties.linearVelocity);
                body.angularVelocity.add(body.solveProperties.angularVelocity);
            }
        }

        // Emptying the queue ends the step; the next step must call addAllConstraints again before
        // preSolve.
        constraints.clear();
    }


}
