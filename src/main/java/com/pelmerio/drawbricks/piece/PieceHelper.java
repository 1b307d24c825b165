/*
 * Builds the catalog of brick piece definitions and manages the rendering resources those pieces
 * share. The constructor turns each entry of a JSON resource into a configured Piece through
 * parsePiece and getPieceInstanceByType, appends a RawGeometryPiece, and loads two textures.
 * Lookups search that list, and a mirrored clone is created and appended on demand with its id
 * offset by MAX_PIECE_ID. Geometry helpers add stud cylinders and load OBJ models with their
 * studs, markers and bones. addToScene sorts piece views into InstancedMesh groups under the
 * object given to setScene, either at once or queued until addPendingMeshesToScene, so setScene
 * must come before any addToScene call.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SubMesh;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.ss.union.game.sdk.v.ad.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PieceHelper {
    public final static short MAX_CACHE_SIZE = 100;
    /**
     * Offset between a piece id and the id of its mirrored clone, e.g. 7 and 10007; getPieceById
     * and getMirrorPieceFor both rely on it.
     */
    public final static short MAX_PIECE_ID = 10000;
    /**
     * Grid unit in model units, one stud step per SCALE, so HALF_SCALE is 16, INV_SCALE 0.03125,
     * STUD_RADIUS 10 after integer division of 32 by 3, and STUD_HEIGHT 8.
     */
    public final static byte SCALE = 32;
    public final static byte HALF_SCALE = SCALE / 2;
    public final static float INV_SCALE = 1f / SCALE;
    public final static byte STUD_RADIUS = SCALE / 3;
    public final static byte STUD_HEIGHT = SCALE / 4;
    public final static byte MERGE_ANGLE = 35;
    public final static byte TILEMAP_ITEM_COUNT = 33;

    /**
     * Holds collider shapes under string keys built in getColliderShape, so views with the same
     * key share one shape.
     */
    private final ColliderShapeCache colliderShapeCache = new ColliderShapeCache();
    /**
     * Filled lazily by getEquipmentById, one entry per requested id.
     */
    private final SparseArray<Equipment> equipments = new SparseArray<>();
    public final Context context;
    public final Texture bricksTexture;
    public final Texture tilemapTexture;
    /**
     * Radial segment count passed to every stud cylinder.
     */
    protected short curveSegments = 12;
    /**
     * When false, mergeStudGeometry adds nothing and createStudGeometry returns null, so callers
     * must accept a null stud.
     */
    protected boolean enableStud = true;
    /**
     * Live catalog list; mirrored clones are appended to it at lookup time, so it can grow after
     * construction.
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();
    private CubeTexture cubeReflectionTexture;
    /**
     * Only takes effect together with GLES3 support, see isUseInstancedMesh.
     */
    private boolean useInstancedMesh = true;
    /**
     * One InstancedMesh per group key built in addToScene.
     */
    private final ArrayAssoc<InstancedMesh> instancedMeshes = new ArrayAssoc<>();
    /**
     * Sub-meshes queued per group key by addToScene with pending set; emptied by
     * addPendingMeshesToScene and clearInstancedMeshes.
     */
    private final ArrayAssoc<ArrayList<SubMesh>> pendingSubMeshes = new ArrayAssoc<>();
    /**
     * Receives every instanced mesh and non-instanced view mesh; it is null until setScene is
     * called.
     */
    private Object3D scene;

    /**
     * The catalog comes first and the textures second, and both textures are assigned whether or
     * not parsing succeeded.
     */
    public PieceHelper(Context context) {
        this.context = context;

        try {
            JSONArray array = new JSONArray(FileUtils.readString(context, R.style.lg_style_dialog_animation_right));
            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                Piece piece = parsePiece(item);
                pieces.add(piece);
            }

            Piece piece = new RawGeometryPiece(this);
            pieces.add(piece);
        } catch (JSONException e) {
            // A JSON error ends parsing at the failing entry: pieces parsed before it stay in the
            // list, but the RawGeometryPiece is not appended.
            e.printStackTrace();
        }

        // Nearest filtering keeps single texels sharp, and flipY false keeps image rows in file
        // order.
        bricksTexture = new Texture(context, "textures/bricks.png");
        bricksTexture.setFilter(Filter.NEAREST);
        bricksTexture.setFlipY(false);

        tilemapTexture = new Texture(context, "textures/tilemap.png");
        // The scale maps texture coordinates onto one 16-pixel tile; for a 512x256 image it is
        // 0.03125 by 0.0625, and REPEAT wrapping lets that tile repeat across larger faces.
        tilemapTexture.scale.set(16.0f / tilemapTexture.getWidth(), 16.0f / tilemapTexture.getHeight());
        tilemapTexture.setFilter(Filter.NEAREST);
        tilemapTexture.setWrapMode(WrapMode.REPEAT);
        tilemapTexture.setFormat(Format.RGB8);
        tilemapTexture.setFlipY(false);
    }


    /**
     * Builds the subclass for the entry's type and then applies the shared fields; keys that are
     * absent leave the piece's own defaults in place. Enum fields go through valueOf, which throws
     * IllegalArgumentException on a name that doesn't match exactly.
     */
    private Piece parsePiece(JSONObject data) throws JSONException {
        String type = data.getString("type");

        Piece piece = getPieceInstanceByType(type, data);
        piece.type = type;
        // A missing id becomes -1, and ids are narrowed to short.
        piece.id = (short) data.optInt("id", -1);
        piece.dynamic = data.optBoolean("dynamic", false);
        piece.premiumPack = data.optBoolean("premiumPack", false);
        // A missing group becomes -1, narrowed to byte.
        piece.group = (byte) data.optInt("group", -1);
        piece.setGroupCover(data.optBoolean("groupCover", false));

        piece.setFilename(data.optString("filename", null));

        if (data.has("canBeUsedInVehicle")) {
            piece.setCanBeUsedInVehicle(data.getBoolean("canBeUsedInVehicle"));
        }

        // Scale step and the min and max limits are read only when the entry also has a scaleMode
        // key.
        if (data.has("scaleMode")) {
            piece.setScaleMode(Piece.ScaleMode.valueOf(data.getString("scaleMode")));

            if (data.has("scaleStep")) {
                piece.setScaleStep((float) data.getDouble("scaleStep"));
            }

            if (data.has("minScale")) {
                piece.setMinScale(new Vector3().fromJSONArray(data.getJSONArray("minScale")));
            }

            if (data.has("maxScale")) {
                piece.setMaxScale(new Vector3().fromJSONArray(data.getJSONArray("maxScale")));
            }
        }

        if (data.has("dimension")) {
            JSONArray dim = data.getJSONArray("dimension");
            piece.setDimension((float) dim.getDouble(0), (float) dim.getDouble(1), (float) dim.getDouble(2));
        }

        if (data.has("interactionMode")) {
            piece.setInteractionMode(Interaction.Mode.valueOf(data.getString("interactionMode")));
        }

        if (data.has("colliderType")) {
            piece.colliderType = Piece.ColliderType.valueOf(data.getString("colliderType"));
        }

        // Colours apply only to BaseModelPiece subclasses and are silently ignored for any other
        // piece.
        if (data.has("colors") && piece instanceof BaseModelPiece) {
            ((BaseModelPiece) piece).setColors(JSONUtils.jsonArrayToObjectArray(data.getJSONArray("colors")));
        }

        // The piece is cast without a check, so this key is only valid on entries whose type
        // yields a ModelPiece.
        if (data.has("backfaceCulling")) {
            ((ModelPiece) piece).setBackfaceCulling(data.getBoolean("backfaceCulling"));
        }

        if (data.has("animationName")) {
            piece.setAnimationName(data.getString("animationName"));
        }

        piece.reset();
        return piece;
    }

    /**
     * Removes every "-mirrored" from the type, so a mirrored entry builds the same class as its
     * base type while parsePiece still stores the full type. Per-type keys tune the new instance,
     * using optInt or optBoolean defaults when they are absent. Any unknown type falls back to a
     * plain Piece.
     */
    protected Piece getPieceInstanceByType(String type, JSONObject data) throws JSONException {
        String baseType = type.replace("-mirrored", "");

        switch (baseType) {
            case "brick":
                return new BrickPiece(this);
            case "slope":
                SlopePiece slope = new SlopePiece(this);
                slope.setIndentation((byte) data.optInt("indentation", 0));
                slope.setBevelStart(data.optBoolean("bevelStart", true));
                slope.setBevelEnd(data.optBoolean("bevelEnd", true));
                return slope;
            case "slope-front":
                SlopeFrontPiece slopeFront = new SlopeFrontPiece(this);
                slopeFront.setInnerOffset((byte) data.optInt("innerOffset", 1));
                slopeFront.setBevelEnd(data.optBoolean("bevelEnd", true));
                return slopeFront;
            case "slope-corner":
                SlopeCornerPiece slopeCorner = new SlopeCornerPiece(this);
                slopeCorner.setIndentation((byte) data.optInt("indentation", 0));
                return slopeCorner;
            case "slope-double":
                return new SlopeDoublePiece(this);
            case "slope-wedge":
                SlopeWedgePiece slopeWedge = new SlopeWedgePiece(this);
                slopeWedge.setIndentation((byte) data.optInt("indentation", 0));
                return slopeWedge;
            case "slope-pyramid":
                return new SlopePyramidPiece(this);
            case "slope-corner-inside":
                SlopeCornerInsidePiece slopeCornerInside = new SlopeCornerInsidePiece(this);
                slopeCornerInside.setIndentation((byte) data.optInt("indentation", 0));
                return slopeCornerInside;
            case "slope-corner-truncated":
                return new SlopeCornerTruncatedPiece(this);
            case "slope-side":
                SlopeSidePiece slopeSide = new SlopeSidePiece(this);
                slopeSide.setIndentation((byte) data.optInt("indentation", 0));
                return slopeSide;
            case "slope-wedge-double":
                SlopeWedgeDoublePiece slopeWedgeDouble = new SlopeWedgeDoublePiece(this);
                slopeWedgeDouble.setMiddleSize((byte) data.optInt("middleSize", 1));
                return slopeWedgeDouble;
            case "slope-plate":
                SlopePlatePiece slopePlatePiece = new SlopePlatePiece(this);
                slopePlatePiece.setFrontSize((byte) data.optInt("frontSize", 1));
                return slopePlatePiece;
            case "slope-toothed":
                return new SlopeToothedPiece(this);
            case "slope-taper":
                return new SlopeTaperPiece(this);
            case "slope-double-inverted":
                return new SlopeDoubleInvertedPiece(this);
            case "slope-pointed":
                return new SlopePointedPiece(this);
            case "curved":
                CurvedPiece curved = new CurvedPiece(this);
                curved.setIndentation((byte) data.optInt("indentation", 0));
                return curved;
            case "curved-cone":
                return new CurvedConePiece(this);
            case "curved-corner":
                return new CurvedCornerPiece(this);
            case "curved-inside":
                return new CurvedInsidePiece(this);
            case "curved-side":
                CurvedSidePiece curvedSide = new CurvedSidePiece(this);
                curvedSide.setIndentation((byte) data.optInt("indentation", 0));
                return curvedSide;
            case "curved-wedge":
                CurvedWedgePiece curvedWedge = new CurvedWedgePiece(this);
                curvedWedge.setIndentation((byte) data.optInt("indentation", 0));
                return curvedWedge;
            // Builds the same class as curved-wedge, with the extra flag that puts a slope on the
            // right side.
            case "curved-wedge-slope":
                CurvedWedgePiece curvedWedgeSlope = new CurvedWedgePiece(this);
                curvedWedgeSlope.setUseSlopePieceOnRightSide(true);
                curvedWedgeSlope.setIndentation((byte) data.optInt("indentation", 0));
                return curvedWedgeSlope;
            case "curved-front":
                CurvedFrontPiece curvedFront = new CurvedFrontPiece(this);
                curvedFront.setInnerOffset((byte) data.optInt("innerOffset", 1));
                curvedFront.setBevelEnd(data.optBoolean("bevelEnd", true));
                return curvedFront;
            case "curved-front-shell":
                return new CurvedFrontShellPiece(this);
            case "curved-thin":
                CurvedThinPiece curvedThin = new CurvedThinPiece(this);
                // Thickness is set only when present, so the class default is kept otherwise.
                if (data.has("thickness")) {
                    curvedThin.setThickness((float) data.getDouble("thickness"));
                }
                return curvedThin;
            case "fence":
                return new FencePiece(this);
            case "photo-frame":
                return new PhotoFramePiece(this);
            case "text-board":
                return new TextBoardPiece(this);
            case "arch-brick":
                ArchBrickPiece archBrick = new ArchBrickPiece(this);
                if (data.has("cornerRadius")) {
                    archBrick.setCornerRadius((float) data.getDouble("cornerRadius"));
                }
                if (data.has("columnWidth")) {
                    archBrick.setColumnWidth((short) data.getInt("columnWidth"));
                }
                if (data.has("bridgeHeight")) {
                    archBrick.setBridgeHeight((short) data.getInt("bridgeHeight"));
                }
                return archBrick;
            case "round-brick":
                return new RoundBrickPiece(this);
            case "texture-brick":
                TextureBrickPiece textureBrick = new TextureBrickPiece(this);
                // optInt without a fallback gives tile 0 when the key is missing.
                textureBrick.setTileIndex(data.optInt("tileIndex"));
                textureBrick.setTransparent(data.optBoolean("transparent", false));
                return textureBrick;
            // Box and cylinder share TransformablePiece and differ only in scale mode; a scaleMode
            // key in the entry overrides this later in parsePiece.
            case "transformable-box":
                TransformablePiece transformableBox = new TransformablePiece(this);
                transformableBox.setScaleMode(Piece.ScaleMode.NON_UNIFORM);
                return transformableBox;
            case "transformable-cylinder":
                TransformablePiece transformableCylinder = new TransformablePiece(this);
                transformableCylinder.setScaleMode(Piece.ScaleMode.VERTICAL_UNIFORM);
                return transformableCylinder;
            case "arch":
                ArchPiece arch = new ArchPiece(this);
                if (data.has("thickness")) {
                    arch.setThickness((byte) data.getInt("thickness"));
                }
                return arch;
            case "diagonal-box":
                DiagonalBoxPiece diagonalBox = new DiagonalBoxPiece(this);
                if (data.has("thickness")) {
                    diagonalBox.setThickness((byte) data.getInt("thickness"));
                }
                if (data.has("flipEnd")) {
                    diagonalBox.setFlipEnd(data.getBoolean("flipEnd"));
                }
                return diagonalBox;
            case "perforated-box":
                return new PerforatedBoxPiece(this);
            case "beacon-light":
                return new BeaconLightPiece(this);
            case "ball":
                return new BallPiece(this);
            case "ball-soccer":
                return new BallSoccerPiece(this);
            case "nose-cone":
                return new NoseConePiece(this);
            case "floor":
                return new FloorPiece(this);
            case "dish":
                return new DishPiece(this);
            case "hoop":
                return new HoopPiece(this);
            case "wing":
                WingPiece wing = new WingPiece(this);
                wing.setShapeIndex((byte) data.optInt("shapeIndex", 1));
                return wing;
            case "cone-hollow":
                return new ConeHollowPiece(this);
            case "flower":
                return new FlowerPiece(this);
            case "timer-display":
                return new TimerDisplayPiece(this);
            case "character":
                CharacterPiece character = new CharacterPiece(this);
                if (data.has("moveSpeed")) {
                    character.setMoveSpeed(data.getInt("moveSpeed"));
                }
                if (data.has("jumpSpeed")) {
                    character.setJumpSpeed(data.getInt("jumpSpeed"));
                }
                if (data.has("equipments")) {
                    character.setEquipments(JSONUtils.jsonArrayToIntArray(data.getJSONArray("equipments")));
                }
                if (data.has("enemy")) {
                    character.setEnemy(data.getBoolean("enemy"));
                }
                if (data.has("baseHP")) {
                    character.setBaseHP(data.getInt("baseHP"));
                }
                if (data.has("skin")) {
                    character.setSkin(JSONUtils.jsonArrayToStringArray(data.getJSONArray("skin")));
                }
                return character;
            case "model":
                // Model entries pass the whole entry to the ModelPiece factory instead of being
                // configured here.
                return ModelPiece.getInstance(this, data);

            case "text":
                return new TextPiece(this);

            // All three sticker types build the same class and differ only in the stored type
            // string.
            case "sticker-brick":
            case "sticker-slope":
            case "sticker-flag":
                return new StickerPiece(this);

            default:
                return new Piece(this);
        }
    }

    /**
     * Places one stud per SCALE step over the width and length, centred on the footprint and
     * lifted by half the height plus half a stud. Example: width 64, length 32, height 32, x and z
     * 0 give startX 16 and startZ 0, studs at x -16 and 16 with z 0, and y = 16 + 4 = 20. x and z
     * are subtracted, so a positive value shifts the studs toward the negative axis.
     */
    protected void mergeStudGeometry(Geometry geometry, short width, short height, short length, int x, int z) {
        if (!enableStud) return;

        int startX = (width - SCALE) / 2 + x;
        int startZ = (length - SCALE) / 2 + z;
        int h = height / 2 + STUD_HEIGHT / 2;

        // Any step that has started gets a stud, so a width of 48 also yields two studs.
        for (int i = 0; i < width; i += SCALE) {
            for (int j = 0; j < length; j += SCALE) {
                CylinderGeometry cylinder = new CylinderGeometry(STUD_RADIUS, STUD_HEIGHT, curveSegments, CapFill.TOP);
                cylinder.translate(i - startX, h, j - startZ);
                geometry.merge(cylinder);
            }
        }
    }

    protected void mergeStudGeometry(Geometry geometry, short width, short height, short length, int x) {
        mergeStudGeometry(geometry, width, height, length, x, 0);
    }

    protected void mergeStudGeometry(Geometry geometry, short width, short height, short length) {
        mergeStudGeometry(geometry, width, height, length, 0, 0);
    }

    /**
     * Returns the studs as a separate geometry, or null when studs are disabled.
     */
    public Geometry createStudGeometry(short width, short height, short length) {
        if (!enableStud) return null;

        Geometry geometry = new Geometry();
        mergeStudGeometry(geometry, width, height, length);
        // The stud geometry is returned without texture coordinates.
        geometry.uvs.clear();

        return geometry;
    }

    /**
     * Appends stud geometries to a model. When the model has face groups, each stud takes the
     * group value found under its centre, so it belongs to the same group as the surface it sits
     * on. Each stud's tag must hold its centre as a Vector3, which loadModelGeometry provides.
     */
    public static void mergeStudGeometries(Geometry geometry, List<Geometry> studs) {
        if (studs.isEmpty()) return;

        // The raycaster intersects objects, so the bare geometry is wrapped in a temporary
        // Object3D.
        Object3D o = new Object3D();
        o.setGeometry(geometry);

        RaycastHit hit = new RaycastHit<>();
        Raycaster raycaster = new Raycaster();
        // The ray starts one unit above the stud centre and points straight down, and the far
        // limit of 2 reaches only one unit below that centre.
        raycaster.setFar(2);
        raycaster.direction.set(0, -1, 0);

        for (Geometry g : studs) {
            if (!geometry.groups.isEmpty()) {
                hit.reset();
                raycaster.origin.copy((Vector3) g.getTag()).y += 1;
                raycaster.intersectObject(o, hit);
                // A miss marks the stud with group -1; a hit takes the group value at the hit face
                // index divided by 3.
                g.setGroups(hit.hasHit ? geometry.groups.get(hit.faceIndex / 3) : -1);
            }

            geometry.merge(g);
        }
    }

    /**
     * Returns the live list, including any mirrored clones added later.
     */
    public ArrayList<Piece> getPieces() {
        return pieces;
    }

    /**
     * Linear search that returns the first exact name match, or null.
     */
    public Piece getPieceByName(String name) {
        for (Piece piece : pieces) {
            if (piece.getName().equals(name)) {
                return piece;
            }
        }

        return null;
    }

    /**
     * Returns the first piece with this id. Failing that, an id above MAX_PIECE_ID is read as a
     * mirror request: the unmirrored piece with id minus MAX_PIECE_ID is cloned, given the
     * "-mirrored" suffix and the requested id, and appended, so the next lookup succeeds in the
     * first loop. Example: 10007 clones piece 7. Returns null when neither loop matches.
     */
    public Piece getPieceById(int id) {
        for (Piece piece : pieces) {
            if (piece.id == id) {
                return piece;
            }
        }

        if (id > MAX_PIECE_ID) {
            for (Piece piece : pieces) {
                if (!piece.isMirrored() && piece.id == id - MAX_PIECE_ID) {
                    piece = piece.clone();
                    piece.type = piece.type + "-mirrored";
                    // The new id is stored as a short, so requested ids must fit that range.
                    piece.id = (short) id;
                    pieces.add(piece);
                    return piece;
                }
            }
        }

        return null;
    }

    /**
     * Creates each equipment once through Equipment.getInstance and returns the cached instance on
     * later calls.
     */
    public Equipment getEquipmentById(int id) {
        Equipment equipment = equipments.get(id);

        if (equipment == null) {
            equipment = Equipment.getInstance(this, id);
            equipments.put(id, equipment);
        }

        return equipment;
    }

    /**
     * Built on the first call from six compressed face images and reused afterwards.
     */
    public CubeTexture getCubeReflectionTexture() {
        if (cubeReflectionTexture != null) {
            return cubeReflectionTexture;
        }

        cubeReflectionTexture = new CompressedCubeTexture();
        cubeReflectionTexture.setImagePositiveX(context, "textures/cube_reflection/px.pkm");
        cubeReflectionTexture.setImageNegativeX(context, "textures/cube_reflection/nx.pkm");
        cubeReflectionTexture.setImagePositiveY(context, "textures/cube_reflection/py.pkm");
        cubeReflectionTexture.setImageNegativeY(context, "textures/cube_reflection/ny.pkm");
        cubeReflectionTexture.setImagePositiveZ(context, "textures/cube_reflection/pz.pkm");
        cubeReflectionTexture.setImageNegativeZ(context, "textures/cube_reflection/nz.pkm");

        return cubeReflectionTexture;
    }

    /**
     * Returns the collider shape cached under a key that describes the shape. A RawGeometryPiece
     * skips the cache and gets a new shape from its own mesh geometry. Sphere colliders are keyed
     * by radius, configurable pieces by their config hash, and anything else by its truncated
     * dimensions.
     */
    protected ColliderShape getColliderShape(PieceView view) {
        if (view.piece instanceof RawGeometryPiece) {
            return new ColliderShape(view.viewMesh.getGeometry());
        }

        String configurationId = null;
        // Each dimension is truncated to int, so a view of 64.7 by 32 by 32 gives "64x32x32".
        String dimensionString = (int) view.width + "x" + (int) view.height + "x" + (int) view.depth;
        Piece.ColliderType colliderType = view.piece.getColliderType();

        if (colliderType == Piece.ColliderType.SPHERE) {
            // Example: a view of 32 by 64 by 48 gives radius 32 and id "32.0", shared by every
            // sphere view whose largest side is 64.
            float radius = Mathf.max(view.width, view.height, view.depth) / 2;
            configurationId = String.valueOf(radius);
        } else if (view.piece instanceof BaseConfigurablePiece) {
            configurationId = ((BaseConfigurablePiece) view.piece).hashValue((ContentValues) view.getAttribute("config"));
            // Configurable pieces that also build their own collider shapes add the dimensions, so
            // the same config at different sizes gets different shapes.
            if (configurationId != null && view.piece instanceof CreateColliderShapeListener) {
                configurationId = dimensionString + "-" + configurationId;
            }
        }

        String id = configurationId != null ? configurationId : dimensionString;
        String pieceName = view.piece.getName();
        String dimensionsName = "-" + view.piece.getDimensionAsString();

        // Strip the dimension suffix from the piece name.
        pieceName = pieceName.replace(dimensionsName, "");

        // Include the piece id or name in the key so different shapes don't share the same collider.
        String key = colliderType + "-";
        // For example, a POLYHEDRON piece named "slope" with id "64x32x32" ends its key with
        // "slope-64x32x32".
        key += colliderType == Piece.ColliderType.MODEL ? view.piece.id + "-"
                : (colliderType == Piece.ColliderType.POLYHEDRON ? pieceName + "-" : "");
        key += id;

        // get receives only the key, so the view is handed to the cache beforehand as its only
        // other input.
        colliderShapeCache.setPieceView(view);
        ColliderShape shape = colliderShapeCache.get(key);
        return shape;
    }

    /**
     * Returns null when the context is not a MainActivity.
     */
    public MainActivity getActivity() {
        return context instanceof MainActivity ? (MainActivity) context : null;
    }

    /**
     * The renderer and GL view come from the context only when it is a BaseActivity; otherwise the
     * result is null.
     */
    public GLRenderer getRenderer() {
        return context instanceof BaseActivity ? ((BaseActivity) context).getRenderer() : null;
    }

    public GLView getGLView() {
        return context instanceof BaseActivity ? ((BaseActivity) context).getGLView() : null;
    }

    /**
     * Turns a colour spec into colour ints using a palette that must hold at least one entry. An
     * Integer below colors.length picks that palette entry. "light" or "dark" shifts the
     * brightness of the palette colour at the same position by 0.15, and "invert" inverts it, with
     * colors[0] used past the end of the palette. A "#" string is parsed only when the palette has
     * no slot at that position, and any other entry gives colors[0].
     */
    public static int[] parseColors(Object[] array, int[] colors) {
        // A null spec yields a one-entry array holding colors[0].
        if (array == null) return new int[]{colors[0]};
        int[] result = new int[array.length];

        for (int i = 0; i < array.length; i++) {
            int color = colors[0];

            if (array[i] instanceof Integer) {
                int value = (int) array[i];

                if (value < colors.length) {
                    color = colors[value];
                }
            } else if (array[i] instanceof String) {
                String value = array[i].toString().trim();

                if (value.equals("light")) {
                    // Example: palette {0xff0000} and spec [0, "dark", "#00ff00"] give red, red
                    // darkened by 0.15 because position 1 is past the palette, and the parsed
                    // green because position 2 also has no palette slot.
                    color = ColorUtils.setBrightness(i < colors.length ? colors[i] : colors[0], 0.15f);
                } else if (value.equals("dark")) {
                    color = ColorUtils.setBrightness(i < colors.length ? colors[i] : colors[0], -0.15f);
                } else if (value.equals("invert")) {
                    color = ColorUtils.invert(i < colors.length ? colors[i] : colors[0]);
                } else if (value.startsWith("#")) {
                    color = i < colors.length ? colors[i] : Color.parseColor(value);
                }
            }

            result[i] = color;
        }

        return result;
    }

    /**
     * An object counts as a piece when its tag holds a PieceView.
     */
    public static boolean isPiece(Object3D o) {
        return o.getTag() != null && o.getTag() instanceof PieceView;
    }

    /**
     * Generated pieces are the piece views that carry a "generated" attribute.
     */
    public static boolean isGeneratedPiece(Object3D o) {
        return isPiece(o) && ((PieceView) o.getTag()).hasAttribute("generated");
    }

    /**
     * Returns the grid size per axis for a bounding box, based on how its
     * coordinates align to multiples of SCALE / 4.
     *
     * @param box the bounding box
     * @return The grid size (x, y, z).
     */

    public static Vector3 getGridSize(Box3 box) {
        Vector3 size = new Vector3(SCALE);
        Vector3 min = box.min.clone().abs().round();
        Vector3 max = box.max.clone().abs().round();

        // For each axis the loop tries 8, 16, 24 and 32 against the rounded absolute min and max
        // modulo 32 and keeps the first match, reduced modulo 16 when that is non-zero. Example:
        // min.x of -40 gives 40 % 32 = 8 and size 8; 24 gives 24 % 16 = 8; 16 gives 0, so it stays
        // 16. An axis with no match keeps the default of 32.
        for (byte i = 0; i < 3; i++) {
            for (byte value = SCALE / 4; value <= SCALE; value += SCALE / 4) {
                if (!Mathf.isAlmostEquals(min.getValueAt(i) % SCALE, value) && !Mathf.isAlmostEquals(max.getValueAt(i) % SCALE, value))
                    continue;

                size.setValueAt(i, value % HALF_SCALE > 0 ? value % HALF_SCALE : value);
                break;
            }
        }

        return size;
    }

    /**
     * Moves a piece so that one of its "Snapping" markers meets the nearest "Snapping" marker on
     * another piece of the same class, with the two marker directions facing each other. The move
     * is undone if the new pose collides. Nothing happens when the view is null, has no markers or
     * no snapping marker, or when no marker pair lies within their combined radii.
     */
    public static void snapToClosestObject(final MainActivity activity, final PieceView pieceView) {
        if (pieceView == null) return;

        ArrayList<Marker> markers = pieceView.piece.getMarkers();
        if (markers == null) return;

        boolean hasSnapping = false;
        for (Marker marker : markers) {
            if (marker.name.equals("Snapping")) {
                hasSnapping = true;
                break;
            }
        }

        if (!hasSnapping) {
            return;
        }

        Vector3 center1 = new Vector3();
        Vector3 center2 = new Vector3();

        float shortestDistance = Float.MAX_VALUE;
        PieceView closestPieceView = null;
        Marker closestMarker1 = null;
        Marker closestMarker2 = null;

        for (Object3D object : activity.objects) {
            if (!isPiece(object)) continue;
            PieceView pv = (PieceView) object.getTag();
            ArrayList<Marker> markers2 = pv.piece.getMarkers();

            if (pieceView == pv || markers2 == null || pv.piece.getClass() != pieceView.piece.getClass())
                continue;

            // Skip pieces that are out of range.
            float distance = pieceView.colliderMesh.position.distanceTo(pv.colliderMesh.position);
            float addedRadius = pieceView.getRadius() + pv.getRadius();
            // Skips pieces whose bounding spheres are more than 4 * SCALE = 128 units apart;
            // centres 300 apart with radii 100 and 60 leave a gap of 140 and are skipped.
            if ((distance - addedRadius) > 4 * SCALE) continue;

            for (Marker m1 : markers) {
                if (!m1.name.equals("Snapping")) continue;

                for (Marker m2 : markers2) {
                    if (!m2.name.equals("Snapping")) continue;

                    // Both marker centres are taken into world space from each collider's position
                    // and rotation; center1 and center2 are reused as scratch vectors.
                    m1.getCenter(center1).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                    m2.getCenter(center2).transform(pv.colliderMesh.position, pv.colliderMesh.quaternion);
                    distance = center1.distanceTo(center2);

                    // A pair counts only if its centres lie within the two marker radii, and the
                    // closest such pair across all pieces wins.
                    if (distance < shortestDistance && distance <= m1.getRadius() + m2.getRadius()) {
                        shortestDistance = distance;
                        closestPieceView = pv;
                        closestMarker1 = m1;
                        closestMarker2 = m2;
                    }
                }
            }
        }

        if (closestPieceView == null) return;

        final Vector3 originalPosition = pieceView.colliderMesh.position.clone();
        final Quaternion originalQuaternion = pieceView.colliderMesh.quaternion.clone();

        closestMarker1.getCenter(center1).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        closestMarker2.getCenter(center2).transform(closestPieceView.colliderMesh.position, closestPieceView.colliderMesh.quaternion);

        // The up vectors and marker directions are rotated into world space so both orientations
        // are built in the same frame.
        Vector3 worldUp1 = new Vector3(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
        Vector3 worldUp2 = new Vector3(0, 1, 0).applyQuaternion(closestPieceView.colliderMesh.quaternion);
        Vector3 direction1 = closestMarker1.getDirection().applyQuaternion(pieceView.colliderMesh.quaternion);
        Vector3 direction2 = closestMarker2.getDirection().applyQuaternion(closestPieceView.colliderMesh.quaternion);
        // q1 undoes the orientation that faces the moving marker's direction, and q2 faces the
        // opposite of the target marker's direction, so their product turns the moving marker to
        // face the target.
        Quaternion q1 = new Quaternion().lookAt(direction1, worldUp1).inverse();
        Quaternion q2 = new Quaternion().lookAt(direction2.clone().negate(), worldUp2);

        // A temporary pivot at the moving marker carries the piece: the piece is parented to it,
        // the pivot takes the combined rotation and is moved onto the target marker, and the
        // piece's world pose is read back.
        Object3D o = new Object3D();
        o.position.copy(center1);
        Transform.worldPointToLocal(o.position, o.quaternion, pieceView.colliderMesh.position);
        o.quaternion.copy(q1).premultiply(q2);

        // The pivot moves to the target marker only after its rotation is set.
        o.position.copy(center2);

        Object3D parent = pieceView.colliderMesh.getParent();
        pieceView.colliderMesh.setParent(o);
        o.updateMatrix();

        pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
        pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);

        // Restoring the original parent leaves only the new world pose on the collider.
        pieceView.colliderMesh.setParent(parent);

        // A collision puts back the pose saved before snapping.
        if (activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh, true)) {
            pieceView.colliderMesh.position.copy(originalPosition);
            pieceView.colliderMesh.quaternion.copy(originalQuaternion);
        }

        // The view mesh is synced with the collider whether or not the snap was kept.
        pieceView.updateViewMeshTransform();
    }

    /**
     * Shortcut that returns the offset normalised to the 0 to 1 range of the texture.
     */
    public static void getTileOffset(Texture texture, int tileIndex, Vector2 offset) {
        getTileOffset(texture, tileIndex, true, offset);
    }

    /**
     * Tiles are 16 by 16 pixels, laid out row by row across the texture width. Example: width 256
     * fits 16 tiles per row, so tile 20 gives p = 320, x = 64 and y = floor(320 / 256) * 16 = 16
     * pixels, and normalising turns x into 0.25.
     */
    public static void getTileOffset(Texture texture, int tileIndex, boolean normalize, Vector2 offset) {
        float p = 16.0f * tileIndex;
        float width = texture.getWidth();
        float height = texture.getHeight();
        offset.x = (p % width) / (normalize ? width : 1);
        offset.y = (Mathf.floor(p / width) * 16.0f) / (normalize ? height : 1);
    }

    /**
     * Loads a piece's OBJ model once into piece.cachedGeometry, turning named sub-objects into
     * model geometry, studs and markers, and building bones from the markers that list groups. It
     * returns early when geometry is already cached, when there is no filename (character pieces
     * fall back to character.obj), or for a ContinuousTrackPiece.
     */
    public static void loadModelGeometry(final Piece piece) {
        String filename = piece.filename != null ? piece.filename : null;

        if (filename == null && piece instanceof CharacterPiece) {
            filename = "character.obj";
        }

        if (piece.cachedGeometry != null || filename == null || piece instanceof ContinuousTrackPiece) {
            return;
        }

        final ArrayList<Geometry> studs = new ArrayList<>(0);
        final Geometry geometry = new Geometry();
        final ArrayList<Marker> markers = new ArrayList<>(0);

        // The listener sorts raw objects by name prefix, and the code after the call uses its
        // results at once, so it relies on load running the listener before it returns.
        OBJLoader.load(piece.helper.context, "models/model/" + filename, new OBJLoader.OnObjectCreationListener() {
            @Override
            public Object3D onFinalizeObject(OBJParserState state, RawObject object) {
                if (object.name.startsWith("Stud")) {
                    Box3 box = new Box3().setFromArray(object.vertices.toArray());
                    Vector3 size = box.getSize();
                    Vector3 center = box.getCenter();

                    // The stud footprint is the x and z size of the stud object's box, truncated
                    // to short, with the piece's height; the result is null when studs are
                    // disabled.
                    Geometry stud = piece.helper.createStudGeometry((short) size.x, piece.height, (short) size.z);

                    if (stud != null) {
                        stud.setTag(center);
                        // Only x and z are moved, so the height set by mergeStudGeometry is kept,
                        // and the stored centre lets mergeStudGeometries cast its ray from the
                        // right spot.
                        studs.add(stud.translate(center.x, 0, center.z));
                    }
                } else if (object.name.startsWith("Marker")) {
                    markers.add(new Marker(object.name, object.vertices));
                } else if (object.name.startsWith("Model")) {
                    object.createGeometry(geometry);

                    // Each "Model" object overwrites the flag, so the last one's "Reflect" suffix
                    // decides the reflection material.
                    if (piece instanceof BaseModelPiece) {
                        ((BaseModelPiece) piece).setUseReflectionMaterial(object.name.endsWith("Reflect"));
                    }
                }

                return null;
            }
        });

        // Studs are merged after the model exists, so their rays find its faces, and before bones,
        // so the bone index array sized below covers them too.
        PieceHelper.mergeStudGeometries(geometry, studs);

        if (piece instanceof BaseModelPiece && !markers.isEmpty()) {
            // The markers' natural order decides which bone index each one gets.
            Collections.sort(markers);
            final BaseModelPiece modelPiece = (BaseModelPiece) piece;
            modelPiece.setMarkers(markers);

            // Each marker with groups takes the next bone index in sorted order; sorted markers A
            // without groups, then B and C with groups, give B bone 0 and C bone 1.
            byte bonesCount = 0;
            for (Marker marker : markers) {
                if (marker.groups != null) {
                   marker.boneIndex = bonesCount ++;
                }
            }

            if (bonesCount > 0) {
                Bone[] bones = new Bone[bonesCount];

                // One bone index per group entry, where -1 means not bound to any bone.
                float[] boneIndices = new float[geometry.groups.length()];
                Arrays.fill(boneIndices, -1);
                geometry.boneIndices.put(boneIndices);

                for (Marker marker : markers) {
                    if (marker.groups != null) {
                        for (int i = 0, il = geometry.groups.length(); i < il; i++) {
                            // Every entry whose group the marker lists is bound to that marker's
                            // bone, and a MERGE_GROUP marker also moves coincident vertices into
                            // the entry's group.
                            if (ArrayUtils.contains(marker.groups, (byte) geometry.groups.get(i))) {
                                geometry.boneIndices.put(i, marker.boneIndex);
                                if (marker.tag.equals("MERGE_GROUP")) mergeGroup(geometry, i);
                            }
                        }

                        Bone bone = new Bone();

                        // A bone takes the marker centre only when the marker has no vertices;
                        // otherwise it keeps the Bone's initial position.
                        if (marker.vertices == null) {
                            marker.getCenter(bone.position);
                        }

                        bones[marker.boneIndex] = bone;
                    }
                }

                // A child's parent bone is the marker whose groups contain the child's
                // parentIndex; if several match, the last one in sorted order wins.
                for (Marker child : markers) {
                    if (child.parentIndex != -1) {
                        for (Marker parent : markers) {
                            if (child != parent && ArrayUtils.contains(parent.groups, child.parentIndex)) {
                                bones[child.boneIndex].setParentIndex((short) parent.boneIndex);
                            }
                        }
                    }
                }

                // This runs only after every parent index has been set.
                Transform.bonesToLocalSpace(bones);
                geometry.setBones(bones);
                geometry.boneIndices.setNeedsUpdate(true);
            }
        }

        // Geometry is cached even without markers or bones, so later calls return early.
        piece.cachedGeometry = geometry;
    }

    /**
     * Gets the counterpart of the piece with the opposite mirrored state,
     * creating the mirrored version if needed.
     *
     * @param piece the piece to look up
     * @return The counterpart piece, or the given piece if there is none.
     */

    public Piece getMirrorPieceFor(Piece piece) {
        // Names are compared without "-mirrored", so "x" and "x-mirrored" pair up when their
        // mirrored states differ and the candidate can mirror.
        final String givenPieceName = piece.getName().replace("-mirrored", "");

        for (Piece p : pieces) {
            if (p.canMirror() && givenPieceName.equals(p.getName().replace("-mirrored", "")) && piece.isMirrored() != p.isMirrored()) {
                return p;
            }
        }

        // Without a counterpart, an unmirrored piece that can mirror and has an id below
        // MAX_PIECE_ID is cloned as its mirror, e.g. id 42 becomes 10042, the same id getPieceById
        // would build. A mirrored piece without a partner is returned unchanged.
        if (!piece.isMirrored() && piece.canMirror() && piece.id < MAX_PIECE_ID) {
            piece = piece.clone();
            piece.type = piece.type + "-mirrored";
            piece.id = (short) (piece.id + MAX_PIECE_ID);
            pieces.add(piece);
            return piece;
        }

        return piece;
    }

    /**
     * Reflects a view across the plane x = centerX, covering decal vertices, collider position and
     * rotation. Decals of non-instanced views are mirrored in world space and brought back into
     * the collider's local space afterwards. Decals of instanced views are mirrored in their local
     * space, then copy the collider's new pose.
     */
    public static PieceView mirrorPiece(final PieceView pieceView, final float centerX) {
        if (pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> children = (ArrayList<Object3D>) pieceView.getAttribute("decals");
            Vector3 vector = new Vector3();

            for (Object3D child : children) {
                Geometry geometry = child.getGeometry();

                for (int j = 0; j < geometry.vertices.count(); j++) {
                    vector.fromArrayBuffer(geometry.vertices, j);

                    if (!pieceView.useInstancedMesh) {
                        vector.transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                        // This computes x' = 2 * centerX - x; centerX 10 and x 4 give 16.
                        vector.x = (vector.x - centerX) * -1 + centerX;
                    } else {
                        vector.x *= -1;
                    }

                    geometry.vertices.set(j, vector.x, vector.y, vector.z);
                }

                // A reflection reverses triangle winding, so the buffers are flipped and normals
                // recomputed after the vertices move.
                geometry.flipArrayBuffers();
                geometry.computeVertexNormals();
            }
        }

        // Uses the same reflection formula as the decal vertices.
        pieceView.colliderMesh.position.x = (pieceView.colliderMesh.position.x - centerX) * -1 + centerX;

        Vector3 up = Vector3.up.clone();
        Vector3 forward = Vector3.forward.clone();
        Vector3 right = Vector3.right.clone();
        // The piece may adjust the three axes before the rotation is mirrored about them.
        pieceView.piece.onMirror(pieceView, up, forward, right);

        Transform.mirrorQuaternion(pieceView.colliderMesh.quaternion, up, forward, right);

        // This second decal pass runs after the collider has its mirrored pose, so decals are
        // placed relative to the new pose.
        if (pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> children = (ArrayList<Object3D>) pieceView.getAttribute("decals");

            for (Object3D child : children) {
                if (!pieceView.useInstancedMesh) {
                    Transform.geometryToLocalSpace(pieceView.colliderMesh, child.getGeometry());
                } else {
                    child.position.copy(pieceView.colliderMesh.position);
                    child.quaternion.copy(pieceView.colliderMesh.quaternion);
                }
            }
        }

        return pieceView;
    }

    /**
     * True only when enabled and the device supports GLES3.
     */
    public boolean isUseInstancedMesh() {
        return useInstancedMesh && GLCapabilities.supportsGLES3;
    }

    public void setUseInstancedMesh(boolean value) {
        useInstancedMesh = value;
    }

    /**
     * Builds the material and mesh for a group from the first view added to it. Later views of the
     * group reuse them, so settings such as transparency, palette or texture come from that first
     * view. The mesh is added to scene, which must already be set.
     */
    private void createInstancedMesh(String groupId, PieceView pieceView) {
        InstancedMeshMaterial material = new InstancedMeshMaterial();
        material.setShading(Material.Shading.GOURAUD);
        material.setSpecularColor(0x606060);
        material.setShininess(30);

        if (pieceView.piece instanceof TextureBrickPiece) {
            material.setSpecularColor(0x303030);
            material.setTransparent(((TextureBrickPiece) pieceView.piece).isTransparent());
            material.setTexture(bricksTexture);
        } else if (pieceView.piece instanceof ModelPiece) {
            ModelPiece modelPiece = (ModelPiece) pieceView.piece;

            if (modelPiece.colors != null) {
                // Palette {0xffffff} makes index entries and fallbacks white.
                material.setColors(parseColors(modelPiece.colors, new int[]{0xffffff}));
            }

            if (!modelPiece.isBackfaceCulling()) {
                material.setFaceCulling(Material.FaceCulling.NONE);
            }
        } else if (pieceView.piece instanceof TransformablePiece) {
            ContentValues values = (ContentValues) pieceView.getAttribute("config");

            // A tex_id above 0 selects the tilemap with repeated tiles and high precision;
            // otherwise the material has no texture.
            int texId = values.getInt("tex_id");

            if (texId > 0) {
                material.setTexture(tilemapTexture);
                material.setTileRepeat(true);
                material.setPrecision(Material.Precision.HIGHP);
            }
        }

        // The mesh uses the piece definition's geometry, shared by every view of the group.
        Geometry geometry = pieceView.piece.getGeometry();
        InstancedGeometry instancedGeometry = new InstancedGeometry(geometry);
        InstancedMesh instancedMesh = new InstancedMesh(instancedGeometry, material);
        instancedMesh.setCullDistanceIndex(1);

        instancedMeshes.put(groupId, instancedMesh);

        scene.addChild(instancedMesh);
    }

    /**
     * Instanced views are grouped by key: the piece type, plus "-transparent" for transparent
     * texture bricks, "-" and the filename for models, or "-texture" or "-color" for
     * transformables. A model of type "model" with file car.obj gets the key "model-car.obj".
     * Textured groups place sub-meshes by tile offset, and untextured groups by the view's first
     * colour.
     */
    public void addToScene(PieceView pieceView, boolean pending) {
        DecalUtils.addTo(pieceView);

        Piece piece = pieceView.piece;

        if (pieceView.useInstancedMesh) {
            Object3D o = pieceView.colliderMesh;
            Vector2 offset = new Vector2();

            // Views without a scale attribute use unit scale, and for transformable pieces
            // getScale also receives this vector along with the config.
            Vector3 scale = pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale")
                    : new Vector3(1, 1, 1);
            String groupId = piece.type;

            if (piece instanceof TextureBrickPiece) {
                TextureBrickPiece tbp = (TextureBrickPiece) piece;
                PieceHelper.getTileOffset(bricksTexture, tbp.getTileIndex(), offset);
                groupId += (tbp.isTransparent() ? "-transparent" : "");
            } else if (piece instanceof ModelPiece) {
                groupId += "-" + piece.filename;
            } else if (piece instanceof TransformablePiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                groupId += "-" + (config.getInt("tex_id") > 0 ? "texture" : "color");
                ((TransformablePiece) piece).getScale(config, scale);

                int texId = config.getInt("tex_id");
                PieceHelper.getTileOffset(tilemapTexture, texId, offset);
            }

            // Create a new InstancedMesh if necessary.
            if (!instancedMeshes.containsKey(groupId)) {
                createInstancedMesh(groupId, pieceView);
            }

            InstancedMesh instancedMesh = instancedMeshes.get(groupId);
            boolean hasTexture = ((MeshMaterial) instancedMesh.getMaterial()).getTexture() != null;

            // Without pending, the sub-mesh id is assigned at once and decals follow; with
            // pending, the view is stored as the sub-mesh tag so addPendingMeshesToScene can
            // assign its id later.
            if (!pending) {
                pieceView.subMeshId = hasTexture ?
                        instancedMesh.addSubMesh(offset, o.position, o.quaternion, scale) :
                        instancedMesh.addSubMesh(pieceView.colors[0], o.position, o.quaternion, scale);
                DecalUtils.updateTransform(pieceView);
            } else {
                if (!pendingSubMeshes.containsKey(groupId)) {
                    pendingSubMeshes.put(groupId, new ArrayList<SubMesh>());
                }

                SubMesh subMesh = hasTexture ?
                        new SubMesh(offset, o.position, o.quaternion, scale) :
                        new SubMesh(pieceView.colors[0], o.position, o.quaternion, scale);
                subMesh.setTag(pieceView);
                pendingSubMeshes.get(groupId).add(subMesh);
            }

            // This is set in both paths, so removeFromScene can find the mesh even for a queued
            // view.
            pieceView.instancedMesh = instancedMesh;

            // Dropping the view's own mesh leaves the instanced mesh as the only thing that draws
            // the view, which is also how removeFromScene tells the two cases apart.
            if (pieceView.viewMesh != null) {
                pieceView.viewMesh.remove();
                pieceView.viewMesh = null;
            }
        } else {
            // Non-instanced views add their own mesh to the scene.
            scene.addChild(pieceView.viewMesh);
        }
    }

    public void addToScene(PieceView pieceView) {
        addToScene(pieceView, false);
    }

    /**
     * An instanced view loses its sub-mesh, and any other view has its mesh detached. Clearing the
     * collider tag makes isPiece false for it afterwards.
     */
    public void removeFromScene(PieceView pieceView) {
        DecalUtils.removeFrom(pieceView);

        if (pieceView.viewMesh == null && pieceView.instancedMesh != null) {
            pieceView.instancedMesh.removeSubMesh(pieceView.subMeshId);
        } else if (pieceView.viewMesh != null) {
            pieceView.viewMesh.remove();
        }

        pieceView.colliderMesh.setTag(null);
    }

    /**
     * Adds the queued sub-meshes in one batch per group, then copies each new id back to its view,
     * updates decals and drops the tag reference. Every queued key got its mesh in addToScene, and
     * clearInstancedMeshes empties the queue whenever it removes meshes, so the lookup always
     * finds one.
     */
    public void addPendingMeshesToScene() {
        for (String groupId : pendingSubMeshes) {
            ArrayList<SubMesh> subMeshes = pendingSubMeshes.get(groupId);
            instancedMeshes.get(groupId).addSubMeshes(subMeshes);

            for (SubMesh subMesh : subMeshes) {
                PieceView pieceView = (PieceView) subMesh.getTag();
                pieceView.subMeshId = subMesh.getId();
                DecalUtils.updateTransform(pieceView);
                subMesh.setTag(null);
            }
        }

        // Emptying the queue prevents the same sub-meshes from being added twice.
        pendingSubMeshes.clear();
    }

    /**
     * Drops queued sub-meshes and empties every instanced mesh. With remove set, the group map is
     * emptied too, so the next addToScene builds new meshes.
     */
    public void clearInstancedMeshes(boolean remove) {
        pendingSubMeshes.clear();

        for (int i = 0; i < instancedMeshes.size(); i++) {
            instancedMeshes.valueAt(i).clear();
        }

        if (remove) {
            instancedMeshes.clear();
        }
    }

    public void clearInstancedMeshes() {
        clearInstancedMeshes(false);
    }

    public Object3D getScene() {
        return scene;
    }

    public void setScene(Object3D scene) {
        this.scene = scene;
    }

    public static void setPiecesVisibleByType(MainActivity activity, String type, boolean visible) {
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();

            // Types must match exactly, so "-mirrored" pieces don't match their base type.
            if (pieceView.piece.getType().equals(type)) {
                pieceView.setVisible(visible);
            }
        }
    }

    /**
     * Nearest view by collider position; ties keep the earlier view, and an empty list gives null.
     */
    public static PieceView findClosestPiece(Vector3 vector, ArrayList<PieceView> pieces) {
        float distance;
        float shortestDistance = Float.MAX_VALUE;
        PieceView result = null;

        for (PieceView piece : pieces) {
            distance = vector.distanceTo(piece.colliderMesh.position);

            if (distance < shortestDistance) {
                shortestDistance = distance;
                result = piece;
            }
        }

        return result;
    }

    /**
     * Counts the pieces reachable through "connectedPieces" attributes, not counting the start.
     * The set of visited collider ids stops cycles: with links A to B, B to C and C to A, starting
     * at A gives 2.
     */
    public static int countConnectedPieces(PieceView current) {
        return countConnectedPieces(current, new ArrayIntSet());
    }

    private static int countConnectedPieces(PieceView current, ArrayIntSet children) {
        // The id is recorded before the early return, so a view without connections still counts
        // as visited.
        children.put(current.colliderMesh.id);
        int count = 0;

        if (!current.hasAttribute("connectedPieces")) {
            return 0;
        }

        ArrayList<PieceView> connectedPieces = (ArrayList<PieceView>) current.getAttribute("connectedPieces");

        for (PieceView pv : connectedPieces) {
            if (children.contains(pv.colliderMesh.id) || pv == current) continue;
            // Each unvisited neighbour adds itself plus everything reachable from it that hasn't
            // been visited yet.
            count += countConnectedPieces(pv, children) + 1;
        }

        return count;
    }

    /**
     * Gives the group of the vertex at index to every other vertex at the same position within
     * isAlmostEquals tolerance, so coincident vertices share one group. Vertices and groups are
     * indexed alike, one group value per vertex.
     */
    private static void mergeGroup(Geometry geometry, int index) {
        float mx = geometry.vertices.getX(index);
        float my = geometry.vertices.getY(index);
        float mz = geometry.vertices.getZ(index);
        float mg = geometry.groups.get(index);
        int i = 0;
        int il = geometry.groups.count();

        while (i < il) {
            if (i != index) {
                float x = geometry.vertices.getX(i);
                float y = geometry.vertices.getY(i);
                float z = geometry.vertices.getZ(i);

                if (Mathf.isAlmostEquals(mx, x) && Mathf.isAlmostEquals(my, y) && Mathf.isAlmostEquals(mz, z)) {
                    geometry.groups.put(i, mg);
                }
            }

            i ++;
        }
    }

    /**
     * The bevel is 8 when both sides are at least one SCALE (32), otherwise 4; 32 by 16 gives 4.
     */
    protected static short getBevelSize(short width, short length) {
        return width >= 32 && length >= 32 ? (short) 8 : (short) 4;
    }

}
