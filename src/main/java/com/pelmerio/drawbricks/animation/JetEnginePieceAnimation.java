/*
 * Emits exhaust particles for jet engine pieces. Each piece gets one emitter, placed at its "Exit"
 * marker and registered with the vehicle control's particle system. The emitter's tag holds its
 * PieceView, which links update and remove back to the piece. Each update moves every emitter to
 * its marker in the mesh's current pose and sets velocity along the stored direction, scaled by
 * the vehicle's throttle.
 */
package com.pelmerio.drawbricks.animation;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

import java.util.ArrayList;

public class JetEnginePieceAnimation extends PieceListAnimation {
    private final ArrayList<ParticleEmitter> emitters;
    private final VehicleControl vehicleControl;

    public JetEnginePieceAnimation(VehicleControl vehicleControl) {
        emitters = new ArrayList<>();
        this.vehicleControl = vehicleControl;
    }

    @Override
    public ParticleEmitter add(PieceView pieceView) {
        Marker marker = pieceView.piece.getMarkerByName("Exit");
        float offset = marker.getSize();
        ParticleEmitter particleEmitter = new ParticleEmitter();
        particleEmitter.setTag(pieceView);
        particleEmitter.setSprite(ParticleSystem.Sprite.SMOKE);
        // The three size values come from the marker size as 1×, 2× and 0.5×. For example, a
        // marker size of 4 gives 4, 8 and 2.
        particleEmitter.setSize(offset, offset * 2, offset * 0.5f);
        particleEmitter.setColor(Color.WHITE, Color.CYAN, Color.BLUE, Color.BLUE);
        particleEmitter.setMaxAge(0.2f);
        particleEmitter.setParticleCount(50);
        marker.getCenter(particleEmitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        particleEmitter.positionSpread.set(6);
        // Local -Z is rotated by the mesh orientation. update reuses this vector as the direction
        // of the emitter's velocity.
        particleEmitter.acceleration.set(0, 0, -1).applyQuaternion(pieceView.viewMesh.quaternion);
        ParticleSystem particleSystem = vehicleControl.getParticleSystem();
        particleSystem.addEmitter(particleEmitter);
        emitters.add(particleEmitter);
        return particleEmitter;
    }

    @Override
    public void remove(PieceView pieceView) {
        ParticleSystem particleSystem = vehicleControl.getParticleSystem();
        // Searches the shared particle system by tag, not the local list, and removes only the
        // first match.
        for (int i = 0; i < particleSystem.getEmitterCount(); i++) {
            ParticleEmitter emitter = particleSystem.getEmitterAt(i);
            if (emitter.getTag() == pieceView) {
                emitters.remove(emitter);
                particleSystem.removeEmitter(emitter);
                break;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return emitters.isEmpty();
    }

    @Override
    public void update(float deltaTime) {
        // The cast requires the controlled vehicle to be an AerialVehicle.
        AerialVehicle vehicle = (AerialVehicle) vehicleControl.getVehicle();
        for (ParticleEmitter emitter : emitters) {
            PieceView pieceView = (PieceView) emitter.getTag();
            Marker marker = pieceView.piece.getMarkerByName("Exit");
            marker.getCenter(emitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
            float throttle = Mathf.clamp01(vehicle.getThrottle());
            // Throttle is clamped to [0,1] before scaling. For example, 0.5 gives direction × 250,
            // and 1.4 is clamped to 1, giving direction × 500.
            emitter.velocity.copy(emitter.acceleration).multiply(throttle * 500);
        }
    }

    @Override
    public void onDestroy() {
        // Only the local list is cleared; removeEmitter is not called on the particle system.
        emitters.clear();
    }
}
