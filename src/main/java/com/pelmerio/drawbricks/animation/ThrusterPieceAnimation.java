/*
 * Gives each thruster piece a particle emitter at its Exit marker and pushes the vehicle body with
 * a force at each emitter. update runs a state cycle in powered: 1 while the vehicle list is in
 * use and the activation button is active, -1 while winding down after release, and 0 when idle.
 * internalUpdate ramps particle speed and force by the accel or decel setting in each piece's
 * config. The thruster sound follows whichever processed emitter is closest to the camera.
 */
package com.pelmerio.drawbricks.animation;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

import java.util.ArrayList;

public class ThrusterPieceAnimation extends PieceListAnimation {
    private final VehicleControl vehicleControl;
    private final ArrayList<ParticleEmitter> emitters = new ArrayList<>();
    private final Vector3 force = new Vector3();
    private final Vector3 relativePoint = new Vector3();
    private final byte duration = 4;
    /**
     * 1 means thrusting, -1 winding down and 0 idle; elapsedTime counts from the last switch into
     * 1 or -1.
     */
    private byte powered = 0;
    private float elapsedTime;

    public ThrusterPieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    @Override
    public ParticleEmitter add(PieceView pieceView) {
        // The emitter is tagged with its piece view so that remove and internalUpdate can get back
        // to the piece. It stays dead until thrust starts.
        Marker exitMarker = pieceView.piece.getMarkerByName("Exit");
        float size = exitMarker.getSize();
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setTag(pieceView);
        emitter.setAlive(false);
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setSize(size, size * 2, size * 0.5f);
        emitter.setColor(Color.WHITE, Color.CYAN, Color.BLUE, Color.BLUE);
        emitter.setMaxAge(0.1f);
        emitter.setParticleCount(50);
        exitMarker.getCenter(emitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        emitter.positionSpread.set(6);
        // The piece's local up, rotated by the view mesh orientation, is the exhaust direction,
        // and it later sets both the particle velocity and the force direction.
        emitter.acceleration.set(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        this.vehicleControl.getParticleSystem().addEmitter(emitter);
        this.emitters.add(emitter);
        return emitter;
    }

    @Override
    public void remove(PieceView pieceView) {
        ParticleSystem particleSystem = this.vehicleControl.getParticleSystem();
        // Finds the emitter in the particle system by identity of its tag and removes only the
        // first match, from both the system and this list.
        for (int i = 0; i < particleSystem.getEmitterCount(); i++) {
            ParticleEmitter emitter = particleSystem.getEmitterAt(i);
            if (emitter.getTag() == pieceView) {
                this.emitters.remove(emitter);
                particleSystem.removeEmitter(emitter);
                break;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return this.emitters.isEmpty();
    }

    private void internalUpdate() {
        VehicleControlManager manager = this.vehicleControl.vehicleControlList.manager;
        int activeGroup = manager.getViewHolder().activationButton.getActiveGroup();
        float closestDistance = Float.MAX_VALUE;
        for (ParticleEmitter emitter : this.emitters) {
            if (this.powered == -1 && !emitter.isAlive()) continue;

            PieceView pieceView = (PieceView) emitter.getTag();
            ActivationButtonListener activationButtonListener = (ActivationButtonListener) pieceView.piece;

            // While thrusting, only thrusters in the button's active group fire. While winding
            // down, every emitter that is still alive is processed whatever its group.
            if (activationButtonListener.getActivationGroup(manager, pieceView) != activeGroup && this.powered != -1) continue;

            ContentValues attribute = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
            // Config power is divided by 10; without a config the power is 0.5.
            float power = attribute != null ? attribute.getFloat("power") / 10f : 0.5f;
            float time = 1;
            switch (this.powered) {
                case 1:
                    emitter.setAlive(true);
                    // accel 100, or no config, gives factor 0, and the 0.0001 floor then makes
                    // time 1 at once. accel 50 ramps over 2, so time is 0.5 at elapsed 1.
                    float factor = 1 - (attribute != null ? attribute.getInt("accel") / 100f : 1);
                    time = Mathf.clamp01(this.elapsedTime / Math.max(0.0001f, factor * this.duration));
                    break;
                case -1:
                    float decel = attribute != null ? attribute.getInt("decel") / 100f : 0;
                    // decel 50 fades over 2, giving time 0.5 at elapsed 1. decel 0, or no config,
                    // stops the emitter at once and applies no force.
                    time = Mathf.clamp01(1 - (this.elapsedTime / Math.max(0.0001f, decel * this.duration)));
                    if (Mathf.isAlmostZero(decel) || Mathf.isAlmostZero(time)) {
                        emitter.setAlive(false);
                        continue;
                    }
                    break;
            }

            pieceView.piece.getMarkerByName("Exit").getCenter(emitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
            // Particle speed is 500 times the ramp, along the exhaust direction.
            emitter.velocity.copy(emitter.acceleration).multiply(500 * time);

            // The negative sign makes the push point against the exhaust. For example, power 0.5
            // at time 1 gives -1250000.
            int forceMagnitude = Mathf.ceil(-250 * power * time * 10000);
            Body vehicleBody = this.vehicleControl.getVehicleBody();
            this.force.copy(emitter.acceleration).applyQuaternion(vehicleBody.quaternion).multiply(forceMagnitude);
            // The emitter position is treated as body-local and written into relativePoint in
            // world space. The camera distance must be measured before sub turns this point into
            // an offset from the body position.
            emitter.position.transform(vehicleBody.position, vehicleBody.quaternion, this.relativePoint);
            float distance = this.relativePoint.distanceToSq(manager.characterControl.cameraWorldPosition);
            if (distance < closestDistance) closestDistance = distance;
            vehicleBody.applyForce(this.force, this.relativePoint.sub(vehicleBody.position));
        }
        // closestDistance stays at MAX_VALUE when no emitter got this far, and the sound is then
        // stopped.
        if (closestDistance < Float.MAX_VALUE) {
            float volume = SoundUtils.calculateVolume(closestDistance, 2000);
            manager.soundHandler.play("thruster_piece", volume);
        } else manager.soundHandler.stop("thruster_piece");
    }

    @Override
    public void update(float delta) {
        VehicleControlManager manager = this.vehicleControl.vehicleControlList.manager;
        if (this.vehicleControl.vehicleControlList.isInUse() && manager.getViewHolder().activationButton.isActive()) {
            if (this.powered != 1) this.elapsedTime = 0;
            this.powered = 1;
            internalUpdate();
            this.elapsedTime += delta;
        } else if (this.powered == 1) {
            this.elapsedTime = 0;
            this.powered = -1;
        } else if (this.powered == -1) {
            internalUpdate();
            this.elapsedTime += delta;
            // After duration (4) the cycle ends: every emitter is killed, the sound stops and the
            // state returns to idle.
            if (this.elapsedTime > this.duration) {
                for (ParticleEmitter emitter : this.emitters) {
                    emitter.setAlive(false);
                }
                manager.soundHandler.stop("thruster_piece");
                this.elapsedTime = 0;
                this.powered = 0;
            }
        }
    }

    @Override
    public void onDestroy() {
        this.emitters.clear();
    }
}
