/*
 * Ties one shared Piece definition to one placed instance in the scene. The instance has a
 * collider mesh that holds its transform, a render target and a collider shape, plus a physics
 * body and a bag of named attributes. update derives the instance's size from config and scale. To
 * do that it may resize the shared piece for a moment, build geometry and collider, then put the
 * original size back. Render targets follow the collider mesh through updateViewMeshTransform.
 * Static scratch vector and quaternion are shared by all instances and are filled only while
 * holding the static lock.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.app.DecalUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural order puts certain model pieces last, then sorts by distance from the axes; see
 * compareTo.
 */
public class PieceView implements Comparable<PieceView> {
    public Piece piece;
    public Mesh viewMesh;
    /**
     * Always created and tagged with this view, so a picked mesh leads back here; its position and
     * quaternion are the transform every render target copies.
     */
    public final Mesh colliderMesh;
    /**
     * When viewMesh is null, the piece is drawn as sub-mesh subMeshId of this shared instanced
     * mesh instead.
     */
    public InstancedMesh instancedMesh;
    public int subMeshId = -1;
    public ColliderShape colliderShape;
    public Body body;
    public int[] colors;
    /**
     * Effective size after config values and scale; getRadius and the box-shaped bounding box read
     * these rather than the piece's own size.
     */
    public short width, height, depth;
    /**
     * Created lazily by setAttribute; keys read here include scale, config, decals, originPos,
     * originRot, buildingID and timeToDestroy.
     */
    private ArrayAssoc<Object> attributes;
    public boolean useInstancedMesh;
    /**
     * Scratch objects shared by every instance; each use fills and reads them inside synchronized
     * (lock).
     */
    private static final Vector3 worldPosition = new Vector3();
    private static final Quaternion worldQuaternion = new Quaternion();
    private static final Object lock = new Object();

    public PieceView(Piece piece, int[] colors, Vector3 position, Quaternion quaternion, Vector3 scale, ContentValues configValues) {
        // Colors are stored before update runs, because createViewMesh builds the material from
        // them.
        this.colors = colors;

        // The collider mesh must exist before update, which writes its transform and geometry.
        colliderMesh = new Mesh();
        colliderMesh.setTag(this);
        colliderMesh.setParent(piece.helper.getScene());

        update(piece, position, quaternion, scale, configValues);
    }

    public PieceView(Piece piece, int[] colors, Vector3 position, Quaternion quaternion, ContentValues configValues) {
        // Keeps the collider mesh's default transform for any null position or quaternion
        // argument.
        this(piece, colors, position, quaternion, null, configValues);
    }

    public PieceView(Piece piece, int[] colors, Vector3 scale, ContentValues configValues) {
        this(piece, colors, null, null, scale, configValues);
    }

    /**
     * Order matters here: size is worked out first, the piece may be resized temporarily, then the
     * view mesh and collider shape are built at that size, and the piece's size is restored last.
     */
    public void update(Piece piece, Vector3 position, Quaternion quaternion, Vector3 scale, ContentValues configValues) {
        this.piece = piece;

        // Stored so that clone can rebuild the same scaled instance.
        if (scale != null)
            setAttribute("scale", scale);

        boolean isBaseConfigurablePiece = piece instanceof BaseConfigurablePiece;
        if (isBaseConfigurablePiece && configValues != null)
            setAttribute("config", configValues);

        if (piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = ((ConfigurablePiece) piece);
            // The piece object is shared, so its state is saved, this view's config is loaded to
            // read the size, and restoreState then puts the piece back.
            configurablePiece.saveState().load(configValues);
            width = configurablePiece.getWidth();
            height = configurablePiece.getHeight();
            depth = configurablePiece.getDepth();
            useInstancedMesh = configurablePiece.isUseInstancedMesh();
            configurablePiece.restoreState();
        } else {
            if (isBaseConfigurablePiece && configValues != null) {
                BaseConfigurablePiece configurablePiece = (BaseConfigurablePiece) piece;
                // A zero from the config means no value is set, so the piece's default size is
                // used; other axes are unaffected.
                if ((width = configurablePiece.getWidth(configValues)) == 0)
                    width = piece.getWidth();
                if ((height = configurablePiece.getHeight(configValues)) == 0)
                    height = piece.getHeight();
                if ((depth = configurablePiece.getDepth(configValues)) == 0)
                    depth = piece.getDepth();
            } else {
                width = piece.getWidth();
                height = piece.getHeight();
                depth = piece.getDepth();
            }

            if (scale != null) {
                // Truncated to short, e.g. width 20 with scale.x 0.33 gives 6.6, stored as 6.
                width = (short) (width * scale.x);
                height = (short) (height * scale.y);
                depth = (short) (depth * scale.z);
            }

            // A scaled non-model piece gets geometry built at its own size, so it cannot share
            // instanced geometry.
            useInstancedMesh = piece.isUseInstancedMesh()
                    && (piece instanceof ModelPiece || scale == null);
        }

        if (position != null) {
            colliderMesh.position.copy(position);
        }
        if (quaternion != null) {
            colliderMesh.quaternion.copy(quaternion);
        }

        // Holds the piece's original size while it is resized; stays null when no resize happens.
        short[] dimension = null;
        if (!useInstancedMesh) {
            if (piece instanceof ModelPiece || scale == null) {
                dimension = null;
            } else {
                dimension = new short[]{piece.width, piece.height, piece.depth};
                // Temporary resize so that createViewMesh and getColliderShape build geometry at
                // the scaled size; undone below.
                piece.setDimension(width, height, depth);
            }

            createViewMesh(null);

            // Model pieces are not resized; their scale is applied to the view mesh instead.
            if (piece instanceof ModelPiece && scale != null) {
                viewMesh.scale.copy(scale);
            }
        }

        // Runs before the size is restored, so the collider matches the scaled geometry.
        colliderShape = piece.helper.getColliderShape(this);
        colliderMesh.setGeometry(colliderShape.geometry);

        if (dimension != null) {
            piece.setDimension(dimension[0], dimension[1], dimension[2]);
        }
    }

    /**
     * Builds or refreshes the standalone view mesh; a null material means one is made from colors.
     */
    public void createViewMesh(Material material) {
        // Helper instancing is switched off while building, so createMesh yields a standalone
        // mesh; the previous flag is put back afterwards.
        final boolean useInstancedMesh = piece.helper.isUseInstancedMesh();
        piece.helper.setUseInstancedMesh(false);
        // Loads this view's config attribute into the shared piece so the geometry reflects it;
        // only a ConfigurablePiece has its previous state saved and restored.
        if (piece instanceof BaseConfigurablePiece) {
            if (piece instanceof ConfigurablePiece) {
                ((ConfigurablePiece) piece).saveState();
            }
            ((BaseConfigurablePiece) piece).load((ContentValues) getAttribute("config"));
        }
        if (material == null) {
            material = piece.createMaterial(colors);
        }
        // An existing mesh keeps its identity and only gets new geometry and material.
        if (viewMesh != null) {
            viewMesh.setGeometry(piece.getGeometry());
            viewMesh.setMaterial(material);
        } else {
            viewMesh = piece.createMesh(material);
            viewMesh.setTag(this);
        }
        if (piece instanceof ConfigurablePiece) {
            ((ConfigurablePiece) piece).restoreState();
        }
        piece.helper.setUseInstancedMesh(useInstancedMesh);
        // Places the new or refreshed mesh at the collider mesh's local transform.
        updateViewMeshTransform();
    }

    public boolean hasAttribute(String key) {
        return attributes != null && attributes.containsKey(key);
    }

    public void removeAttribute(String key) {
        if (hasAttribute(key))
            attributes.remove(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        return attributes != null ? (T) attributes.get(key) : null;
    }

    /**
     * A missing key is stored with the default, so later calls return that same object.
     */
    public <T> T getAttribute(String key, Object defValue) {
        if (hasAttribute(key) == false)
            setAttribute(key, defValue);
        return getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        if (attributes == null)
            attributes = new ArrayAssoc<>();
        attributes.put(key, value);
    }

    /**
     * A hidden collider mesh is also put on layer 27, and taken off it when shown.
     */
    public void setVisible(boolean value) {
        colliderMesh.setVisible(value);
        if (!value)
            colliderMesh.layers.set(27);
        else
            colliderMesh.layers.unset(27);

        // The instanced sub-mesh is used only when there is no view mesh of its own.
        if (viewMesh == null && instancedMesh != null) {
            instancedMesh.updateSubMesh(subMeshId, value);
        } else if (viewMesh != null) {
            viewMesh.setVisible(value);
        }
    }

    /**
     * Copies the collider mesh's transform to the render target; true uses world space, including
     * parents, and false copies local values.
     */
    public void updateViewMeshTransform(boolean worldTransform) {
        if (viewMesh == null && instancedMesh != null) {
            if (worldTransform) {
                // World values pass through the shared scratch objects, hence the lock.
                synchronized (lock) {
                    colliderMesh.getWorldPosition(worldPosition);
                    colliderMesh.getWorldQuaternion(worldQuaternion);
                    instancedMesh.updateSubMesh(subMeshId, worldPosition, worldQuaternion, null);
                }
            } else {
                instancedMesh.updateSubMesh(subMeshId, colliderMesh.position, colliderMesh.quaternion, null);
            }

            // Decals are moved only in the instanced branch.
            DecalUtils.updateTransform(this, worldTransform);

        } else if (viewMesh != null) {
            if (worldTransform) {
                // Writes straight into the view mesh's own fields, so no scratch objects or lock
                // are needed.
                colliderMesh.getWorldPosition(viewMesh.position);
                colliderMesh.getWorldQuaternion(viewMesh.quaternion);
            } else {
                viewMesh.position.copy(colliderMesh.position);
                viewMesh.quaternion.copy(colliderMesh.quaternion);
            }
        }
    }

    public void updateViewMeshTransform() {
        updateViewMeshTransform(false);
    }

    /**
     * True only when a buildingID attribute exists and its text starts with one of the two vehicle
     * prefixes.
     */
    public boolean isVehiclePiece() {
        String buildingID = null;
        if (hasAttribute("buildingID"))
            buildingID = getAttribute("buildingID").toString();

        return buildingID != null && (buildingID.startsWith("vehicle-")
                || buildingID.startsWith("user-vehicle-"));
    }

    /**
     * Without force, an existing saved origin is kept and false is returned; values are cloned so
     * later moves leave the saved origin unchanged.
     */
    public boolean saveOriginTransform(boolean force) {
        if (!force && (hasAttribute("originPos") || hasAttribute("originRot")))
            return false;

        setAttribute("originPos", colliderMesh.position.clone());
        setAttribute("originRot", colliderMesh.quaternion.clone());

        return true;
    }

    public boolean saveOriginTransform() {
        return saveOriginTransform(false);
    }

    /**
     * Expects saveOriginTransform to have run; the view mesh follows the restored transform.
     */
    public void restoreOriginTransform() {
        colliderMesh.position.copy((Vector3) getAttribute("originPos"));
        colliderMesh.quaternion.copy((Quaternion) getAttribute("originRot"));

        updateViewMeshTransform();
    }

    public Object3D getAnimationObject() {
        return getAnimationObjectAt(0);
    }

    /**
     * A skinned mesh yields its bone at the index; any other view mesh, or null, is returned
     * whatever the index.
     */
    public Object3D getAnimationObjectAt(int armatureIndex) {
        if (viewMesh instanceof SkinnedMesh) {
            return ((SkinnedMesh) viewMesh).getBoneAt(armatureIndex);
        }

        return viewMesh;
    }

    /**
     * For skinned model pieces other than continuous tracks, each marker with groups has its bone
     * reset to identity. If the marker has no vertices, the bone is also moved to the marker's
     * center.
     */
    public void resetAnimationObjectTransform() {
        if (viewMesh instanceof SkinnedMesh && piece instanceof ModelPiece
                && piece instanceof ContinuousTrackPiece == false) {
            SkinnedMesh skinnedMesh = (SkinnedMesh) viewMesh;
            for (Marker marker : piece.getMarkers()) {
                if (marker.groups != null) {
                    Bone bone = skinnedMesh.getBoneAt(marker.boneIndex);
                    bone.position.setZero();
                    bone.quaternion.identity();
                    bone.scale.set(1);
                    if (marker.vertices == null) {
                        marker.getCenter(bone.position);
                    }
                }
            }
        }
    }

    /**
     * Writes one entry per marker with groups, holding bone index, position, rotation and scale,
     * under animation_obj; the key is left out when no marker qualifies.
     */
    public void saveAnimationObjectTransform(JSONObject pieceObject) throws JSONException {
        if (viewMesh instanceof SkinnedMesh && piece instanceof ConnectorPiece) {
            JSONArray animationObjectArray = null;
            for (Marker marker : piece.getMarkers()) {
                if (marker.groups != null) {
                    if (animationObjectArray == null)
                        animationObjectArray = new JSONArray();
                    final Bone bone = ((SkinnedMesh) viewMesh).getBoneAt(marker.boneIndex);
                    JSONObject animObject = new JSONObject();
                    animObject.put("index", marker.boneIndex);
                    animObject.put("pos", bone.position.toJSONArray());
                    animObject.put("rot", bone.quaternion.toJSONArray());
                    animObject.put("scl", bone.scale.toJSONArray());
                    animationObjectArray.put(animObject);
                }
            }
            if (animationObjectArray != null)
                pieceObject.put("animation_obj", animationObjectArray);
        }
    }

    /**
     * Reads back what saveAnimationObjectTransform wrote, setting each listed bone by its index.
     */
    public void restoreAnimationObjectTransform(JSONObject pieceObject) throws JSONException {
        if (piece instanceof ConnectorPiece) {
            if (pieceObject.has("animation_obj")) {
                final JSONArray animationObjectArray = pieceObject.getJSONArray("animation_obj");
                for (int i = 0; i < animationObjectArray.length(); i++) {
                    final JSONObject animObject = animationObjectArray.getJSONObject(i);
                    final Bone bone = ((SkinnedMesh) viewMesh).getBoneAt(animObject.getInt("index"));
                    bone.position.fromJSONArray(animObject.getJSONArray("pos"));
                    bone.quaternion.fromJSONArray(animObject.getJSONArray("rot"));
                    bone.scale.fromJSONArray(animObject.getJSONArray("scl"));
                }
            }
        }
    }

    public short getRadius() {
        // Half the box diagonal, truncated, e.g. 20, 24, 20 gives sqrt(1376) ≈ 37.1, halved to 18.
        return (short) (Math.sqrt(width * width + height * height + depth * depth) * 0.5);
    }

    public boolean acceptsTransparency() {
        // Only views with their own view mesh, excluding characters and vehicles, accept
        // transparency.
        return useInstancedMesh == false
                && piece instanceof CharacterPiece == false
                && piece instanceof VehiclePiece == false;
    }

    public Box3 computeBoundingBox() {
        return computeBoundingBox(new Box3(), false);
    }

    public Box3 computeBoundingBox(Box3 box) {
        return computeBoundingBox(box, false);
    }

    public Box3 computeBoundingBox(boolean useWorldTransform) {
        return computeBoundingBox(new Box3(), useWorldTransform);
    }

    /**
     * The given box is overwritten and returned. Spheres and capsules use their first shape's own
     * bounds. Every other type uses a width by height by depth box moved to the collider
     * transform.
     */
    public Box3 computeBoundingBox(Box3 box, boolean useWorldTransform) {
        if (colliderShape.type == Piece.ColliderType.SPHERE || colliderShape.type == Piece.ColliderType.CAPSULE) {
            if (useWorldTransform) {
                synchronized (lock) {
                    colliderShape.shapes[0].computeWorldAABB(
                            colliderMesh.getWorldPosition(worldPosition),
                            colliderMesh.getWorldQuaternion(worldQuaternion),
                            box);
                }
            } else {
                colliderShape.shapes[0].computeWorldAABB(colliderMesh.position, colliderMesh.quaternion, box);
            }
        } else {
            box.setFromSize(width, height, depth);
            if (useWorldTransform) {
                synchronized (lock) {
                    box.transform(
                            colliderMesh.getWorldPosition(worldPosition),
                            colliderMesh.getWorldQuaternion(worldQuaternion));
                }
            } else {
                box.transform(colliderMesh.position, colliderMesh.quaternion);
            }
        }
        return box;
    }

    public PieceView clone() {
        // Scale and config are copied, while the colors array reference is shared with the clone.
        Vector3 scale = hasAttribute("scale") ? ((Vector3) getAttribute("scale")).clone() : null;
        ContentValues configValues = hasAttribute("config") ? ((ContentValues) getAttribute("config")).clone() : null;
        PieceView clone = new PieceView(piece, colors,
                colliderMesh.position.clone(), colliderMesh.quaternion.clone(),
                scale, configValues);

        // Copy decals
        if (hasAttribute("decals")) {
            ArrayList<Object> newDecals = new ArrayList<>();
            ArrayList<Object3D> originalDecals = (ArrayList) getAttribute("decals");
            // Each decal object and its geometry are copied, so the clone's decals can change on
            // their own.
            for (Object3D originalDecal : originalDecals) {
                final Object3D newDecal = originalDecal.clone();
                newDecal.setGeometry(originalDecal.getGeometry().clone());
                newDecals.add(newDecal);
                DecalUtils.addTo(clone);
            }
            clone.setAttribute("decals", newDecals);
        }

        // onCreate runs last, after the clone's attributes are in place.
        clone.piece.onCreate(clone);

        return clone;
    }

    public boolean isConnectedWith(PieceView otherPieceView) {
        return isConnectedWith(otherPieceView, true);
    }

    public boolean isConnectedWith(PieceView otherPieceView, boolean connectorsOnly) {
        // Cheap sphere test first, e.g. radii 18 and 10 give 28 + 0.275 = 28.275, so a squared
        // center distance above about 799.5 returns false before any GJK work.
        if (otherPieceView == this) return true;

        final float minDistance = getRadius() + otherPieceView.getRadius()
                + Math.abs(-0.55f) * 0.5f;
        if (colliderMesh.position.distanceToSq(otherPieceView.colliderMesh.position)
                > minDistance * minDistance) {
            return false;
        }

        GjkEpa gjkEpa = piece.helper.getActivity().simpleCollisionDetector.gjkEpa;
        // The detector belongs to the activity and is shared, so its margin is set on each call.
        gjkEpa.setMargins(Math.abs(-0.55f));

        Shape[] colliders = null, otherColliders = null;
        // With connectorsOnly, connector shapes are tested; a piece that returns null falls back
        // to its full collider shapes.
        if (connectorsOnly) {
            colliders = piece.getConnectorShapes();
            otherColliders = otherPieceView.piece.getConnectorShapes();
        }
        if (colliders == null) {
            colliders = colliderShape.shapes;
        }
        if (otherColliders == null) {
            otherColliders = otherPieceView.colliderShape.shapes;
        }

        // Any single overlapping pair makes the two pieces connected.
        for (Shape shape : colliders) {
            for (Shape otherShape : otherColliders) {
                if (gjkEpa.testCollision(shape, otherShape,
                        colliderMesh.position, otherPieceView.colliderMesh.position,
                        colliderMesh.quaternion, otherPieceView.colliderMesh.quaternion)) {
                    return true;
                }
            }
        }

        return false;
    }

    public int compareTo(PieceView otherPieceView) {
        // Model pieces named windshield, cockpit or motorcycle sort after all others. Ties are
        // then broken by absolute y, then x, then z, then collider mass, all ascending.
        int compare = Integer.compare(piece instanceof ModelPiece
                        && (piece.filename.startsWith("windshield")
                        || piece.filename.startsWith("cockpit")
                        || piece.filename.startsWith("motorcycle")) ? 1 : 0,
                (otherPieceView.piece instanceof ModelPiece
                        && (otherPieceView.piece.filename.startsWith("windshield")
                        || otherPieceView.piece.filename.startsWith("cockpit")
                        || otherPieceView.piece.filename.startsWith("motorcycle"))) ? 1 : 0);
        if (compare == 0) {
            compare = Float.compare(Math.abs(colliderMesh.position.y),
                    Math.abs(otherPieceView.colliderMesh.position.y));
        }
        if (compare == 0) {
            compare = Float.compare(Math.abs(colliderMesh.position.x),
                    Math.abs(otherPieceView.colliderMesh.position.x));
        }
        if (compare == 0) {
            compare = Float.compare(Math.abs(colliderMesh.position.z),
                    Math.abs(otherPieceView.colliderMesh.position.z));
        }
        if (compare == 0) {
            compare = Float.compare(colliderShape.mass, otherPieceView.colliderShape.mass);
        }
        return compare;
    }

    public boolean isDestroyed() {
        // A view with no body, or one marked with timeToDestroy, counts as destroyed.
        return body == null || hasAttribute("timeToDestroy");
    }

    public boolean isDynamic() {
        // && binds tighter than ||, so the config check applies only to ConfigurablePiece views
        // whose config has dynamic set.
        return piece.isDynamic()
                || piece instanceof ConfigurablePiece
                && hasAttribute("config")
                && ((ContentValues) getAttribute("config")).getBoolean("dynamic");
    }
}
