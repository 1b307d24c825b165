package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.geometries.WireframeGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

/**
 * Adds to a parent object lines that show the physics as it is now: shapes as wireframes,
 * constraints from anchor to anchor, wheel rays, and text labels. The objects do not follow the
 * bodies afterwards; draw again to refresh.
 */
public final class DebugDraw {
    private static final int SHAPE_COLOR = 0x00FF00;
    private static final int CONSTRAINT_COLOR = 0xFF00FF;
    private static final int RAY_COLOR = 0xFFFF00;
    private static final int HIT_COLOR = 0xFF0000;

    private DebugDraw() {
    }

    public static void drawBody(Object3D parent, Body body) {
        for (ShapeChild child : body.children) {
            drawShape(parent, body, child);
        }
    }

    /**
     * A wireframe of the child's shape at its world pose in the body.
     */
    public static void drawShape(Object3D parent, Body body, ShapeChild child) {
        Line wireframe = new Line(new WireframeGeometry(child.shape.toGeometry()), overlay(new LineMaterial(SHAPE_COLOR, 1f)));
        child.getWorldPosition(body.position, body.quaternion, wireframe.position);
        child.getWorldQuaternion(body.quaternion, wireframe.quaternion);
        parent.addChild(wireframe);
    }

    /**
     * Lines from each body to its anchor and between the anchors.
     */
    public static void drawConstraint(Object3D parent, Constraint constraint, float lineWidth) {
        Vector3 pointA = anchor(constraint.bodyA, constraint.localPointA, constraint instanceof ContactConstraint);
        Vector3 pointB = anchor(constraint.bodyB, constraint.localPointB, constraint instanceof ContactConstraint);
        LineMaterial material = overlay(new LineMaterial(CONSTRAINT_COLOR, lineWidth));
        Line line = new Line(new Vector3[]{constraint.bodyA.position, pointA, pointB, constraint.bodyB.position}, material);
        line.setLineStrip(true);
        parent.addChild(line);
    }

    private static Vector3 anchor(Body body, Vector3 localPoint, boolean worldOriented) {
        if (localPoint == null) return body.position.clone();
        // Contact anchors are offsets in world orientation; other anchors turn with the body.
        return worldOriented ? localPoint.clone().add(body.position) : localPoint.clone().transform(body.position, body.quaternion);
    }

    /**
     * The suspension ray of the wheel, red from the hit point on, and its shapes.
     */
    public static void drawWheel(Object3D parent, VehicleWheel wheel) {
        Vector3 end = wheel.getUpAxis().clone().applyQuaternion(wheel.getChassisBody().quaternion)
                .multiply(-wheel.getRadius()).add(wheel.position);
        Vector3 hit = wheel.isOnGround() ? wheel.raycastHit.point : end;
        parent.addChild(new Line(wheel.position, hit, overlay(new LineMaterial(RAY_COLOR, 2f))));
        if (hit != end) parent.addChild(new Line(hit, end, overlay(new LineMaterial(HIT_COLOR, 2f))));
        if (wheel.getShapes() != null) {
            for (ShapeChild child : wheel.getShapes()) drawShape(parent, wheel.getChassisBody(), child);
        }
    }

    /**
     * A number label that always faces the camera, drawn over the scene.
     */
    public static void drawLabel(Object3D parent, Vector3 position, int color, float size, int label) {
        GLCanvas canvas = new GLCanvas(256, 64);
        canvas.clear(0);
        canvas.setColor(color);
        canvas.setTextSize(size);
        canvas.drawText(String.valueOf(label), 8, 40);
        SpriteMaterial material = new SpriteMaterial(canvas.getRenderTarget());
        material.setDepthTest(false);
        material.setDepthWrite(false);
        Sprite sprite = new Sprite(material);
        sprite.position.copy(position);
        sprite.setWidth(size * 4);
        sprite.setHeight(size);
        parent.addChild(sprite);
    }

    private static LineMaterial overlay(LineMaterial material) {
        // Depth test off, so the lines show through the geometry they describe.
        material.setDepthTest(false);
        material.setTransparent(true);
        return material;
    }
}
