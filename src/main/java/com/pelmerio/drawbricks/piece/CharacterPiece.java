/*
 * Defines a configurable character piece that loads a skinned model, builds its skin texture from
 * head and body tile strips, and attaches equipment meshes with matching idle and walk animations.
 * Edits from the editor dialog are held in the inherited values map as pending overrides of the
 * stored skin, equipments and enemy flag. onConfigChanged applies them to the piece view's mesh
 * and material, copies what is left into the view's "config" attribute, and then empties values.
 * createMesh, createMaterial and updateSkinnedMesh read those pending values first and fall back
 * to the stored fields.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.AnimationLoader;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.building.BuildingUtils;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.contentdialog.CharacterEditorDialog;
import com.ss.union.game.sdk.v.ad.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class CharacterPiece extends ConfigurablePiece implements BaseModelPiece {
    /**
     * The character's current move speed.
     */
    private short moveSpeed = 2100;
    /**
     * The character's current jump speed.
     */
    private short jumpSpeed = 1280;
    /**
     * The character's base hit points.
     */
    private byte baseHP = 100;
    /**
     * Stored flags and data; the dialog and onConfigChanged treat entries in values as per-view
     * overrides of these.
     */
    private boolean enemy = false;
    private String[] skin;
    private Texture texture;
    private int[] equipments;

    public CharacterPiece(PieceHelper helper) {
        // Characters use a capsule collider, can't go into vehicles, and don't open their dialog
        // when the piece is selected.
        super(helper);

        colliderType = ColliderType.CAPSULE;
        canBeUsedInVehicle = false;
        showContentDialogOnPieceSelection = false;
    }

    /**
     * Left empty, so requests to change these flags have no effect on a character.
     */
    @Override
    public void setUseReflectionMaterial(boolean value) {
    }

    @Override
    public void setCanBeUsedInVehicle(boolean value) {
    }

    /**
     * Obtains the character's current move speed.
     */
    public short getMoveSpeed() {
        return moveSpeed;
    }

    /**
     * Sets the character's current move speed.
     */
    public void setMoveSpeed(int value) {
        // Narrowing cast: values outside the short range wrap instead of being clamped.
        moveSpeed = (short) value;
    }

    /**
     * Obtains the character's current jump speed.
     */
    public short getJumpSpeed() {
        return jumpSpeed;
    }

    /**
     * Sets the character's current jump speed.
     */
    public void setJumpSpeed(int value) {
        jumpSpeed = (short) value;
    }

    /**
     * Obtains the character's base hit point.
     */
    public byte getBaseHP() {
        return baseHP;
    }

    /**
     * Sets the character's base hit point.
     */
    public void setBaseHP(int value) {
        // Narrowing cast to byte: a value such as 200 is stored as -56, because only -128 to 127
        // fit.
        baseHP = (byte) value;
    }

    public String[] getSkin() {
        return skin;
    }

    public void setSkin(String[] names) {
        skin = names;
    }

    public int[] getEquipments() {
        return equipments;
    }

    public void setEquipments(int[] values) {
        equipments = values;
    }

    public boolean isEnemy() {
        return enemy;
    }

    public void setEnemy(boolean value) {
        enemy = value;
    }

    @Override
    public Geometry getGeometry() {
        // Built once and cached, so later calls return the same geometry with its bones and
        // animations.
        if (cachedGeometry == null) {
            if (skin == null) {
                // With no skin, the model is a JSON file and its animation set is named by the
                // matching character entry; if that entry is missing, the geometry has no
                // animations.
                cachedGeometry = (Geometry) JSONLoader.load(helper.context, "models/character/" + filename);

                final JSONObject characterObject = BuildingUtils.getCharacterJSONObject(helper.context, FileUtils.getBasename(filename));
                if (characterObject != null) {
                    final Bone[] bones = cachedGeometry.getBones();
                    final Animation[] animations = AnimationLoader.load(helper.context, R.style.LG_Theme_Activity_Translucent, characterObject.optString("animation"), bones);
                    cachedGeometry.setAnimations(animations);
                }
            } else {
                // This call must fill cachedGeometry, which the lines below use.
                PieceHelper.loadModelGeometry(this);

                final Bone[] bones = cachedGeometry.getBones();
                // Markers tied to a bone rename that bone, so marker names can be used to find
                // bones; a boneIndex of -1 means the marker has no bone.
                for (Marker marker : markers) {
                    if (marker.boneIndex != -1) {
                        bones[marker.boneIndex].setName(marker.name);
                    }
                }

                final Animation[] animations = AnimationLoader.load(helper.context, R.style.LG_Theme_Activity_Translucent, "character", bones);
                cachedGeometry.setAnimations(animations);
            }
        }

        return cachedGeometry;
    }

    @Override
    public Mesh createMesh(Material material) {
        // Skinned characters get equipment and weapon animations added; other models are only
        // posed in their idle animation.
        final SkinnedMesh mesh = new SkinnedMesh(getGeometry(), material);
        if (skin != null) {
            updateSkinnedMesh(mesh);
        } else {
            mesh.pose("idle");
        }

        return mesh;
    }

    @Override
    public Material createMaterial(int... colors) {
        MeshMaterial material = (MeshMaterial) super.createMaterial();
        // The geometry tag selects the coloring: a JSONArray gives per-part colors, a String is a
        // base64 image used as a transparent texture, and anything else uses a generated skin
        // texture tinted by colors[0].
        Object tag = getGeometry().getTag();
        if (tag instanceof JSONArray) {
            material.setColors(JSONUtils.jsonArrayToIntArray((JSONArray) tag));
        } else if (tag instanceof String) {
            if (texture == null) {
                // Decoded once and kept in the field, so every material made from this piece
                // shares one texture.
                texture = new Texture(ImageUtils.base64Decode(tag.toString()));
                texture.setFilter(Filter.NEAREST);
            }

            material.setTexture(texture);
            material.setTransparent(true);
        } else {
            // A pending skin override gets a new texture each time and is not cached, while the
            // stored skin's texture is built once and reused.
            final String[] skin = values.containsKey("skin") ? values.getStringArray("skin") : null;
            if (skin != null) {
                material.setTexture(createSkinTexture(helper.context, skin));
            } else {
                if (texture == null)
                    texture = createSkinTexture(helper.context, this.skin);

                material.setTexture(texture);
            }
            material.setTextureCombine(Material.TextureCombine.MIX);
            material.setColor(colors[0]);
        }

        return material;
    }


    /**
     * Rebuilds equipment children and the animation set from the current equipment list, so it can
     * run again on a mesh that already has equipment.
     */
    public void updateSkinnedMesh(SkinnedMesh mesh) {
        Object3D object;

        // Walks backwards so that removing a child doesn't shift children not yet visited.
        for (int i = mesh.getChildCount() - 1; i >= 0; i--) {
            object = mesh.getChildAt(i);
            if (object.getTag() instanceof Equipment) {
                mesh.removeChild(object);
            }
        }

        mesh.pose();

        boolean hasWeaponEquipment = false;
        // Animations are loaded fresh on each call, so the renames below never touch an earlier
        // set.
        Animation[] animations = AnimationLoader.load(helper.context, R.style.LG_Theme_Activity_Translucent, "character", mesh.getBones());
        // Pending equipments in values win over the stored list; ids with no known equipment are
        // skipped.
        int[] equipments = values.containsKey("equipments") ? values.getIntArray("equipments") : this.equipments;
        if (equipments != null && equipments.length > 0) {
            Equipment equipment;
            for (int equipmentId : equipments) {
                equipment = helper.getEquipmentById(equipmentId);
                if (equipment != null) {
                    if (!hasWeaponEquipment && (equipment.category == Equipment.Category.GUN || equipment.category == Equipment.Category.MELEE_WEAPON)) {
                        hasWeaponEquipment = true;
                    }

                    mesh.addChild(equipment.createMesh(mesh));
                }
            }

            if (hasWeaponEquipment) {
                Animation animation, idleWithWeaponAnimation = null, walkWithWeaponAnimation = null;
                String animationName;
                for (int i = 0, l = animations.length; i < l; i++) {
                    animation = animations[i];
                    animationName = animation.getName();
                    if (animationName.equals("idle_with_weapon")) {
                        idleWithWeaponAnimation = animation;
                    } else if (animationName.equals("walk_with_weapon")) {
                        walkWithWeaponAnimation = animation;
                    }
                }

                // The plain idle and walk clips are removed before the weapon clips are renamed;
                // in the other order this loop would also delete the renamed clips.
                for (int i = animations.length - 1; i >= 0; i--) {
                    animation = animations[i];
                    animationName = animation.getName();
                    if (animationName.equals("idle") || animationName.equals("walk"))
                        animations = ArrayUtils.remove(animations, i, 1);
                }

                // After renaming, pose("idle") and later walk playback pick the weapon versions
                // without callers knowing the real clip names.
                idleWithWeaponAnimation.setName("idle");
                walkWithWeaponAnimation.setName("walk");
            }
        }

        mesh.animationSet.setAnimations(animations);
        mesh.pose("idle");
    }

    @Override
    public boolean isUseSettingsTool() {
        return skin != null;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onDialogConfirmCallback) {
        final CharacterEditorDialog dialog = new CharacterEditorDialog(activity);
        dialog.setColor(pieceView.colors[0]);

        // The dialog opens with pending overrides if any exist, otherwise with the stored values.
        final boolean isEnemy = values.getBoolean("enemy", enemy);
        dialog.setEnemy(isEnemy);

        final String[] skin = values.containsKey("skin") ? values.getStringArray("skin") : this.skin;
        dialog.setSkin(skin);

        final int[] equipments = values.containsKey("equipments") ? values.getIntArray("equipments") : this.equipments;
        dialog.setEquipments(equipments);

        dialog.setOnConfirmListener(d -> {
            // Skin and equipments are always written, even when unchanged; onConfigChanged removes
            // them again when they match the stored values.
            values.put("skin", dialog.getSkin());
            values.put("equipments", dialog.getEquipments());

            // Enemy is kept in values only when it differs from the stored flag, so values holds
            // only real overrides.
            values.remove("enemy");
            if (dialog.isEnemy() && !enemy) {
                values.put("enemy", true);
            } else if (!dialog.isEnemy() && enemy) {
                values.put("enemy", false);
            }

            if (onDialogConfirmCallback != null) {
                onDialogConfirmCallback.run();
            }

            return true;
        });

        return dialog;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        String[] skin = values.getStringArray("skin");
        int[] equipments = values.getIntArray("equipments");

        // Drops overrides equal to the stored data, comparing both skin names and the full
        // equipment array, so unchanged views keep no config and reuse the cached texture.
        if (skin[0].equals(this.skin[0]) && skin[1].equals(this.skin[1])) {
            values.remove("skin");
        }

        if (Arrays.equals(equipments, this.equipments)) {
            values.remove("equipments");
        }

        final SkinnedMesh mesh = (SkinnedMesh) pieceView.viewMesh;
        final MeshMaterial material = (MeshMaterial) mesh.getMaterial();
        Texture prevTexture = material.getTexture();
        // The previous texture is destroyed unless it is the shared cached texture, which other
        // materials may still use.
        if (prevTexture != texture) {
            prevTexture.onDestroy();
        }

        Texture newTexture = values.containsKey("skin") ? createSkinTexture(helper.context, skin) : texture;
        material.setTexture(newTexture);

        // Runs while values still holds any equipment override, since updateSkinnedMesh reads it.
        updateSkinnedMesh(mesh);

        if (!values.isEmpty()) {
            // A clone is stored because values is cleared below and used again for the next edit.
            pieceView.setAttribute("config", values.clone());
        } else {
            pieceView.removeAttribute("config");
        }

        helper.getActivity().render();

        values.clear();
    }

    /**
     * Builds a 512×512 atlas from a head strip and a body strip of square tiles, each side equal
     * to the head image height; tile k is read at x = k × size and drawn at the given column and
     * row. The 6 head and 10 body entries fill each cell of the 4×4 grid once, so with size 128
     * the grid covers the atlas exactly.
     */
    public static Texture createSkinTexture(Context context, String[] skin) {
        // Load textures
        final Bitmap headTexture = ImageUtils.getBitmapFromAsset(context, "textures/character/" + skin[0] + ".png");
        final Bitmap bodyTexture = ImageUtils.getBitmapFromAsset(context, "textures/character/" + skin[1] + ".png");

        Bitmap texture = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        int size = headTexture.getHeight();

        // Each entry: source tile index, destination column, destination row
        byte[][] headCopy = {
                {0, 0, 0},
                {1, 1, 0},
                {2, 2, 0},
                {3, 3, 0},
                {4, 0, 1},
                {5, 3, 3}
        };

        for (byte[] copy : headCopy) {
            // copy returns the bitmap to keep using, so the result is assigned back each time.
            texture = ImageUtils.copy(texture, headTexture, copy[0] * size, 0, copy[1] * size, copy[2] * size, size, size);
        }

        // The source bitmap is no longer needed once its tiles are copied, so its pixel memory is
        // released at once.
        headTexture.recycle(); // Clear buffer

        byte[][] bodyCopy = {
                {0, 1, 1},
                {1, 2, 1},
                {2, 3, 1},
                {3, 0, 2},
                {4, 1, 2},
                {5, 2, 2},
                {6, 3, 2},
                {7, 0, 3},
                {8, 1, 3},
                {9, 2, 3}
        };

        for (byte[] copy : bodyCopy) {
            // Body tiles use the size taken from the head image, so both strips must share one
            // tile height.
            texture = ImageUtils.copy(texture, bodyTexture, copy[0] * size, 0, copy[1] * size, copy[2] * size, size, size);
        }

        bodyTexture.recycle(); // Clear buffer

        final Texture skinTexture = new Texture(texture);
        skinTexture.setFilter(Filter.NEAREST);

        return skinTexture;
    }

    /**
     * Measures the bounding box of the vertices bound to the bone named "Head", using the
     * positions as stored in the geometry; if no such bone exists the search uses -1.
     */
    public Vector3 getHeadSize() {
        final Geometry geometry = getGeometry();
        final Bone[] bones = geometry.getBones();
        int headIndex = -1;

        for (int i = 0, l = bones.length; i < l; i++) {
            if (bones[i].getName().equals("Head")) {
                headIndex = i;
                break;
            }
        }

        final Box3 headBoundingBox = new Box3();
        final Vector3 worldVertex = new Vector3();
        for (int i = 0; i < geometry.vertices.count(); i++) {
            if (geometry.boneIndices.get(i) == headIndex) {
                headBoundingBox.expand(worldVertex.fromArrayBuffer(geometry.vertices, i));
            }
        }

        return headBoundingBox.getSize();
    }

    @Override
    public void setColors(Object[] colors) {
    }

    @Override
    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    @Override
    public String getName() {
        // For a skinned character the name keeps only the digits of each skin name; for example
        // skin {"head3", "body12"} gives type + "-3_12".
        return type + "-" + (skin != null ? skin[0].replaceAll("[^0-9]+", "") + "_" + skin[1].replaceAll("[^0-9]+", "") : getFilenameWithoutExtension());
    }

    @Override
    public ConfigurablePiece saveState() {
        // Nothing is copied on save; restoring just discards pending overrides.
        return this;
    }

    @Override
    public ConfigurablePiece restoreState() {
        values.clear();
        return this;
    }
}
