/*
 * Builds a standalone Object3D scene from the activity's current pieces and terrain and writes it
 * out as OBJ or JSON. export walks activity.objects and turns each piece view into a new Mesh with
 * a copied material; the texture, colour and UVs depend on the piece kind, and the name has the
 * form Name-N. parseDecals then merges the decals of every piece into one "Decals" mesh textured
 * from a packed atlas. When terrain exists, Terrain, Ground and optionally Water meshes follow.
 * The format string picks the exporter without regard to case.
 */
package com.pelmerio.drawbricks.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.exporters.JSONExporter;
import com.pelmerio.bricks3dengine.exporters.OBJExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.TerrainMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.TexturePacker;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.BallPiece;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.piece.StickerPiece;
import com.pelmerio.drawbricks.piece.TextureBrickPiece;
import com.pelmerio.drawbricks.piece.TransformablePiece;
import com.pelmerio.drawbricks.terrain.TerrainManager;

import java.io.File;
import java.util.ArrayList;

public class SceneExporter {
    private final MainActivity activity;

    public SceneExporter(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the chosen exporter's result, or false for any format other than OBJ or JSON; the
     * scene is built in full before the format is checked.
     */
    public boolean export(String format, File file) {
        Object3D scene = new Object3D();
        PieceHelper pieceHelper = activity.getPieceHelper();
        // Scratch vector reused by every getTileOffset call to receive a tile's pixel offset in an
        // atlas.
        Vector2 position = new Vector2();
        // Shared counter across all pieces, so each mesh and material name ends in a unique
        // 1-based number.
        int pieceCount = 0;
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            String filename = pieceView.piece.getFilename();
            // Uses the file base name when the piece has a filename, else its type; after
            // upperCaseWords every run of non-letters is removed, so a result such as "Brick 2x2"
            // becomes "Brickx".
            String name = StringUtils.upperCaseWords((filename != null && !filename.isEmpty()
                    ? FileUtils.getBasename(filename) : pieceView.piece.getType())).replaceAll("[^a-zA-Z]+", "");
            Mesh mesh = new Mesh();
            Geometry geometry = null;
            // Default export material; it is swapped for a Lambert material below when the source
            // uses a CubeMaterial.
            MeshMaterial material = new MeshGouraudMaterial(0xffffff, 0x606060, 30);
            Material baseMaterial = null;
            if (pieceView.useInstancedMesh) {
                // Instanced pieces share one base geometry; only the sub-mesh scale is read here,
                // because position and rotation are taken from colliderMesh further down.
                geometry = ((InstancedGeometry) pieceView.instancedMesh.getGeometry()).getBaseGeometry();
                pieceView.instancedMesh.getSubMeshTransform(pieceView.subMeshId, null, null, mesh.scale);
                baseMaterial = pieceView.instancedMesh.getMaterial();
            } else {
                Mesh viewMesh = pieceView.viewMesh;
                if (pieceView.piece instanceof RawGeometryPiece) {
                    ContentValues config = (ContentValues) pieceView.getAttribute("config");
                    RawGeometryPiece geometryPiece = (RawGeometryPiece) pieceView.piece;
                    // saveState().load(config) applies this view's config to the piece temporarily
                    // so createMaterial builds this view's material; restoreState must follow so
                    // the shared piece object is not left changed.
                    geometryPiece.saveState().load(config);
                    baseMaterial = geometryPiece.createMaterial(pieceView.colors);
                    if (config.containsKey("tag"))
                        name += "-" + config.getString("tag");
                    geometryPiece.restoreState();
                } else {
                    baseMaterial = viewMesh.getMaterial();
                }
                geometry = viewMesh.getGeometry();
            }
            if (baseMaterial instanceof CubeMaterial) {
                material = new MeshLambertMaterial();
            }
            material.copy(baseMaterial);
            // Copying is followed by forcing white so textured kinds are not tinted; the branches
            // below set the real colour where one applies.
            material.setColor(0xffffff);
            if (pieceView.piece instanceof FloorPiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                String id = config.getString("id");
                name += "-" + StringUtils.upperCaseWords(id).replaceAll("[^a-zA-Z]+", "");
                Bitmap overlayImage = ImageUtils.getBitmapFromAsset(activity, "textures/floor/" + id + ".png");
                Bitmap image = Bitmap.createBitmap(overlayImage.getWidth(), overlayImage.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(image);
                // OR-ing in 0xff000000 makes the piece colour fully opaque before the floor
                // overlay is drawn over it, baking both into one repeating RGB8 texture.
                canvas.drawColor(0xff000000 | baseMaterial.getColor());
                canvas.drawBitmap(overlayImage, 0, 0, null);
                // The overlay is needed only for drawing; the composed image is the one the
                // texture keeps.
                overlayImage.recycle();
                Texture map = new Texture(image);
                map.setWrapMode(WrapMode.REPEAT);
                map.setFilter(Filter.NEAREST);
                map.setFormat(Format.RGB8);
                material.setTexture(map);
            } else if (pieceView.piece instanceof TransformablePiece || pieceView.piece instanceof BallPiece) {
                material.setColor(pieceView.colors[0]);
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                int texId = config.getInt("tex_id");
                // A tex_id of zero or less means no tile; otherwise a 16x16 crop at the tile's
                // offset in the tilemap becomes the texture.
                if (texId > 0) {
                    PieceHelper.getTileOffset(pieceHelper.tilemapTexture, texId, false, position);
                    Bitmap image = pieceHelper.tilemapTexture.getImageLoader().load();
                    image = Bitmap.createBitmap(image, (int) position.x, (int) position.y, 16, 16);
                    Texture texture = new Texture(image);
                    texture.setWrapMode(WrapMode.REPEAT);
                    texture.setFilter(Filter.NEAREST);
                    texture.setFormat(Format.RGB8);
                    material.setTexture(texture);
                }
                // UVs are generated on a clone so the live view's geometry is not modified by the
                // export.
                geometry = TransformablePiece.generateUVs(geometry.clone(), config);
            } else if (pieceView.piece instanceof StickerPiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                material.setTexture(((StickerPiece) pieceView.piece).getTexture(pieceView.colors[0], config));
            } else if (pieceView.piece instanceof TextureBrickPiece) {
                TextureBrickPiece brickPiece = (TextureBrickPiece) pieceView.piece;
                PieceHelper.getTileOffset(pieceHelper.bricksTexture, brickPiece.getTileIndex(), false, position);
                Bitmap image = pieceHelper.bricksTexture.getImageLoader().load();
                // Brick textures are 96x16 strips in the bricks atlas; only the strip at this
                // piece's tile offset is exported.
                image = Bitmap.createBitmap(image, (int) position.x, (int) position.y, 96, 16);
                Texture texture = new Texture(image);
                texture.setFilter(Filter.NEAREST);
                material.setTexture(texture);
                UVMapping.Options options = new UVMapping.Options();
                // The scale is the atlas size over the strip size, e.g. 4 and 16 for a 384x256
                // atlas, so UVs laid out for the whole atlas are remapped onto the crop; the clone
                // keeps the live geometry untouched.
                options.scale.set(pieceHelper.bricksTexture.getWidth() / 96f,
                        pieceHelper.bricksTexture.getHeight() / 16f);
                options.flipY = true;
                geometry = UVMapping.transform(geometry.clone(), options);
            } else if (baseMaterial != null) {
                if (baseMaterial.getColors() != null) {
                    // The per-vertex colour array is cloned before editing; for an instanced piece
                    // its first three floats are replaced with the sub-mesh colour as RGB.
                    float[] colors = baseMaterial.getColors().clone();
                    if (pieceView.useInstancedMesh) {
                        int color = pieceView.instancedMesh.getSubMeshColor(pieceView.subMeshId);
                        System.arraycopy(ColorUtils.toFloatArray(color), 0, colors, 0, 3);
                    }
                    material.setColors(colors);
                } else {
                    int color = baseMaterial.getColor();
                    if (pieceView.useInstancedMesh) {
                        color = pieceView.instancedMesh.getSubMeshColor(pieceView.subMeshId);
                    }
                    material.setColor(color);
                }
                if (baseMaterial instanceof MeshMaterial) {
                    // The source texture is reused by reference rather than copied.
                    Texture map = ((MeshMaterial) baseMaterial).getTexture();
                    if (map != null) {
                        material.setTexture(map);
                    }
                }
            }
            String itemName = name + "-" + (++pieceCount);
            mesh.setName(itemName);
            material.setName(itemName);
            // Placement always comes from colliderMesh, for instanced and non-instanced pieces
            // alike.
            mesh.position.copy(pieceView.colliderMesh.position);
            mesh.quaternion.copy(pieceView.colliderMesh.quaternion);
            mesh.setMaterial(material);
            mesh.setGeometry(geometry);
            scene.addChild(mesh);
        }
        // Runs after all pieces, so the single Decals mesh comes after every piece mesh in the
        // scene's children.
        parseDecals(scene);
        if (activity.hasTerrain()) {
            TerrainManager terrainManager = activity.getTerrainManager();
            Mesh rootMesh = terrainManager.getTerrainMesh();
            // The casts require the terrain mesh to carry a HeightfieldGeometry and a
            // TerrainMaterial.
            HeightfieldGeometry geometry = (HeightfieldGeometry) rootMesh.getGeometry();
            TerrainMaterial sourceMaterial = (TerrainMaterial) rootMesh.getMaterial();
            MeshMaterial material = null;
            // Gouraud shading keeps its shininess and specular colour; any other shading is
            // exported as Lambert, which has neither.
            if (sourceMaterial.getShading() == Material.Shading.GOURAUD) {
                MeshGouraudMaterial gouraudMaterial = new MeshGouraudMaterial();
                gouraudMaterial.setShininess(sourceMaterial.getShininess());
                gouraudMaterial.setSpecularColor(sourceMaterial.getSpecularColor());
                material = gouraudMaterial;
            } else {
                MeshLambertMaterial lambertMaterial = new MeshLambertMaterial();
                material = lambertMaterial;
            }
            material.copy(sourceMaterial);
            material.setName("Terrain");
            // The terrain's colouring is baked into a bitmap built from the heightfield and stored
            // as an RGB565 texture.
            Texture texture = new Texture(sourceMaterial.generateBitmap(geometry, true));
            texture.setFormat(Format.RGB565);
            material.setTexture(texture);
            // Cloned meshes carry the export materials, so the live terrain and ground keep their
            // own.
            Mesh mesh = rootMesh.clone();
            mesh.setMaterial(material);
            mesh.setName("Terrain");
            scene.addChild(mesh);
            rootMesh = terrainManager.getGroundMesh();
            MeshMaterial originalMaterial = (MeshMaterial) rootMesh.getMaterial();
            material = new MeshLambertMaterial();
            material.copy(originalMaterial);
            material.setName("Ground");
            mesh = rootMesh.clone();
            mesh.setMaterial(material);
            mesh.setName("Ground");
            scene.addChild(mesh);
            WaterMaterial waterMaterial = terrainManager.getWaterMaterial();
            if (waterMaterial != null) {
                Object3D waterSurface = terrainManager.getWaterSurface();
                material = new MeshLambertMaterial();
                material.copy(waterMaterial);
                material.setName("Water");
                // The water keeps its surface geometry and position under a Lambert copy of the
                // water material.
                mesh = new Mesh(waterSurface.getGeometry(), material);
                mesh.position.copy(waterSurface.position);
                mesh.setName("Water");
                scene.addChild(mesh);
            }
        }
        if (format.equalsIgnoreCase("OBJ")) {
            OBJExporter exporter = new OBJExporter();
            exporter.setWriteMaterials(true);
            return exporter.export(scene, file);
        } else if (format.equalsIgnoreCase("JSON")) {
            return JSONExporter.export(scene, file);
        }
        return false;
    }

    /**
     * Gathers the decals of every piece, pushes each vertex outward along its normal, packs the
     * tinted sticker images into one atlas, remaps each decal's UVs into its atlas tile, bakes its
     * transform into the vertices and merges everything into one transparent mesh. Returns without
     * adding anything when no piece has decals.
     */
    private void parseDecals(Object3D scene) {
        ArrayList<Object3D> decals = new ArrayList<>();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.hasAttribute("decals")) {
                if (pieceView.viewMesh != null) {
                    // The view mesh matrix is refreshed before the world transforms of its decals
                    // are read in the non-instanced case below.
                    pieceView.viewMesh.updateMatrix();
                }
                ArrayList<Object3D> sourceDecals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
                for (Object3D decal : sourceDecals) {
                    // The geometry is cloned because the vertex push, UV remap and matrix bake
                    // below all change it in place.
                    Mesh mesh = new Mesh(decal.getGeometry().clone(), null);
                    MeshMaterial material = (MeshMaterial) decal.getMaterial();
                    // The tag key has the form stickerName_hexColour_textureCombine; decals with
                    // the same key share one tinted bitmap and one atlas tile, and the key is
                    // split on "_" below to rebuild these three values.
                    mesh.setTag(decal.getTag() + "_" + ColorUtils.toHexString(material.getColor()) +
                            "_" + material.getTextureCombine());
                    if (pieceView.useInstancedMesh) {
                        // Instanced decals use their own position and rotation as they are; others
                        // use the world transform, taking in the parent view mesh.
                        mesh.position.copy(decal.position);
                        mesh.quaternion.copy(decal.quaternion);
                    } else {
                        decal.getWorldPosition(mesh.position);
                        decal.getWorldQuaternion(mesh.quaternion);
                    }
                    decals.add(mesh);
                }
            }
        }
        if (decals.isEmpty()) return;
        Vector3 vertex = new Vector3();
        Vector3 normal = new Vector3();
        // Each vertex moves 0.55 along its normal, e.g. a vertex at (0,0,0) with normal (0,1,0)
        // ends at (0,0.55,0); multiply changes normal, but it is reloaded for every vertex.
        float push = Math.abs(-0.55f);
        ArrayAssoc<Bitmap> decalBitmaps = new ArrayAssoc<>();
        TexturePacker texturePacker = new TexturePacker();
        for (Object3D decal : decals) {
            Geometry geometry = decal.getGeometry();
            for (int i = 0, vl = geometry.vertices.count(); i < vl; i++) {
                vertex.fromArrayBuffer(geometry.vertices, i);
                normal.fromArrayBuffer(geometry.normals, i);
                vertex.add(normal.multiply(push));
                geometry.vertices.set(i, vertex.x, vertex.y, vertex.z);
            }
            String key = (String) decal.getTag();
            // The sticker asset is loaded and tinted only on the first decal with a given key.
            if (!decalBitmaps.containsKey(key)) {
                String[] parts = key.split("_");
                int color = Color.parseColor("#" + parts[1]);
                Material.TextureCombine textureCombine = Material.TextureCombine.valueOf(parts[2]);
                Bitmap bitmap = ImageUtils.tint(ImageUtils.getBitmapFromAsset(activity, "textures/sticker/" + parts[0] + ".png"),
                        color, true, textureCombine);
                decalBitmaps.put(key, bitmap);
                texturePacker.addTile(key, bitmap.getWidth(), bitmap.getHeight());
            }
        }
        // Tile positions are only valid after fitTiles, which must run after every addTile and
        // before any getTileById below.
        texturePacker.fitTiles();
        Geometry geometry = new Geometry();
        float[] matrix = Matrix4.getInstance();
        for (Object3D decal : decals) {
            String key = (String) decal.getTag();
            UVMapping.Options uvOptions = new UVMapping.Options();
            TexturePacker.Tile tile = texturePacker.getTileById(key);
            // Offsets are fractions of the atlas size, e.g. a tile at x=64 in a 256-pixel-wide
            // atlas gives 0.25.
            uvOptions.offset.x = (float) tile.x / texturePacker.getTextureWidth();
            uvOptions.offset.y = (float) tile.y / texturePacker.getTextureHeight();
            uvOptions.scale.set(tile.scaleX, tile.scaleY);
            Geometry decalGeometry = decal.getGeometry();
            UVMapping.transform(decalGeometry, uvOptions);
            // Each decal's transform is baked into its vertices, so the merged mesh carries no
            // per-decal transform and sits at the origin.
            Matrix4.compose(matrix, decal.position, decal.quaternion, decal.scale);
            decalGeometry.applyMatrix4(matrix);
            geometry.merge(decalGeometry);
        }
        texturePacker.setTransparent(true);
        // The callback hands the packer the cached bitmap for each tile id, and the packer draws
        // it into the atlas.
        Texture atlasTexture = texturePacker.createTextureAtlas((tile, canvas) ->
                decalBitmaps.get(tile.id));
        atlasTexture.setFilter(Filter.NEAREST);
        MeshMaterial decalMaterial = new MeshMaterial(atlasTexture);
        decalMaterial.setName("Decals");
        decalMaterial.setTransparent(true);
        Mesh mesh = new Mesh(geometry, decalMaterial);
        mesh.setName("Decals");
        scene.addChild(mesh);
        // The tinted bitmaps are recycled only after the atlas has been drawn from them.
        for (int i = 0; i < decalBitmaps.size(); i++) {
            decalBitmaps.valueAt(i).recycle();
        }
    }
}
