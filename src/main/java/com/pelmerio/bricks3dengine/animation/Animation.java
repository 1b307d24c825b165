package com.pelmerio.bricks3dengine.animation;

/**
 * A timed animation: bone tracks played by a skinned mesh's AnimationSet, or a ValueAnimation.
 * Time is kept as a fraction of the duration; update advances it by deltaTime * timeScale /
 * duration and stops at the end (at the start when the time scale is negative). It does not
 * loop: callers play it again.
 */
public class Animation {
    protected String name;
    protected float duration;
    protected float elapsedTime;
    protected float timeScale = 1;
    protected float weight = 1;
    protected boolean playing;
    protected Object tag;
    protected final AnimationObject[] animationObjects;
    // Fade run by AnimationSet: the weight moves toward fadeTarget at fadeRate per second.
    float fadeTarget = -1;
    float fadeRate;

    /**
     * @param duration The length in seconds.
     */
    public Animation(String name, float duration, AnimationObject[] animationObjects) {
        this.name = name;
        this.duration = duration;
        this.animationObjects = animationObjects;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * The time reached, as a fraction of the duration.
     */
    public float getElapsedTime() {
        return elapsedTime;
    }

    public float getTimeScale() {
        return timeScale;
    }

    /**
     * A negative scale plays backwards.
     */
    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public float getWeight() {
        return weight;
    }

    /**
     * The share of this animation in the blend of its set. Setting it cancels a running fade.
     */
    public void setWeight(float weight) {
        this.weight = weight;
        fadeTarget = -1;
    }

    public AnimationObject[] getAnimationObjects() {
        return animationObjects;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Starts from the beginning, or from the end when the time scale is negative.
     */
    public void play() {
        play(timeScale < 0 ? 1 : 0);
    }

    /**
     * @param time The start as a fraction of the duration.
     */
    public void play(float time) {
        elapsedTime = Math.max(0, Math.min(1, time));
        playing = true;
        onStart();
    }

    public void stop() {
        playing = false;
        fadeTarget = -1;
    }

    public void update(float deltaTime) {
        if (!playing) return;
        elapsedTime = duration > 0 ? elapsedTime + deltaTime * timeScale / duration : (timeScale < 0 ? 0 : 1);
        boolean ended = timeScale < 0 ? elapsedTime <= 0 : elapsedTime >= 1;
        elapsedTime = Math.max(0, Math.min(1, elapsedTime));
        if (ended) playing = false;
        onUpdate();
        if (ended) onEnd();
    }

    protected void onStart() {
    }

    protected void onUpdate() {
    }

    protected void onEnd() {
    }

    /**
     * A copy with its own playback state that shares the tracks.
     */
    @Override
    public Animation clone() {
        Animation animation = new Animation(name, duration, animationObjects);
        animation.timeScale = timeScale;
        animation.weight = weight;
        return animation;
    }
}
