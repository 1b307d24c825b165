/*
 * Describes one equippable item read from a JSON entry, and builds its render mesh, material and
 * collision shapes from an OBJ model on demand. getInstance scans the raw equipment list for a
 * matching id. createMesh calls createGeometry, which loads the model only once: it splits the
 * named objects into model geometry and markers and turns "ColliderShape" markers into convex
 * polyhedron shapes. createMesh also calls createMaterial, which builds a 2x2 colour texture once.
 * The mesh is tagged with this Equipment and attached to the Head or HandR bone of the given
 * skinned mesh, at a spot taken from the markers of a reference character piece. getMarkerByName
 * and colliderShapes hold data only after createGeometry has run.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Equipment {
    public enum Section {
        HEAD,
        HAND_R
    }
    
    public enum Category {
        ACCESSORY,
        MELEE_WEAPON,
        GUN
    }
    
    public enum GunType {
        HANDGUN,
        SHOTGUN
    }
    
    public final Section section;
    public final Category category;
    public final GunType gunType;
    public final byte damage;
    public final short id;
    private final String filename;
    /**
     * Colours read from the JSON entry; only the first four are used, as the pixels of the 2x2
     * texture.
     */
    private final int[] colors;
    private final PieceHelper helper;
    /**
     * Non-null once createGeometry has run; markers and colliderShapes are filled in the same
     * pass, so this field also marks whether the model is loaded.
     */
    private Geometry cachedGeometry;
    private Texture texture;
    private ArrayList<Marker> markers;
    public Shape[] colliderShapes;
    
    public Equipment(PieceHelper helper, JSONObject jsonObject) throws JSONException {
        this.helper = helper;
        this.filename = jsonObject.getString("filename");
        // valueOf throws IllegalArgumentException for an unknown name, and that is not a
        // JSONException, so the catch blocks in getInstance do not handle it.
        this.section = Section.valueOf(jsonObject.getString("section"));
        this.category = Category.valueOf(jsonObject.getString("category"));
        this.gunType = jsonObject.has("gunType") ? GunType.valueOf(jsonObject.getString("gunType")) : null;
        // Narrowed to byte, so a value above 127 wraps: for example, 200 is stored as -56.
        this.damage = (byte) (jsonObject.has("damage") ? jsonObject.getInt("damage") : 0);
        // Narrowed to short, as damage is narrowed to byte.
        this.id = (short) jsonObject.getInt("id");
        this.colors = JSONUtils.jsonArrayToColorArray(jsonObject.getJSONArray("colors"));
    }
    
    public static Equipment getInstance(PieceHelper helper, int id) {
        try {
            // Reads and parses the whole list again on every call and returns the first entry with
            // the matching id. An entry that fails to parse is logged and skipped, and the result
            // is null if no entry matches or the file fails to parse.
            JSONArray jsonArray = new JSONArray(FileUtils.readString(helper.context, R.raw.equipment_list));
            for (int i = 0, l = jsonArray.length(); i < l; i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.getInt("id") == id) return new Equipment(helper, jsonObject);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public Material createMaterial() {
        if (texture == null) {
            // Pixel index is y * 2 + x, written to row 1 - y, so colors[0] and colors[1] go to row
            // 1 and colors[2] and colors[3] to row 0; missing colours become 0.
            final DataTexture dataTexture = new DataTexture(2, 2, Format.RGBA8);
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 2; x++) {
                    int index = y * 2 + x;
                    dataTexture.setPixel(x, 2 - y - 1, index < colors.length ? colors[index] : 0);
                }
            }
            // The texture is cached and shared by every later material, while each call still
            // returns a new material.
            texture = dataTexture;
        }
        MeshGouraudMaterial material = new MeshGouraudMaterial(texture);
        material.setSpecularColor(0x606060);
        material.setShininess(30f);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setTransparent(true);
        return material;
    }
    
    public Geometry createGeometry() {
        if (cachedGeometry == null) {
            final Geometry modelGeometry = new Geometry();
            final ArrayList<Marker> markers = new ArrayList<>(0);
            // The listener returns null for every object. Objects whose names start with "Marker"
            // become markers, those starting with "Model" are written into the one modelGeometry,
            // and all others are dropped.
            OBJLoader.load(helper.context, "models/equipment/" + filename, new OBJLoader.OnObjectCreationListener() {
                @Override
                public Object3D onFinalizeObject(OBJParserState state, RawObject object) {
                    if (object.name.startsWith("Marker")) {
                        markers.add(new Marker(object.name, object.vertices));
                    }
                    else if (object.name.startsWith("Model")) {
                        object.createGeometry(modelGeometry);
                    }
                    return null;
                }
            });
            this.markers = markers;
            this.cachedGeometry = modelGeometry;
            ArrayList<Shape> colliderShapes = new ArrayList<>();
            for (Marker marker : markers) {
                // Only markers whose name equals "ColliderShape" become colliders.
                if (marker.name.equals("ColliderShape")) {
                    // For hand-held weapons and guns, the marker vertices are rotated in place by
                    // pi/2 about X, the same turn createMesh gives the mesh, so the hull lines up
                    // with it; getMarkerByName then returns the rotated vertices too.
                    if (section == Section.HAND_R && (category == Category.MELEE_WEAPON || category == Category.GUN)) {
                        float[] matrix4 = Matrix4.getInstance();
                        Matrix4.makeRotationX(matrix4, 1.5707964f);
                        Matrix4.applyToVector3Array(matrix4, marker.vertices, 0, marker.vertices.length);
                    }
                    // The shape is the convex hull of the marker's vertices, so a concave marker
                    // is filled out to its hull.
                    QuickHull quickHull = new QuickHull().compute(marker.vertices);
                    colliderShapes.add(new PolyhedronShape(quickHull.getVertices(), quickHull.getFaces(false)));
                }
            }
            // Null rather than an empty array when the model has no collider markers.
            this.colliderShapes = !colliderShapes.isEmpty() ? colliderShapes.toArray(new Shape[0]) : null;
        }
        return cachedGeometry;
    }
    
    public Mesh createMesh(SkinnedMesh skinnedMesh) {
        Geometry geometry = createGeometry();
        Material material = createMaterial();
        Mesh mesh = new Mesh(geometry, material);
        mesh.setTag(this);
        // Placement always comes from the "character-1_1" piece, whatever character the skinned
        // mesh belongs to; its geometry is requested, and the result discarded, before its markers
        // are read.
        CharacterPiece characterPiece = (CharacterPiece) helper.getPieceByName("character-1_1");
        characterPiece.getGeometry();
        if (section == Section.HEAD) {
            // getCenter writes the marker centre into mesh.position, and the chained .y then
            // raises it by half the head height: a centre y of 30 and a head height of 10 give 35.
            characterPiece.getMarkerByName("Head").getCenter(mesh.position).y += characterPiece.getHeadSize().y * 0.5f;
            Bone bone = skinnedMesh.getBoneByName("Head");
            bone.attachObject(mesh);
        }
        else if (section == Section.HAND_R) {
            if (category == Category.MELEE_WEAPON || category == Category.GUN) {
                // The same pi/2 turn about X that createGeometry applies to the collider vertices.
                mesh.rotateX(1.5707964f);
            }
            characterPiece.getMarkerByName("HandR").getCenter(mesh.position);
            Bone bone = skinnedMesh.getBoneByName("HandR");
            bone.attachObject(mesh);
        }
        return mesh;
    }
    
    public Marker getMarkerByName(String name) {
        // Null until createGeometry has loaded the model.
        if (markers == null) return null;
        for (Marker marker : markers) {
            if (marker.name.equals(name)) return marker;
        }
        return null;
    }
    
    public String getShootSoundId() {
        // Null for any item with no gun type.
        return gunType == GunType.HANDGUN ? "gun_shoot_5" : gunType == GunType.SHOTGUN ?
                "gun_shoot_6" : null;
    }
    
    public Shape[] getColliderShapes() {
        return colliderShapes;
    }
}
