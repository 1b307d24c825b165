/*
 * Builds and maintains a rotation-direction indicator drawn over a connector piece in vehicle
 * creator mode: an arc line, a triangular arrowhead and a small textured disc showing the piece's
 * group number. create assembles the hierarchy once, stores it on the PieceView under the
 * "arrowHelper" attribute and adds it to the scene. update repaints the disc, mirrors arrow and
 * disc when the config's "invert" flag is set, and moves the helper onto the collider mesh.
 * destroy detaches it and frees the child resources on the GL thread. update and destroy find the
 * children again by name, so the names set in create must match.
 */
package com.pelmerio.drawbricks.app;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RotatorPiece;
import com.pelmerio.drawbricks.piece.SocketPiece;

import java.util.ArrayList;

public class ArrowHelper {

    public static void update(@NonNull PieceView pv) {
        MainActivity activity = pv.piece.helper.getActivity();
        Object3D arrowHelper = pv.hasAttribute("arrowHelper") ? (Object3D) pv.getAttribute("arrowHelper") : null;
        if (activity == null || arrowHelper == null) return;
        // Without a stored "config" attribute, the rotator defaults supply the "group" and
        // "invert" values.
        ContentValues values = pv.hasAttribute("config") ? (ContentValues) pv.getAttribute("config") : RotatorPiece.getDefaultValues();

        Mesh groupMesh = (Mesh) arrowHelper.find("groupMesh");
        Mesh arrowMesh = (Mesh) arrowHelper.find("arrowMesh");
        Line line = (Line) arrowHelper.find("arcLine");

        // create stores the disc's GLCanvas as its material tag. Clearing and redrawing it on
        // every update means old group text never stays on the texture.
        GLCanvas canvas = ((GLCanvas) groupMesh.getMaterial().getTag());
        canvas.clear(0);

        canvas.setColor(0xC700, .6f);
        // The canvas is square (64x64), so using the width for both centre coordinates and as the
        // radius fills the texture edge to edge.
        canvas.drawCircle(canvas.getWidth() / 2f, canvas.getWidth() / 2f, canvas.getWidth() / 2f);

        canvas.setColor(0xFFFFFF, .6f);
        canvas.drawText(values.getInt("group"), 10);

        boolean invert = values.getBoolean("invert");
        int value = invert ? -1 : 1;
        // The tags hold the x offsets settled in create (±32), so the sign is applied to that
        // fixed baseline rather than to the current position. Repeated updates with the same flag
        // therefore give the same result instead of flipping back and forth.
        groupMesh.position.x = Float.class.cast(groupMesh.getTag()) * value;
        arrowMesh.position.x = Float.class.cast(arrowMesh.getTag()) * value;

        // The arc is yawed by 0 or π depending on which side the disc sits, so the arc mirrors
        // together with the arrowhead and disc.
        line.quaternion.setFromAxisAngle(Vector3.up, groupMesh.position.x < 0 ? 0 : 3.1415927f);

        // The helper is not parented to the piece; it only follows the collider's transform when
        // update runs after the piece moves.
        arrowHelper.position.copy(pv.colliderMesh.position);
        arrowHelper.quaternion.copy(pv.colliderMesh.quaternion);

        activity.render();
    }

    public static void create(@NonNull PieceView pv) {
        MainActivity activity = pv.piece.helper.getActivity();
        // Only connector pieces in vehicle creator mode get a helper. A second create on the same
        // piece just refreshes the existing one.
        if (activity == null || !(pv.piece instanceof ConnectorPiece) || !activity.isVehicleCreatorMode()) return;

        if (pv.hasAttribute("arrowHelper")) {
            update(pv);
            return;
        }

        Shape shape = new Shape();
        // An arc of radius 32 matches the ±32 offsets of the arrowhead and disc, so both sit on
        // the arc's circle.
        shape.arc(0, 0, 32, Mathf.toRadians(285), Mathf.toRadians(80), false);

        ArrayList<Vector2> points2D = shape.getPoints(12);
        ArrayList<Vector3> points3D = new ArrayList<>();

        // Swapping x and y when lifting the 12-segment sample into 3D mirrors the arc across the
        // diagonal in the z = 0 plane.
        for (Vector2 p : points2D)
            points3D.add(new Vector3(p.y, p.x, 0));

        Geometry arcGeometry = new Geometry();
        arcGeometry.vertices.fromList(points3D);

        Geometry arrowGeometry = new Geometry();
        // A flat triangle with its tip at (0, -10) and base corners at (±8, 6).
        arrowGeometry.setVertices(-8, 6, 0, 0, -10, 0, 8, 6, 0);

        Object3D group = new Object3D();

        LineMaterial arcMaterial = new LineMaterial(0xC700, 3);
        arcMaterial.setOpacity(0.6f);
        // Depth testing is off and render orders 3 and 2 are set, so the helper draws over the
        // piece whatever its depth.
        arcMaterial.setDepthTest(false);

        Line arcLine = new Line(arcGeometry, arcMaterial);
        arcLine.setName("arcLine");
        arcLine.setLineStrip(true);
        arcLine.setRenderOrder(3);
        group.addChild(arcLine);

        MeshMaterial arrowMaterial = new MeshMaterial(0xC700);
        arrowMaterial.setFaceCulling(Material.FaceCulling.NONE);
        arrowMaterial.setOpacity(0.6f);
        arrowMaterial.setDepthTest(false);

        Mesh arrowMesh = new Mesh(arrowGeometry, arrowMaterial);
        arrowMesh.setName("arrowMesh");
        arrowMesh.position.x = 32;
        arrowMesh.setRenderOrder(2);
        group.addChild(arrowMesh);

        PlaneGeometry circleGeometry = new PlaneGeometry(20, 20);
        // A 64x64 canvas becomes the texture of a 20x20 plane. Transparency with premultiplied
        // alpha lets the 0.6-opacity drawing blend over the scene.
        GLCanvas canvas = new GLCanvas(64, 64);
        canvas.setFont(FontUtils.getFont(activity, "BebasNeue"));
        MeshMaterial circleMaterial = new MeshMaterial(canvas.getRenderTarget());
        circleMaterial.setTag(canvas);
        circleMaterial.setTransparent(true);
        circleMaterial.setFaceCulling(Material.FaceCulling.NONE);
        circleMaterial.setPremultipliedAlpha(true);
        circleMaterial.setDepthTest(false);

        Mesh groupMesh = new Mesh(circleGeometry, circleMaterial);
        groupMesh.setName("groupMesh");
        groupMesh.position.x = -32;
        groupMesh.setRenderOrder(2);
        group.addChild(groupMesh);

        // The group is turned to look along the "Connector" marker's direction. Socket pieces get
        // an extra quarter turn about X, which premultiply applies after that rotation.
        Vector3 targetPoint = pv.piece.getMarkerByName("Connector").getDirection();
        Quaternion groupRotation = new Quaternion().lookAt(targetPoint);
        group.quaternion.multiply(groupRotation);

        if (pv.piece instanceof SocketPiece)
            group.quaternion.premultiply(new Quaternion().rotateX(1.5707964f));

        // For connectors pointing along ±x, the arrow and disc offsets are mirrored before being
        // recorded as tags, so update's invert starts from these mirrored values.
        if (targetPoint.isAlmostEquals(Vector3.left) || targetPoint.isAlmostEquals(Vector3.right)) {
            arrowMesh.position.x *= -1;
            groupMesh.position.x *= -1;
        }

        arrowMesh.setTag(arrowMesh.position.x);
        groupMesh.setTag(groupMesh.position.x);

        Object3D arrowHelper = new Object3D();
        arrowHelper.setName("arrowHelper");
        arrowHelper.addChild(group);

        // The attribute is stored before update, because update reads the helper back from it and
        // returns early without it.
        pv.setAttribute("arrowHelper", arrowHelper);

        activity.getScene().addChild(arrowHelper);
        update(pv);
    }

    /**
     * The attribute is removed first, so later update or setVisible calls find no helper. Child GL
     * resources are freed through queueEvent on the GL thread, while removal from the scene
     * happens at once.
     */
    public static void destroy(@NonNull PieceView pv) {
        MainActivity activity = pv.piece.helper.getActivity();
        if (activity == null) return;
        Object3D arrowHelper = pv.hasAttribute("arrowHelper") ? (Object3D) pv.getAttribute("arrowHelper") : null;
        pv.removeAttribute("arrowHelper");
        if (arrowHelper != null) {
            final Object3D helper = arrowHelper;
            activity.getGLView().queueEvent(() -> {
                helper.find("arcLine").onDestroy();
                helper.find("arrowMesh").onDestroy();
                helper.find("groupMesh").onDestroy();
            });
            activity.getScene().removeChild(arrowHelper);
        }
    }

    /**
     * Does nothing when the piece has no helper.
     */
    public static void setVisible(@NonNull PieceView pv, boolean visible) {
        if (pv.hasAttribute("arrowHelper"))
            ((Object3D) pv.getAttribute("arrowHelper")).setVisible(visible);
    }
}
