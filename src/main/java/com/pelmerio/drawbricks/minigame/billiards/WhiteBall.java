/*
 * Adds aiming and the shot to the cue ball. Each update recomputes a horizontal forward direction
 * from the orbit controls' azimuth; while the body sleeps, updateGuideLine casts a physics ray
 * along it and shows a line and target sprite at the first hit. BilliardsMinigame calls hit with
 * the shot strength to push the ball along forward, and entering a hole resets the ball and
 * re-aims the camera.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;

public class WhiteBall extends Ball {

    private final Vector3 forward = new Vector3();
    private final RaycastHit<Body> raycastHit = new RaycastHit<>();
    private final Line guideLine;
    private final Sprite targetSprite;

    public WhiteBall(BilliardsMinigame minigame, int color, Vector3 position) {
        super(minigame, color, position);

        // Mass is 1.0625 times what the shared Ball constructor gives every other ball.
        body.setMass(body.getMass() * 1.0625f);

        LineMaterial lineMaterial = new LineMaterial(0xffffff, 4f);
        lineMaterial.setOpacity(.5f);

        // The line runs from its origin to z = 100; updateGuideLine moves the far vertex to the
        // hit distance.
        guideLine = new Line(0, 0, 0, 0, 0, 100, lineMaterial);
        guideLine.setVisible(false);
        minigame.scene.addChild(guideLine);

        Texture texture = new Texture(minigame.getActivity(), minigame.getAssetDir() + "/target.png");

        SpriteMaterial spriteMaterial = new SpriteMaterial(texture);
        spriteMaterial.setDepthTest(false);
        spriteMaterial.setPremultipliedAlpha(true);

        targetSprite = new Sprite(spriteMaterial);
        targetSprite.setVisible(false);
        targetSprite.setWidth(4);
        targetSprite.setHeight(4);
        targetSprite.setRenderOrder(1);

        minigame.scene.addChild(targetSprite);
    }

    public void hit(float strength) {
        // Impulse of magnitude strength × 2000 along the unit forward vector (1200 at strength
        // 0.6), applied at a point ballRadius − 0.05 from the centre, opposite the shot direction.
        Vector3 headWorldPoint = forward.clone().multiply(-(minigame.ballRadius - .05f));
        Vector3 impulse = forward.clone().multiply(strength * 2000f);

        body.applyImpulse(impulse, headWorldPoint);
    }

    @Override
    public void onEnterHole() {
        super.onEnterHole();

        reset();
        minigame.resetCamera();
    }

    private void updateGuideLine() {
        guideLine.position.copy(mesh.position);
        // Both guides are hidden first so they appear only while the ball is at rest and the ray
        // hits something.
        guideLine.setVisible(false);
        targetSprite.setVisible(false);

        if (body.isSleeping()) {
            raycastHit.reset();
            // keep the white ball itself out of its own raycast
            body.layers.set(4 + 23);

            // The ray reaches 1000 units from the ball's centre along forward.
            Vector3 to = forward.clone().multiply(1000).add(mesh.position);
            minigame.world.raycast(mesh.position, to, raycastHit);

            body.layers.unset(4 + 23);

            if (raycastHit.hasHit) {
                Geometry geometry = guideLine.getGeometry();
                geometry.vertices.setZ(1, raycastHit.distance);
                geometry.vertices.setNeedsUpdate(true);

                guideLine.setVisible(true);
                guideLine.lookAt(raycastHit.point);

                targetSprite.position.copy(raycastHit.point);
                targetSprite.setVisible(true);
            }
        }
    }

    @Override
    public void update() {
        super.update();

        // With azimuth a, cos(a + π/2) = −sin a and −sin(a + π/2) = −cos a, so forward is (−sin a,
        // 0, −cos a), the reverse of (0, 0, 1) turned by a about up; the shot therefore travels
        // away from the cue stick's end point.
        float azimuth = minigame.orbitControls.getAzimuthalAngle() + 1.5707964f;
        forward.set((float) Math.cos(azimuth), 0, (float) -Math.sin(azimuth)).normalize();

        updateGuideLine();
    }

    @Override
    public void destroy() {
        super.destroy();

        // The guide line and sprite that the constructor added to the scene are removed along with
        // the base cleanup.
        minigame.scene.removeChild(guideLine);
        minigame.scene.removeChild(targetSprite);
    }
}
