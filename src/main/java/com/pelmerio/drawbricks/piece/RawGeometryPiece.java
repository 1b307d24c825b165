/*
 * Stores an arbitrary triangle mesh as a piece: the mesh is kept as gzip-compressed text under the
 * "geo" config key, and "groups" entries of the form "start,count,id" map vertex ranges to a hex
 * color, a "tilemap-N" tile or a "floor-name" texture. fromGeometries builds that config from a
 * list of tagged meshes, and toGeometries splits a placed view back into one mesh per group while
 * dropping chosen faces. getGeometry and createMaterial both read the same groups. In texture mode
 * they share one packer layout, so per-vertex tile indices and the atlas agree; in color mode a
 * group's position in the list is its index into the color array.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.TexturePacker;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;
import java.util.List;

public class RawGeometryPiece extends ConfigurablePiece {

    public RawGeometryPiece(PieceHelper helper) {
        super(helper);

        type = "raw-geometry";
        // The fixed id and the disabled flags keep this piece out of vehicles and the settings
        // tool; isEnabled below also reports false regardless of this field.
        id = 10000;
        enabled = false;
        canBeUsedInVehicle = false;
        colliderType = ColliderType.TRIMESH;
        useSettingsTool = false;
    }

    public static String packGeometry(Geometry geo) {
        ElementArrayBuffer indices = geo.getIndices();
        // The packed text is five newline-separated lines in fixed order: vertices, normals, uvs,
        // groups and indices. An empty fifth line marks non-indexed geometry.
        String source = geo.vertices.toString() + "\n" +
                geo.normals.toString() + "\n" +
                geo.uvs.toString() + "\n" +
                geo.groups.toString() + "\n" +
                (indices != null ? indices.toString() : "");
        return StringUtils.gzCompress(source);
    }

    public static Geometry unpackGeometry(String packedGeometry) {
        String uncompressed = StringUtils.gzDecompress(packedGeometry);
        // The limit of -1 keeps trailing empty strings, so dataLines[4] exists even when the
        // indices line is empty; a plain split would drop it and indexing [4] would fail.
        String[] dataLines = uncompressed.split("\n", -1);
        // The kind of geometry is chosen from the fifth line alone. Empty lines for the other
        // attributes leave them at their defaults rather than parsing an empty string.
        Geometry geo = !dataLines[4].isEmpty() ? new IndexedGeometry() : new Geometry();
        if (geo instanceof IndexedGeometry) {
            ((IndexedGeometry) geo).indices.fromString(dataLines[4]);
        }
        if (!dataLines[0].isEmpty()) {
            geo.vertices.fromString(dataLines[0]);
        }
        if (!dataLines[1].isEmpty()) {
            geo.normals.fromString(dataLines[1]);
        }
        if (!dataLines[2].isEmpty()) {
            geo.uvs.fromString(dataLines[2]);
        }
        if (!dataLines[3].isEmpty()) {
            geo.groups.fromString(dataLines[3]);
        }
        return geo;
    }

    @Override
    public Geometry getGeometry() {
        // Each call decompresses and parses the stored mesh afresh, then rebuilds the per-vertex
        // group attribute from the "groups" config.
        Geometry geo = unpackGeometry(values.getString("geo"));
        if (values.containsKey("groups")) {
            String[] groups = values.getStringArray("groups");
            // Allocates one group slot per vertex before the per-group loops overwrite the ranges
            // they cover.
            geo.groups.put(new float[geo.vertices.count()]);
            if (values.getBoolean("use_tex", false)) {
                TexturePacker texturePacker = getTexturePacker(values);
                UVMapping.Options uvOptions = new UVMapping.Options();
                TexturePacker.Tile tile;
                String[] group;
                // In texture mode each group's UVs are rescaled to its tile's scale, with floor
                // textures flipped in Y. Its vertices get the tile's atlas index, so the material
                // samples the right region of the atlas.
                for (int i = 0; i < groups.length; i++) {
                    group = groups[i].split(",");
                    tile = texturePacker.getTileById(group[2]);
                    uvOptions.vertexStart = Integer.parseInt(group[0]);
                    uvOptions.vertexCount = Integer.parseInt(group[1]);
                    uvOptions.scale.set(tile.scaleX, tile.scaleY);
                    uvOptions.flipY = tile.id.startsWith("floor-");
                    UVMapping.transform(geo, uvOptions);
                    for (int j = uvOptions.vertexStart; j < uvOptions.vertexStart + uvOptions.vertexCount; j++) {
                        geo.groups.setX(j, tile.index);
                    }
                }
            } else {
                String[] group;
                int lenght;
                // Without textures, a group's vertices get the group's list position. For example,
                // "0,36,#ff0000" followed by "36,24,#00ff00" gives vertices 0–35 group 0 and 36–59
                // group 1, matching colors[0] and colors[1] in createMaterial.
                for (int i = 0; i < groups.length; i++) {
                    group = groups[i].split(",");
                    lenght = Integer.parseInt(group[0]);
                    int vCount = Integer.parseInt(group[1]);
                    for (int j = lenght; j < lenght + vCount; j++) {
                        geo.groups.setX(j, i);
                    }
                }
            }
            geo.groups.setNeedsUpdate(true);
        }
        return geo;
    }

    /**
     * Builds a fresh packer from the groups each time, capped at 1024×1024. Tile size depends on
     * the id prefix: 2×2 for a solid color, 16×16 for a tilemap cell and 256×256 for a floor
     * image. Ids with any other prefix get no tile.
     */
    private static TexturePacker getTexturePacker(ContentValues values) {
        TexturePacker texturePacker = new TexturePacker();
        texturePacker.setMaxTextureWidth(1024);
        texturePacker.setMaxTextureHeight(1024);
        String[] groups = values.getStringArray("groups");
        String[] group;
        for (int i = 0; i < groups.length; i++) {
            group = groups[i].split(",");
            if (group[2].startsWith("#")) {
                texturePacker.addTile(group[2], 2, 2);
            } else if (group[2].startsWith("tilemap-")) {
                texturePacker.addTile(group[2], 16, 16);
            } else if (group[2].startsWith("floor-")) {
                texturePacker.addTile(group[2], 256, 256);
            }
        }
        texturePacker.fitTiles();
        return texturePacker;
    }

    @Override
    public Material createMaterial(int... secondaryColors) {
        MeshMaterial mat = (MeshMaterial) super.createMaterial();
        if (values.containsKey("groups")) {
            if (values.getBoolean("use_tex", false)) {
                // A one-element array lets the atlas callback clear the flag. The flag is cleared
                // as soon as a color or tilemap tile is drawn, so polygon offset is only requested
                // when those are absent.
                final boolean[] usePolygonOffset = new boolean[]{true};
                TexturePacker texturePacker = getTexturePacker(values);
                mat.setTexture(texturePacker.createTextureAtlas((tile, atlas) -> {
                    if (tile.id.startsWith("#")) {
                        usePolygonOffset[0] = false;
                        // Color tiles are filled directly into the atlas with the parsed color,
                        // and the callback returns null for them. The other kinds return a bitmap
                        // to place.
                        ImageUtils.setPixels(atlas, tile.x, tile.y, tile.width, tile.height, Color.parseColor(tile.id));
                    } else if (tile.id.startsWith("tilemap-")) {
                        usePolygonOffset[0] = false;
                        Vector2 offset = new Vector2();
                        int blockId = Integer.parseInt(tile.id.replace("tilemap-", ""));
                        PieceHelper.getTileOffset(helper.tilemapTexture, blockId, false, offset);
                        // Cuts the 16×16 cell for the block id out of the shared tilemap image, at
                        // the offset PieceHelper computes.
                        return Bitmap.createBitmap(helper.tilemapTexture.getImageLoader().load(), (int) offset.x, (int) offset.y, 16, 16);
                    } else if (tile.id.startsWith("floor-")) {
                        String assetPath = "textures/floor/" + tile.id.replace("floor-", "") + ".png";
                        return ImageUtils.getBitmapFromAsset(helper.getActivity(), assetPath);
                    }
                    return null;
                }));
                mat.setTileRepeat(true);
                mat.setTileOffsetScale(texturePacker.getTileOffsetScale());
                // The negative offset factor and units pull the surface toward the camera in
                // depth.
                if (usePolygonOffset[0]) {
                    mat.setPolygonOffset(true);
                    mat.setPolygonOffsetUnits(-1);
                    mat.setPolygonOffsetFactor(-8);
                }
            } else {
                String[] groups = values.getStringArray("groups");
                int[] colors = new int[groups.length];
                for (int i = 0; i < groups.length; i++) {
                    // The third field of each group is parsed as a color, so this branch expects
                    // "#..." ids only.
                    colors[i] = Color.parseColor(groups[i].split(",")[2]);
                }
                mat.setColors(colors);
            }
        } else {
            mat.setColor(secondaryColors[0]);
        }
        // Culling is off so faces show from both sides, whatever their winding.
        mat.setFaceCulling(Material.FaceCulling.NONE);
        return mat;
    }

    @Override
    public void reset() {
        super.reset();
        values.put("geo", "");
    }

    public Box3 getBoundingBox() {
        Geometry geo = unpackGeometry(values.getString("geo"));
        // Bounds come from the raw vertex positions of the unpacked mesh, so each dimension call
        // below decompresses the mesh again.
        return new Box3().setFromArray(geo.vertices.array());
    }

    @Override
    public short getWidth() {
        Box3 box = getBoundingBox();
        // Each extent is clamped to at least 16 and passed to Mathf.roundTo with step 16; an
        // 8-unit-wide mesh therefore reports from 16.
        return (short) Mathf.roundTo((short) Math.max(16, box.getSize().x), 16);
    }

    @Override
    public short getHeight() {
        Box3 box = getBoundingBox();
        return (short) Mathf.roundTo((short) Math.max(16, box.getSize().y), 16);
    }

    @Override
    public short getDepth() {
        Box3 box = getBoundingBox();
        return (short) Mathf.roundTo((short) Math.max(16, box.getSize().z), 16);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public Bitmap getImage() {
        return ImageUtils.getBitmapFromAsset(helper.context, "piece_image/5335.png");
    }

    public static String[] getGroupByFaceIndex(String[] groups, int faceIndex, int[] index) {
        String[] group;
        int length;
        // Three indices are tested: faceIndex/3 and the next two. For example, faceIndex 9 tests
        // 3, 4 and 5. The first group whose [start, start+count) range contains any of them wins.
        int faceFirstIndex = (faceIndex + 0) / 3;
        int faceSecondIndex = (faceIndex + 3) / 3;
        int faceThirdIndex = (faceIndex + 6) / 3;
        for (int i = 0; i < groups.length; i++) {
            group = groups[i].split(",");
            length = Integer.parseInt(group[0]) + Integer.parseInt(group[1]);
            if (faceFirstIndex >= Integer.parseInt(group[0]) && faceFirstIndex < length ||
                    faceSecondIndex >= Integer.parseInt(group[0]) && faceSecondIndex < length ||
                    faceThirdIndex >= Integer.parseInt(group[0]) && faceThirdIndex < length) {
                // The optional one-element array receives the winning group's position; other
                // array sizes are ignored.
                if (index != null && index.length == 1) {
                    index[0] = i;
                }
                return group;
            }
        }
        return null;
    }

    /**
     * Merges the meshes in list order and records each as a group starting at the merged vertex
     * count before it. For example, tags "#ff0000" with 36 vertices then "tilemap-5" with 24 give
     * "0,36,#ff0000" and "36,24,tilemap-5". UVs are discarded unless some tag is a tilemap or
     * floor id.
     */
    public static ContentValues fromGeometries(List<Geometry> srcGeometries, Vector3 center) {
        Geometry geo = new Geometry();
        List<String> groups = new ArrayList<>();
        boolean useTexture = false;
        for (Geometry srcGeo : srcGeometries) {
            String groupId = srcGeo.getTag().toString();
            if (groupId.startsWith("tilemap-") || groupId.startsWith("floor-")) {
                useTexture = true;
            }
            int vCountT = geo.vertices.count();
            int vCountS = srcGeo.vertices.count();
            geo.merge(srcGeo);
            groups.add(vCountT + "," + vCountS + "," + groupId);
        }
        if (center != null) {
            // Centering happens after all merges, so every group is shifted by the same amount.
            geo.center(center);
        }
        if (!useTexture) {
            geo.uvs.clear();
        }
        final ContentValues values = new ContentValues();
        values.put("groups", groups.toArray());
        values.put("geo", packGeometry(geo));
        values.put("use_tex", useTexture);
        return values;
    }

    public static List<Geometry> toGeometries(PieceView view, List<Triangle> keepFaces) {
        return toGeometries(view, keepFaces, null);
    }

    public static List<Geometry> toGeometries(PieceView view, List<Triangle> keepFaces, Geometry deletedGeometry) {
        final List<Geometry> geometries = new ArrayList<>();
        if (!(view.piece instanceof RawGeometryPiece))
            return geometries;

        // The world matrix is refreshed first because each triangle is compared against keepFaces
        // in world space.
        view.viewMesh.updateMatrix();

        final Triangle triangle = new Triangle();
        final Vector3 a = new Vector3();
        final Vector3 b = new Vector3();
        final Vector3 c = new Vector3();
        final Vector2 uvA = new Vector2();
        final Vector2 uvB = new Vector2();
        final Vector2 uvC = new Vector2();

        final FloatList vertices = new FloatList();
        final FloatList normals = new FloatList();
        final FloatList uvs = new FloatList();

        ContentValues values = (ContentValues) view.getAttribute("config");
        Geometry geo = RawGeometryPiece.unpackGeometry(values.getString("geo"));
        String[] groups;
        if (values.containsKey("groups")) {
            groups = values.getStringArray("groups");
        } else {
            // A config without groups is treated as one group spanning every vertex, tagged with
            // the view's first color in hex.
            groups = new String[]{"0," + geo.vertices.count() + ",#" + ColorUtils.toHexString(view.colors[0])};
        }

        String[] group;
        Geometry newGeo;
        int start, end;
        for (int j = 0; j < groups.length; j++) {
            group = groups[j].split(",");
            start = Integer.parseInt(group[0]);
            end = start + Integer.parseInt(group[1]);
            newGeo = new Geometry();
            newGeo.setVertices(geo.vertices.array(start, end));
            newGeo.setNormals(geo.normals.array(start, end));
            newGeo.setUVs(geo.uvs.array(start, end));
            newGeo.setTag(group[2]);

            // The scratch lists are shared across groups, so they are emptied before each group is
            // filtered.
            vertices.clear();
            normals.clear();
            uvs.clear();
            for (int i : newGeo) {
                newGeo.getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
                triangle.applyMatrix4(view.viewMesh.matrix);
                // Faces found in keepFaces, after transforming to world space, are left out of the
                // result. Faces that are kept are copied in local coordinates, not the transformed
                // ones.
                if (keepFaces == null || !keepFaces.contains(triangle)) {
                    newGeo.getVerticesAt(i, a, b, c);
                    vertices.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                    newGeo.getNormalsAt(i, a, b, c);
                    normals.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                    if (!newGeo.uvs.isEmpty()) {
                        newGeo.getUVsAt(i, uvA, uvB, uvC);
                        uvs.addAll(uvA.x, uvA.y, uvB.x, uvB.y, uvC.x, uvC.y);
                    }
                } else if (deletedGeometry != null) {
                    newGeo.getVerticesAt(i, a, b, c);
                    deletedGeometry.vertices.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                    newGeo.getNormalsAt(i, a, b, c);
                    deletedGeometry.normals.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                }
            }
            // A group left with no faces is omitted, so the returned list can be shorter than the
            // groups array.
            if (!vertices.isEmpty()) {
                newGeo.setVertices(vertices.toArray());
                newGeo.setNormals(normals.toArray());
                if (!uvs.isEmpty()) {
                    newGeo.setUVs(uvs.toArray());
                }
                geometries.add(newGeo);
            }
        }
        return geometries;
    }

    @Override
    public void onDestroy(PieceView view) {
        final GLView glView = helper.getGLView();
        // With no GLView there is nothing to queue the mesh cleanup on, so it is skipped.
        if (glView == null) {
            return;
        }
        glView.queueEvent(view.viewMesh::onDestroy);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView view, Runnable callback) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.raw_geometry_piece_dialog);
        EditText tagEdit = dialog.findViewById(R.id.tag_edit);
        CheckBox noColliderCheck = dialog.findViewById(R.id.no_collider_check);

        // The collider option is stored by key presence alone, so confirming unchecked removes the
        // key rather than storing false.
        noColliderCheck.setChecked(values.containsKey("no_collider"));
        tagEdit.setText(values.getString("tag", ""));

        dialog.setOnConfirmListener(o -> {
            if (noColliderCheck.isChecked()) {
                values.put("no_collider", true);
            } else {
                values.remove("no_collider");
            }
            // A blank or whitespace-only tag removes the key instead of storing an empty string.
            String tag = tagEdit.getText().toString().trim();
            if (!tag.isEmpty()) {
                values.put("tag", tag);
            } else {
                values.remove("tag");
            }
            if (callback != null) {
                callback.run();
            }
            return true;
        });
        return dialog;
    }

}
