/*
 * Produces skid smoke and a skid sound for a vehicle's wheels. While the vehicle is sliding, each
 * wheel that passes the skid test triggers a pooled smoke emitter at its ground contact point. The
 * main vehicle control also starts or refreshes the skid sound, with volume set by distance to the
 * camera. slidingTime then keeps the sound going for 0.5 after the last skidding frame.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public class WheelPieceAnimation extends PieceAnimation {
    private final VehicleControl vehicleControl;
    /**
     * -1 means no skid sound is playing; otherwise it holds the time since the last skidding
     * frame.
     */
    private float slidingTime = -1f;
    private ParticleEmitter skidSmokeParticleEmitter;

    public WheelPieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    private void createSkidSmokeParticleEmitter() {
        // Built only once, and registered as a pool of 6 under the name skid_smoke.
        if (this.skidSmokeParticleEmitter != null) return;

        ParticleSystem particleSystem = this.vehicleControl.getParticleSystem();
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setSize(32, 256);
        emitter.setOpacity(0.1f, 0.2f, 0f);
        emitter.velocitySpread.set(300);
        emitter.setColor(0x404040);
        emitter.setParticleCount(20);
        emitter.setActiveMultiplier(2);
        emitter.setMaxAge(0.5f);
        particleSystem.addPool("skid_smoke", 6, emitter);

        this.skidSmokeParticleEmitter = emitter;
    }

    public void emitSkidSmoke(VehicleWheel vehicleWheel) {
        Body vehicleBody = this.vehicleControl.getVehicleBody();
        createSkidSmokeParticleEmitter();

        ParticleSystem particleSystem = this.vehicleControl.getParticleSystem();
        Vector3 vector = new Vector3();
        // The ground contact point is converted into the body's local frame before the pool is
        // triggered.
        Transform.worldPointToLocal(vehicleBody.position, vehicleBody.quaternion, vehicleWheel.raycastHit.point, vector);
        particleSystem.triggerEmitter("skid_smoke", vector, emitter -> {
            // Takes the body's velocity at the wheel and projects it onto the body's forward axis
            // (local -Z). A forward speed of 200 gives factor 0.5 and a z velocity of 400, and any
            // speed of 400 or more saturates at 800.
            vehicleBody.getVelocityAtWorldPoint(vehicleWheel.position, vector);
            Vector3 forward = new Vector3(0, 0, -1).applyQuaternion(vehicleBody.quaternion);
            float factor = forward.dot(vector);
            factor = Mathf.clamp(factor * 0.0025f, -1f, 1f);
            emitter.velocity.set(0, 200, factor * 800);
            return true;
        });
    }

    @Override
    public void update(float delta) {
        Vehicle vehicle = this.vehicleControl.getVehicle();
        if (vehicle != null && vehicle.isSliding()) {
            boolean isWheelSkidding = false;
            for (VehicleWheel wheel :vehicle.getWheels()) {
                // A wheel skids only when its skid factor is at most 0.2, its friction slip is
                // positive and the vehicle's speed is above 500 in either direction.
                if (wheel.getSkidFactor() > 0.2f || wheel.getFrictionSlip() <= 0 || Math.abs(vehicle.getCurrentSpeed()) <= 500) continue;
                isWheelSkidding = true;
                emitSkidSmoke(wheel);
            }
            if (isWheelSkidding && this.vehicleControl.isMain()) {
                VehicleControlManager manager = this.vehicleControl.vehicleControlList.manager;
                // Each skidding frame resets the timer, so the sound lasts as long as the skidding
                // does.
                this.slidingTime = 0;
                float distance = this.vehicleControl.vehicleMesh.position.distanceToSq(manager.characterControl.cameraWorldPosition);
                float volume = SoundUtils.calculateVolume(distance, 4000);
                manager.soundHandler.play("skid", volume);
            }
        }

        // The increment runs only while the timer is active; the sound stops once 0.5 has passed
        // since the last reset.
        if (this.slidingTime != -1 && (this.slidingTime += delta) > 0.5f) {
            this.vehicleControl.vehicleControlList.manager.soundHandler.stop("skid");
            this.slidingTime = -1;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the sound only when the timer shows it is playing.
        if (this.slidingTime != -1) {
            this.vehicleControl.vehicleControlList.manager.soundHandler.stop("skid");
            this.slidingTime = -1;
        }
    }
}
