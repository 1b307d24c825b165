package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listeners registered by listener type, and the listener interfaces of the engine and the
 * physics world.
 */
public class EventListeners {

    private final HashMap<Class<?>, ArrayList<?>> listeners = new HashMap<>();

    public <T> void add(Class<T> type, T listener) {
        ArrayList<T> list = get(type);
        if (list == null) listeners.put(type, list = new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    public <T> void remove(Class<T> type, T listener) {
        ArrayList<T> list = get(type);
        if (list != null) list.remove(listener);
    }

    public boolean has(Class<?> type) {
        ArrayList<?> list = listeners.get(type);
        return list != null && !list.isEmpty();
    }

    /**
     * @return The listeners of that type in the order added, or null when none were ever added.
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> get(Class<T> type) {
        return (ArrayList<T>) listeners.get(type);
    }

    /**
     * Told about contacts between bodies.
     */
    public interface OnContactListener {

        /**
         * Two bodies touched in this step and did not in the one before.
         */
        void onBeginContact(ContactDetails details);

        /**
         * After the solver ran, once per contact constraint of a new contact, with the impulse
         * it applied.
         */
        default void onSolveContact(ContactDetails details, ContactConstraint contactConstraint, float impulse) {
        }
    }

    /**
     * Holds GL or native resources and frees them here.
     */
    public interface OnDestroyListener {
        void onDestroy();
    }

    /**
     * Called after each physics step.
     */
    public interface OnPostStepListener {
        void onPostStep(float deltaTime);
    }

    /**
     * Called when visual objects should follow their bodies; alpha is the interpolation factor
     * between the last two steps.
     */
    public interface OnUpdateVisualObjectListener {
        void onUpdateVisualObject(float alpha);
    }

}
