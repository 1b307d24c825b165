/*
 * Manages the ground grid: a visible mesh drawn with GridMaterial and an invisible ghost plane
 * that joins activity.objects so SimpleCollisionDetector treats it as a floor. size is half the
 * grid's width; expand recomputes it from the placed pieces, and update pushes it into the mesh
 * scale, material, texture and camera limits. Subclasses change the behaviour through isFixedSize,
 * useTextureAsMask, createTexture and the VehicleCreatorVisualGrid checks in update.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.GridMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorVisualGrid;

public class VisualGrid {

    public final Mesh mesh;
    public final Mesh ghostMesh;

    public static final int MIN_SIZE = 512;
    public static final int MAX_SIZE = 32768;
    /**
     * Half of the grid's width in world units; the mesh and material use size * 2.
     */
    protected int size = MIN_SIZE;

    protected final MainActivity activity;
    protected final GridMaterial material;

    private Object3D axisHelper;

    public VisualGrid(MainActivity activity) {
        this.activity = activity;

        // The field initializer has already set size to MIN_SIZE by this point.
        float size = getSize();

        this.material = new GridMaterial(2, this.useTextureAsMask());
        material.setLineWidth(0, 3);
        material.setLineWidth(1, 4);
        material.setLineColor(0, 0xa7a7a7);
        material.setLineColor(1, 0x545454);
        material.setGridSize(size * 2);
        material.setTexture(createTexture());

        // A fixed grid shares one plane of its starting size between the visible and ghost meshes;
        // a growable one uses a unit plane that update scales, with a ghost plane fixed at the
        // maximum size so the floor never needs resizing.
        if (isFixedSize()) {
            PlaneGeometry geometry = new PlaneGeometry(size * 2, size * 2);
            geometry.rotateX((float) (-Math.PI / 2.0));
            this.mesh = new Mesh(geometry, material);
            this.ghostMesh = new Mesh(geometry, null);
        } else {
            PlaneGeometry geometry = new PlaneGeometry(1, 1, 8, 8);
            geometry.rotateX((float) (-Math.PI / 2.0));
            this.mesh = new Mesh(geometry, material);

            geometry = new PlaneGeometry(MAX_SIZE * 2, MAX_SIZE * 2);
            geometry.rotateX((float) (-Math.PI / 2.0));
            this.ghostMesh = new Mesh(geometry, null);
        }
    }

    /**
     * One cell per 32 units, the step translateY snaps heights to: a size of 512 gives 16.
     */
    public float getDivisions() {
        return getSize() / 32;
    }

    public void update() {
        if (!this.isFixedSize()) {
            this.mesh.scale.set(size * 2, 1, size * 2);
        }

        // Theme colours apply to every grid except the vehicle creator one.
        if (!(this instanceof VehicleCreatorVisualGrid)) {
            SceneTheme sceneTheme = activity.getSceneThemeHelper().getCurrentSceneTheme();
            material.setColor(sceneTheme.color);
            material.setLineColor(0, sceneTheme.lineColor1);
            material.setLineColor(1, sceneTheme.lineColor2);
        }

        OrbitControls orbitControls = activity.getOrbitControls();
        if (orbitControls != null) {
            float maxDistance = 10000;
            orbitControls.initialPosition.copy(SceneUtils.cameraPosition);
            // Camera range tiers: under 16384 the limit is 10000, up to 32767 it is 50000, and
            // from 32768 it is 50000 with the start position pushed 30 times further out;
            // orbitControls.update runs only when the limit changes.
            if (size < 16384) {
                maxDistance = 10000;
            } else if (size < 32768) {
                maxDistance = 50000;
            } else {
                maxDistance = 50000;
                orbitControls.initialPosition.multiply(30);
            }

            if (maxDistance != orbitControls.getMaxDistance()) {
                orbitControls.setMaxDistance(maxDistance);
                orbitControls.update();
            }
        }

        material.setGridSize(size * 2);

        float divisions = getDivisions();

        if (this instanceof VehicleCreatorVisualGrid) {
            material.setDivisions(0, divisions * 2);
        } else {
            material.setDivisions(0, divisions);
        }

        Texture texture = material.getTexture();
        texture.scale.set(divisions);

        material.setDivisions(1, 2);
    }

    public VisualGrid addToScene() {
        Scene scene = activity.getScene();
        // Returns early when the mesh is already attached, so the ghost is never added to
        // activity.objects twice.
        if (mesh.getParent() != null) {
            return this;
        }

        this.removeFromScene();
        scene.addChild(mesh);

        // The ghost has no material; it joins the scene graph and activity.objects for the
        // collision scan.
        ghostMesh.setParent(scene);
        activity.objects.add(ghostMesh);

        this.update();

        return this;
    }

    public void removeFromScene() {
        if (mesh.getParent() == null) {
            return;
        }

        ghostMesh.setParent(null);
        activity.getScene().removeChild(mesh);
        activity.objects.remove(ghostMesh);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Recomputes size from scratch: it resets to MIN_SIZE, widens to cover each piece's position
     * plus or minus its radius and the optional aabb, and takes the largest absolute x or z extent
     * passed through Mathf.roundTo with step 64. The grid can therefore shrink back when pieces
     * move inward, but never below MIN_SIZE. A piece at x 600 with radius 40 gives 640, so size
     * becomes 640. A fixed or detached grid is left untouched.
     */
    public void expand(Box3 aabb) {
        if (isFixedSize() || mesh.getParent() == null) {
            return;
        }

        int originalSize = size = MIN_SIZE;
        float n = -size;
        float p = size;
        float o = -size;
        float q = size;

        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }

            PieceView pieceView = (PieceView) object.getTag();
            short radius = pieceView.getRadius();

            if (object.position.x + radius > p) {
                p = object.position.x + radius;
            }

            if (object.position.x - radius < n) {
                n = object.position.x - radius;
            }

            if (object.position.z + radius > q) {
                q = object.position.z + radius;
            }

            if (object.position.z - radius < o) {
                o = object.position.z - radius;
            }
        }

        if (aabb != null) {
            p = Math.max(p, aabb.max.x);
            n = Math.min(n, aabb.min.x);
            q = Math.max(q, aabb.max.z);
            o = Math.min(o, aabb.min.z);
        }

        n = Math.abs(n);
        o = Math.abs(o);
        p = Math.abs(p);
        q = Math.abs(q);

        float roundedSize = Mathf.roundTo(Mathf.max(n, o, p, q), 64);
        if (roundedSize > originalSize) {
            size = (int) roundedSize;
        }

        this.update();
    }

    public void expand() {
        this.expand(null);
    }

    protected Texture createTexture() {
        Texture texture = new Texture(activity, R.drawable.visual_grid);
        texture.setWrapMode(WrapMode.REPEAT);
        return texture;
    }

    public Object3D getAxisHelper() {
        return axisHelper;
    }

    public boolean isFixedSize() {
        return false;
    }

    protected boolean useTextureAsMask() {
        return false;
    }
}
