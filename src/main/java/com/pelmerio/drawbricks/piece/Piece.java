/*
 * Describes one kind of placeable piece: its type, size, collider, scale limits, markers, grouping
 * and preview image, plus hooks that piece views call as they are created, painted, transformed,
 * mirrored and destroyed. Geometry is built lazily by createGeometry, which subclasses supply,
 * then cached and shared, and setDimension drops that cache. When a scalable view is destroyed,
 * its own geometry is freed on the GL thread unless another scene object still uses it. Copies are
 * made by reflection plus copy(), so subclasses need a public constructor taking a PieceHelper.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.animation.PieceListAnimation;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class Piece implements com.pelmerio.bricks3dengine.core.Cloneable<Piece> {
    /**
     * Default scale limits and step used by the getters below when a piece sets none of its own.
     */
    public static final Vector3 globalMinScale = new Vector3(0.5f);
    public static final Vector3 globalMaxScale = new Vector3(16f);

    /**
     * Formats at most one decimal with a dot separator whatever the device locale, e.g. 40/32 =
     * 1.25 prints as "1.2" under the default half-even rounding.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    public enum ScaleMode {
        NON_UNIFORM, ALL_UNIFORM, HORIZONTAL_UNIFORM, VERTICAL_UNIFORM
    }

    public enum ColliderType {
        NONE, BOX, SPHERE, CAPSULE, POLYHEDRON, TRIMESH, CYLINDER, WHEEL, MODEL
    }

    protected String type;
    protected String filename;
    protected ColliderType colliderType = ColliderType.BOX;
    /**
     * Sizes are stored in 1/32 of a unit, so the default 64 is 2 units on each axis.
     */
    protected short width = 64;
    protected short height = 64;
    protected short depth = 64;
    protected boolean canBeUsedInVehicle = true;
    protected Interaction.Mode interactionMode;
    protected ScaleMode scaleMode;
    protected Vector3 minScale;
    protected Vector3 maxScale;
    protected Float scaleStep;
    protected ArrayList<Marker> markers;
    protected short id = -1;
    protected boolean enabled = true;
    protected boolean premiumPack;
    protected boolean dynamic = false;
    /**
     * A value of -1 means the piece belongs to no group; the adapter relies on this.
     */
    protected byte group = -1;
    protected boolean groupCover;

    /**
     * Shared by every clone, since clone() passes this same helper to the new instance.
     */
    public final PieceHelper helper;
    protected Geometry cachedGeometry;

    private Bitmap image;
    private String animationName;

    public Piece(PieceHelper helper) {
        this.helper = helper;
    }

    public boolean canMirror() {
        return false;
    }

    public short getId() {
        return id;
    }

    public short getGroup() {
        return group;
    }

    public boolean isGroupCover() {
        return groupCover;
    }

    public void setGroupCover(boolean groupCover) {
        this.groupCover = groupCover;
    }

    public boolean isPremiumPack() {
        return premiumPack;
    }

    public String getType() {
        return type;
    }

    /**
     * Falls back to the size when there is no filename, e.g. type "brick" with no file and
     * 64x64x32 sizes gives "brick-2x2x1", while file "tree.obj" gives "brick-tree".
     */
    public String getName() {
        String filename = getFilenameWithoutExtension();
        return type + '-' + (filename.isEmpty() ? getDimensionAsString() : filename);
    }

    public String getFilenameWithoutExtension() {
        // Strips only a trailing dot followed by lowercase letters, so "tree.obj" becomes "tree"
        // but "tree.OBJ" stays as it is.
        return filename == null || filename.isEmpty() ? "" : filename.replaceAll("\\.[a-z]+$", "");
    }

    public void setFilename(String value) {
        this.filename = value;
    }

    public String getFilename() {
        return filename;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public short getDepth() {
        return depth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public boolean isCanBeUsedInVehicle() {
        return canBeUsedInVehicle;
    }

    public void setCanBeUsedInVehicle(boolean value) {
        this.canBeUsedInVehicle = value;
    }

    public ColliderType getColliderType() {
        return colliderType;
    }

    public Interaction.Mode getInteractionMode() {
        return interactionMode;
    }

    public void setInteractionMode(Interaction.Mode value) {
        this.interactionMode = value;
    }

    public Geometry getGeometry() {
        // Built once and reused until setDimension clears it; mirroring is applied only at build
        // time, so the cached geometry is already mirrored for mirrored types.
        if (cachedGeometry == null) {
            cachedGeometry = createGeometry();

            if (isMirrored()) {
                cachedGeometry.mirrorX();
            }
        }

        return cachedGeometry;
    }

    public Geometry createGeometry() {
        return null;
    }

    public Mesh createMesh(Material material) {
        Mesh mesh = new Mesh(getGeometry(), material);
        mesh.setCullDistanceIndex(1);

        return mesh;
    }

    public String getDimensionAsString() {
        // Order is width x depth x height, e.g. 48, 64 and 32 give "1.5x2x1".
        return decimalFormat.format(width / 32f) + "x" + decimalFormat.format(depth / 32f) + "x" + decimalFormat.format(height / 32f);
    }

    public void setDimension(short width, short height, short depth) {
        // The cached geometry reflects the old size, so it is dropped and rebuilt on the next
        // getGeometry call.
        cachedGeometry = null;

        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /**
     * Dimensions given in units are stored multiplied by 32.
     */
    public void setDimension(float width, float depth, float height) {
        // Arguments arrive as width, depth, height and are reordered to the short overload's
        // width, height, depth; the cast truncates, so 0.51 units becomes 16 rather than 16.32.
        setDimension(
                (short) (width * 32),
                (short) (height * 32),
                (short) (depth * 32)
        );
    }

    /**
     * Procedure executed when the piece view is removed from the scene tree.
     *
     * @param pieceView the piece view removed.
     */
    public void onDestroy(PieceView pieceView) {
        GLView glView = helper.getGLView();
        if (glView == null || pieceView.viewMesh == null) {
            return;
        }

        final Geometry viewGeometry = pieceView.viewMesh.getGeometry();
        // Nothing is freed for pieces without a scale mode, or when the view still uses the shared
        // cached geometry, which other views may hold.
        if (scaleMode == null || viewGeometry == null || cachedGeometry == viewGeometry) {
            return;
        }

        final Object3D scene = helper.getScene();
        final AtomicBoolean piecesWithSameGeometryExists = new AtomicBoolean(true);

        // Looks for any other scene object whose geometry, or the base of its instanced geometry,
        // is this view's geometry; on the first match the flag is cleared and the visitor returns
        // false.
        scene.forEach(object -> {
            if (object == pieceView.viewMesh) {
                return true;
            }

            Geometry geometry = object.getGeometry();
            if (geometry instanceof InstancedGeometry) {
                geometry = ((InstancedGeometry) geometry).getBaseGeometry();
            }

            if (geometry == viewGeometry) {
                piecesWithSameGeometryExists.set(false);
                return false;
            }

            return true;
        });

        if (piecesWithSameGeometryExists.get()) {
            // Freed through the GL queue because GL resources must be released on the render
            // thread.
            glView.queueEvent(viewGeometry::onDestroy);
        }
    }

    public boolean isUseInstancedMesh() {
        return false;
    }

    /**
     * Whether a shot can knock this piece's static body loose (see PhysicsManager); model pieces
     * such as trees and rocks say yes.
     */
    public boolean isCanConvertToDynamic() {
        return false;
    }

    public boolean isMirrored() {
        return type.endsWith("-mirrored");
    }

    public Bitmap getImage() {
        if (image == null || image.isRecycled()) {
            // Loaded from the assets by id, and reloaded if the cached bitmap was recycled
            // elsewhere.
            image = ImageUtils.getBitmapFromAsset(helper.context, "piece_image/" + id + ".png");
        }

        return image;
    }

    public void reset() {

    }

    public PolyhedronShape[] getConnectorShapes() {
        return null;
    }

    public Material createMaterial(int... colors) {
        // White is used when no colors are given; only the first color is ever read.
        int color = 0xFFFFFF;
        if (colors != null && colors.length > 0) {
            color = colors[0];
        }

        MeshGouraudMaterial material = new MeshGouraudMaterial(color);
        material.setSpecularColor(0x606060);
        material.setShininess(30);

        return material;
    }

    public void onCreate(PieceView pieceView) {
        // Alpha of the first color mapped to 0..1, e.g. alpha 128 gives about 0.50, which falls in
        // the range below and turns on weighted blended transparency, while alpha 255 gives 1.0
        // and alpha 102 gives 0.40, both leaving the material as it is.
        float opacity = Color.alpha(pieceView.colors[0]) / 255f;

        if (opacity >= 0.45f && opacity <= 0.95f && pieceView.acceptsTransparency()) {
            Material material = pieceView.viewMesh.getMaterial();
            material.setOpacity(opacity);
            material.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
        }
    }

    public boolean onPaint(PieceView pieceView, float opacity, int... colors) {
        return true;
    }

    public void onTransform(PieceView pieceView) {

    }

    public void onMirror(PieceView pieceView, Vector3 planePoint, Vector3 planeNormal, Vector3 up) {
        if (canMirror()) {
            // Swaps the view to this piece's mirror counterpart, carrying over the view's scale
            // and config attributes when it has them.
            pieceView.update(helper.getMirrorPieceFor(this),
                    null,
                    null,
                    pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale") : null,
                    pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null
            );
        }
    }

    /**
     * This overloads rather than overrides equals(Object), so it is used only where a Piece-typed
     * argument is passed. Transformable pieces never compare equal, and filenames are compared
     * only when both are set.
     */
    public boolean equals(Piece piece) {
        return !(this instanceof TransformablePiece)
                && !(piece instanceof TransformablePiece)
                && type.equals(piece.type)
                && width == piece.width
                && height == piece.height
                && depth == piece.depth
                && (filename == null || piece.filename == null || filename.equals(piece.filename));
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public Vector3 getMinScale() {
        // The shared global vectors are returned, not copies, when no limit is set.
        return minScale == null ? globalMinScale : minScale;
    }

    public void setMinScale(Vector3 minScale) {
        this.minScale = minScale;
    }

    public Vector3 getMaxScale() {
        return maxScale == null ? globalMaxScale : maxScale;
    }

    public void setMaxScale(Vector3 maxScale) {
        this.maxScale = maxScale;
    }

    public float getScaleStep() {
        return scaleStep != null ? scaleStep : .5f;
    }

    public void setScaleStep(float scaleStep) {
        this.scaleStep = scaleStep;
    }

    @Override
    public Piece copy(Piece piece) {
        this.type = piece.type;
        this.id = piece.id;
        this.filename = piece.filename;
        this.colliderType = piece.colliderType;
        this.width = piece.width;
        this.height = piece.height;
        this.depth = piece.depth;
        this.canBeUsedInVehicle = piece.canBeUsedInVehicle;
        this.enabled = piece.enabled;
        this.scaleMode = piece.scaleMode;
        this.scaleStep = piece.scaleStep;
        this.minScale = piece.minScale;
        this.maxScale = piece.maxScale;
        this.dynamic = piece.dynamic;
        this.group = piece.group;
        this.groupCover = piece.groupCover;
        this.interactionMode = piece.interactionMode;
        this.premiumPack = piece.premiumPack;
        this.markers = piece.markers;

        return this;
    }

    @Override
    public Piece clone() {
        try {
            // Requires a public constructor taking a PieceHelper; if reflection fails, null is
            // returned.
            Piece piece = getClass().getConstructor(PieceHelper.class).newInstance(helper);
            piece.copy(this);
            return piece;
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException ignored) {

        }

        return null;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public ArrayList<Marker> getMarkersWithTag(String tag) {
        // Null when the piece has no markers, but an empty list when it has markers and none
        // match; markers with a null tag never match.
        if (markers == null) {
            return null;
        }

        ArrayList<Marker> taggedMarkers = new ArrayList<>(1);
        for (Marker marker : markers) {
            if (marker.tag != null && marker.tag.equals(tag)) {
                taggedMarkers.add(marker);
            }
        }

        return taggedMarkers;
    }

    public Marker getMarkerByName(String name) {
        if (markers == null) {
            return null;
        }

        for (Marker marker : markers) {
            if (marker.name.equals(name)) {
                return marker;
            }
        }

        return null;
    }

    public Marker getClosestMarker(Vector3 pos, Object3D object3D) {
        // The markers list must be non-null here. A single marker is returned at once, even one
        // with vertices.
        if (markers.size() == 1) {
            return markers.get(0);
        }

        Marker closestMarker = null;
        float closestDistance = Float.MAX_VALUE;
        Vector3 markerCenter = new Vector3();
        for (Marker marker : markers) {
            // Markers that have vertices are skipped, so null is returned when every marker has
            // them.
            if (marker.vertices != null) {
                continue;
            }

            // The marker centre is moved into world space with the object's position and rotation
            // before measuring its distance to pos.
            float distance = marker.getCenter(markerCenter)
                    .transform(object3D.position, object3D.quaternion)
                    .distanceTo(pos);

            if (distance < closestDistance) {
                closestDistance = distance;
                closestMarker = marker;
            }
        }

        return closestMarker;
    }


    public String getAnimationName() {
        return animationName;
    }

    public void setAnimationName(String name) {
        this.animationName = name;
    }

    public PieceListAnimation instantiatePieceAnimation() {
        if (animationName == null) {
            return null;
        }

        try {
            // For a name "Door" this loads "<app package>.animation.DoorPieceAnimation", which
            // needs an accessible no-argument constructor; any failure to find or build the class
            // gives null.
            final String className = animationName + "PieceAnimation";
            final String packagePath = helper.context.getPackageName() + ".animation.";
            final String classPath = packagePath + className;

            return (PieceListAnimation) Class.forName(classPath).newInstance();
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            return null;
        }
    }
}
