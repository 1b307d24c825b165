/*
 * Drives a melee swing as a state machine advanced by update: a request taken while IDLE starts a
 * 150-long wind-up (PRE_ATTACK), which holds until the attack input is released, then a 300-long
 * swing with a sound (ATTACK), then a 350-long return (POST_ATTACK), after which the state is IDLE
 * again. Each phase eases the right upper arm and forearm between fixed angles, and each phase
 * starts where the previous one ended. onCollision turns contacts into hits, and attackState
 * limits this to one hit per swing and only after the swing has begun. init registers the attack
 * and impact sounds and must run before update acts.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class MeleeWeaponManager extends WeaponManager {

    private enum State {
        IDLE, PRE_ATTACK, ATTACK, POST_ATTACK
    }

    /**
     * One animation object drives all three phases; update replays it with a new easing and
     * duration at each transition.
     */
    private ValueAnimation<Float> animation;

    private boolean requestAttack = false;
    private State state = State.IDLE;
    /**
     * True while the attack input is held; the swing waits at the end of the wind-up until this
     * becomes false.
     */
    private boolean attacking = false;

    /**
     * On impact state machine:
     * State 1: When the attacking starts.
     * State 2: When the weapon can hit.
     * State 0: When the weapon already hit.
     */
    private byte attackState = 0;

    public MeleeWeaponManager(WeaponManagers weaponManagers, PieceView pieceView, Equipment weapon, Object3D weaponMesh) {
        super(weaponManagers, pieceView, weapon, weaponMesh);
    }

    @Override
    public void init() {
        if (initialized) {
            return;
        }
        // Setup particle systems.
        weaponManagers.characterControl.particleSystems.createImpactSparkEmitter();

        // Sounds
        SoundHandler soundHandler = weaponManagers.characterControl.getSoundHandler();
        soundHandler.addSound("melee_weapon_attack", "sounds/melee_weapon_attack.ogg", false);
        soundHandler.addSound("melee_weapon_impact", "sounds/melee_weapon_impact.ogg", false);

        super.init();
    }

    public void setAttacking(boolean attacking) {
        this.attacking = attacking;
        // Requests are only accepted while IDLE, so pressing during a swing does nothing until the
        // swing finishes.
        if (this.attacking && state == State.IDLE) {
            requestAttack = true;
        }
    }

    public void attack() {
        // Clearing attacking lets the swing follow the wind-up immediately, with no release to
        // wait for.
        attacking = false;
        if (state == State.IDLE) {
            requestAttack = true;
        }
    }

    @Override
    public void update(float deltaTime) {
        if (!initialized) {
            return;
        }

        // The animation is created in the same step that sets PRE_ATTACK, so the phase branches
        // below can read it without a null check.
        if (requestAttack && state == State.IDLE) {
            // Start the attack with a quick animation bringing the weapon back.
            animation = new ValueAnimation<>();
            animation.setStartValue(0.0f);
            animation.setEndValue(1.0f);
            animation.setDuration(150);
            animation.setEasing(Easing.cubicEaseOut);
            animation.play();

            state = State.PRE_ATTACK;
            attackState = 1;
            requestAttack = false;
        }

        if (animation != null) {
            animation.update(deltaTime);
        }

        if (state == State.PRE_ATTACK) {
            // The wind-up lifts the upper arm toward 110 degrees and bends the forearm toward -20
            // as the value goes from 0 to 1.
            float shoulderAngle = Mathf.lerp(0.0f, Mathf.toRadians(110.0f), animation.getCurrentValue());
            float shoulderAngle2 = Mathf.lerp(0.0f, Mathf.toRadians(-20.0f), animation.getCurrentValue());
            upperArmR.quaternion.rotateX(upperArmR.quaternion.getEulerAngleAt(0) - shoulderAngle);
            armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) - shoulderAngle2);

            // Swing the weapon once the wind-up is done and the attack is released.
            if (!animation.isPlaying() && !attacking) {
                float volume = SoundUtils.calculateVolume(weaponMesh, weaponManagers.characterControl.activity.getActiveCamera(), 1000.0f);
                weaponManagers.characterControl.getSoundHandler().play("melee_weapon_attack", volume);
                // The same animation restarts for the 300-long swing.
                animation.setEasing(Easing.cubicEaseInOut);
                animation.setDuration(300);
                animation.play();
                state = State.ATTACK;
            }
        } else if (state == State.ATTACK) {
            // The endpoints continue from the wind-up's final pose, with the upper arm going from
            // 110 to -20 and the forearm from -20 to -45, so there is no jump between phases.
            float shoulderAngle = Mathf.lerp(Mathf.toRadians(110.0f), Mathf.toRadians(-20.0f), animation.getCurrentValue());
            float shoulderAngle2 = Mathf.lerp(Mathf.toRadians(-20.0f), Mathf.toRadians(-45.0f), animation.getCurrentValue());
            upperArmR.quaternion.rotateX(upperArmR.quaternion.getEulerAngleAt(0) - shoulderAngle);
            armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) - shoulderAngle2);

            // Hits can register from now on.
            if (animation.getElapsedTime() > 0.1f && attackState == 1) {
                attackState = 2;
            }

            // Continue to the final animation, back to the initial position.
            if (!animation.isPlaying()) {
                animation.setEasing(Easing.cubicEaseOut);
                animation.setDuration(350);
                animation.play();
                state = State.POST_ATTACK;
            }
        } else if (state == State.POST_ATTACK) {
            // Returns both joints from the swing's end pose to 0.
            float shoulderAngle = Mathf.lerp(Mathf.toRadians(-20.0f), 0.0f, animation.getCurrentValue());
            float shoulderAngle2 = Mathf.lerp(Mathf.toRadians(-45.0f), 0.0f, animation.getCurrentValue());
            upperArmR.quaternion.rotateX(upperArmR.quaternion.getEulerAngleAt(0) - shoulderAngle);
            armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) - shoulderAngle2);

            if (!animation.isPlaying()) {
                // Back in IDLE, a new request can start another attack.
                animation = null;
                state = State.IDLE;
            }
        }
    }

    @Override
    public void onCollision(Body otherBody, ContactConstraint contactConstraint, boolean isCharacterHit) {
        // Only the first contact while hits are armed counts; attackState drops to 0 at once, so
        // later contacts in the same swing are ignored.
        if (state == State.ATTACK && attackState == 2) {
            attackState = 0;

            float volume = SoundUtils.calculateVolume(weaponMesh, weaponManagers.characterControl.activity.getActiveCamera(), 1000.0f);
            SoundHandler soundHandler = weaponManagers.characterControl.getSoundHandler();
            soundHandler.play("melee_weapon_impact", volume);
            if (isCharacterHit) {
                // The tag is cast to PieceView on the strength of the isCharacterHit argument
                // alone, with no type check here.
                weaponManagers.characterControl.onTakeDamage((PieceView) otherBody.getTag(), pieceView, weapon.damage);
            } else {
                weaponManagers.characterControl.particleSystems.triggerImpactSparkEmitter(contactConstraint.contactPoint, 0.5f);
                if (otherBody.getType() == Body.Type.DYNAMIC) {
                    Vector3 impulse = Vector3Pool.get(), relativePosition = Vector3Pool.get();
                    // The impulse is the contact normal scaled by 10000, applied at the contact
                    // point relative to the body's position.
                    impulse.copy(contactConstraint.normal).multiply(10000.0f);
                    relativePosition.copy(contactConstraint.contactPoint).sub(otherBody.position);
                    otherBody.applyImpulse(impulse, relativePosition);
                    Vector3Pool.free(impulse).free(relativePosition);
                }
            }
        }
    }
}
