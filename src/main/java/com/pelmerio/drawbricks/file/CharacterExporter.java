/*
 * Merges every piece of the current building into one skinned character model, writes it as JSON
 * to the temp directory and then shows a preview of the written file. export() walks the
 * activity's objects and bakes each piece's mesh, and any decals on it, into world-space vertex
 * lists. Each vertex is tagged with a color group and a bone index. The merged geometry is then
 * centered and scaled to the character height listed for the building's CharacterPiece, and
 * setupBones places and parents the bones. The PieceHelper's instanced-mesh flag is switched off
 * during the walk and put back in a finally block. Colors are stored either as a color list with
 * per-vertex groups or, when decals exist, as a base64 texture atlas with UVs.
 */
package com.pelmerio.drawbricks.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.exporters.JSONExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.helpers.BoxHelper;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.building.BuildingUtils;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the FileManager and the building JSON, which the constructor reads once; its "name" field
 * names both the output file and the CharacterPiece whose height the model is scaled to.
 */
public class CharacterExporter {
    private final FileManager fileManager;
    private final JSONObject buildingJSONObject;

    /**
     * Reads the building JSON for the FileManager's current file, so currentFile must be set
     * before an exporter is built.
     */
    public CharacterExporter(FileManager fileManager) {
        this.fileManager = fileManager;
        buildingJSONObject = BuildingUtils.getBuildingJSONObject(this.fileManager.activity, this.fileManager.currentFile.getName());
    }

    /**
     * Linear search that returns the first bone with an equal name, or -1 if none matches.
     */
    private int getBoneIndexByName(Bone[] bones, String name) {
        for (short i = 0; i < bones.length; i++) {
            if (bones[i].getName().equals(name)) return i;
        }
        return -1;
    }

    /**
     * Adds one sample point and recurses into three sub-triangles, each built from that point and
     * two of the corners. Depth 0 adds 1 point, depth 1 adds 3 and depth 2 adds 9, so one call
     * from depth 0 yields 13 points in out.
     */
    private void subdivideTriangle(Vector3 v0, Vector3 v1, Vector3 v2, ArrayList<Vector3> out, int depth) {
        Vector3 m = Triangle.midpoint(v0, v1, v2);
        out.add(m);
        // The recursion stops once depth reaches 2.
        if (depth < 2) {
            subdivideTriangle(m, v0, v1, out, depth + 1);
            subdivideTriangle(m, v1, v2, out, depth + 1);
            subdivideTriangle(m, v0, v2, out, depth + 1);
        }
    }

    /**
     * Places each bone at a point derived from the vertices assigned to it, links every bone to a
     * parent, then converts the positions to parent space. It expects the geometry's bones and
     * boneIndices to be set already, with a vertex's bone index equal to the bone's position in
     * the array.
     */
    private void setupBones(Geometry geometry, boolean useBody) {
        int vCount = geometry.vertices.count();
        Bone[] bones = geometry.getBones();
        Vector3 vertex = new Vector3();
        // Maps the names of bones that can act as parents to their array indices; the second loop
        // reads it.
        ArrayAssoc<Short> parentBones = new ArrayAssoc<>();

        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            String name = bone.getName();

            // Only these names are recorded, so only Body and the upper-limb bones can become
            // parents.
            if (StringUtils.equalsAny(name, "Body",
                    "UpperLegR1", "UpperLegL1", "UpperLegR2",
                    "UpperLegL2", "UpperArmL", "UpperArmR")) {
                parentBones.put(name, (short) i);
            }

            // Set default position.
            Box3 bb = new Box3();
            // Default position: the center of the box around every vertex weighted to bone i, in
            // the merged model's world space.
            for (int v = 0; v < vCount; v++) {
                if (geometry.boneIndices.get(v) == i) {
                    vertex.fromArrayBuffer(geometry.vertices, v);
                    bb.expand(vertex);
                }
            }
            bb.getCenter(bone.position);

            // Fix position of limb bones
            if (StringUtils.equalsAny(name, "UpperLegR1", "UpperLegL1", "UpperLegR2",
                    "UpperLegL2", "LegR1", "LegL1", "LegR2", "LegL2", "ArmL", "ArmR")) {
                // Limb joints sit at the top of the limb: only vertices within 1e-5 of the highest
                // Y are kept. For example, a leg spanning y -10..0 keeps only its y≈0 cap, and the
                // bone goes to the center of that cap.
                float minY = bb.max.y - 1e-5f;
                bb.makeEmpty();
                for (int v = 0; v < vCount; v++) {
                    if (geometry.boneIndices.get(v) == i
                            && geometry.vertices.getY(v) >= minY) {
                        vertex.fromArrayBuffer(geometry.vertices, v);
                        bb.expand(vertex);
                    }
                }
                bb.getCenter(bone.position);
            } else if (name.equals("UpperArmR")) {
                // minX starts at -Float.MAX_VALUE and climbs to the largest X among this bone's
                // vertices. The second pass then keeps the vertices within 1e-5 of that edge and
                // centers the bone on them.
                float minX = -Float.MAX_VALUE;
                for (int v = 0; v < vCount; v++) {
                    if (geometry.boneIndices.get(v) == i
                            && geometry.vertices.getX(v) > minX) {
                        minX = geometry.vertices.getX(v);
                    }
                }
                minX -= 1e-5f;
                bb.makeEmpty();
                for (int v = 0; v < vCount; v++) {
                    if (geometry.boneIndices.get(v) == i
                            && geometry.vertices.getX(v) >= minX) {
                        vertex.fromArrayBuffer(geometry.vertices, v);
                        bb.expand(vertex);
                    }
                }
                bb.getCenter(bone.position);
            } else if (name.equals("UpperArmL")) {
                // Mirror of the UpperArmR case: maxX falls to the smallest X, and the bone is
                // centered on the vertices at that edge.
                float maxX = Float.MAX_VALUE;
                for (int v = 0; v < vCount; v++) {
                    if (geometry.boneIndices.get(v) == i
                            && geometry.vertices.getX(v) < maxX) {
                        maxX = geometry.vertices.getX(v);
                    }
                }
                maxX += 1e-5f;
                bb.makeEmpty();
                for (int v = 0; v < vCount; v++) {
                    if (geometry.boneIndices.get(v) == i
                            && geometry.vertices.getX(v) <= maxX) {
                        vertex.fromArrayBuffer(geometry.vertices, v);
                        bb.expand(vertex);
                    }
                }
                bb.getCenter(bone.position);
            }
            // Fix position of Head and Tail bones.
            else if ((name.equals("Head") && useBody) || name.equals("Tail")) {
                int bodyBoneIndex = getBoneIndexByName(bones, "Body");
                int boneIndex = i;

                Triangle faceTriangle = new Triangle();
                Triangle tri = new Triangle();
                float[] boneIndices = new float[3];

                // Emptying the box discards the default position, so the center taken at the end
                // comes only from faces that matched.
                bb.makeEmpty();

                // Set an angle tolerance of 10 degrees.
                float threshold = (float) Math.cos(Mathf.toRadians(10));

                // Keep the collision point.
                Vector3 point = new Vector3();

                ArrayList<Vector3> subdivide = new ArrayList<>();

                // Find the Head or Tail faces.
                for (int f : geometry) {
                    geometry.getBoneIndicesAt(f, boneIndices);
                    // A face is used only when all three of its vertices belong to the Head or
                    // Tail bone.
                    if (boneIndices[0] != boneIndex
                            || boneIndices[1] != boneIndex
                            || boneIndices[2] != boneIndex) {
                        continue;
                    }

                    geometry.getVerticesAt(f, faceTriangle.vA, faceTriangle.vB, faceTriangle.vC);

                    Vector3 outsideNormal = faceTriangle.computeNormal();

                    // Collect sample points of the triangle, subdividing up to depth 2.
                    subdivide.clear();
                    subdivideTriangle(faceTriangle.vA, faceTriangle.vB, faceTriangle.vC, subdivide, 0);

                    // Move the starting points back along the normal by 1e-2.
                    for (Vector3 subVertex : subdivide) {
                        // Pulling each sample 0.01 back inside lets a ray cast along the outward
                        // normal still hit a Body face that is coplanar with, or just touching,
                        // the Head face.
                        subVertex.multiplyAdd(-1e-2f, outsideNormal);
                    }

                    // For each Body face, check whether any ray from the sample points hits the Body triangle.
                    bodyFaces:
                    for (int g : geometry) {
                        geometry.getBoneIndicesAt(g, boneIndices);
                        if (boneIndices[0] != bodyBoneIndex
                                || boneIndices[1] != bodyBoneIndex
                                || boneIndices[2] != bodyBoneIndex) {
                            continue;
                        }

                        // Compare the triangle normals.
                        geometry.getVerticesAt(g, tri.vA, tri.vB, tri.vC);
                        if (Math.abs(outsideNormal.dot(tri.computeNormal())) < threshold)
                            continue;

                        for (Vector3 subVertex : subdivide) {
                            if (Ray.intersectTriangle(subVertex, outsideNormal,
                                    tri.vA, tri.vB, tri.vC,
                                    false, point) != null) {
                                // Only hits within 0.02 count. A flush Body face is reached 0.01
                                // from the pulled-back sample, which passes; faces farther away
                                // are ignored.
                                if (point.distanceTo(subVertex) <= 2e-2f) {
                                    bb.expand(faceTriangle.vA);
                                    bb.expand(faceTriangle.vB);
                                    bb.expand(faceTriangle.vC);
                                    break bodyFaces;
                                }
                            }
                        }
                    }
                }

                // If no face matched, this center is taken from the emptied box rather than from
                // the default position.
                bb.getCenter(bone.position);
            }
        }

        // Every bone except Body is first parented to Body. The limb bones are then moved under
        // their upper segment when that segment exists; for example, LegL1 goes under UpperLegL1.
        for (Bone bone : bones) {
            String name = bone.getName();

            if (name.equals("Body")) continue;

            bone.setParentIndex(parentBones.get("Body"));

            if (name.equals("ArmL") && parentBones.containsKey("UpperArmL")) {
                bone.setParentIndex(parentBones.get("UpperArmL"));
            } else if (name.equals("ArmR") && parentBones.containsKey("UpperArmR")) {
                bone.setParentIndex(parentBones.get("UpperArmR"));
            } else if (name.equals("LegL1") && parentBones.containsKey("UpperLegL1")) {
                bone.setParentIndex(parentBones.get("UpperLegL1"));
            } else if (name.equals("LegL2") && parentBones.containsKey("UpperLegL2")) {
                bone.setParentIndex(parentBones.get("UpperLegL2"));
            } else if (name.equals("LegR1") && parentBones.containsKey("UpperLegR1")) {
                bone.setParentIndex(parentBones.get("UpperLegR1"));
            } else if (name.equals("LegR2") && parentBones.containsKey("UpperLegR2")) {
                bone.setParentIndex(parentBones.get("UpperLegR2"));
            }
        }

        // Must run after all parent indices are set, because it turns the world positions computed
        // above into positions relative to each parent.
        Transform.bonesToLocalSpace(bones);
    }

    /**
     * Finds the CharacterPiece whose filename, with ".json" removed, equals the building's name
     * and returns its height. The height stays 0 when no piece matches or the name cannot be read,
     * and that case throws.
     */
    private int getCharacterHeight() {
        short height = 0;

        try {
            final String name = buildingJSONObject.getString("name");

            for (Piece piece : this.fileManager.activity.getPieceHelper().getPieces()) {
                final String filename = piece.getFilename();
                if (piece instanceof CharacterPiece
                        && filename != null
                        && filename.replace(".json", "").equals(name)) {
                    height = piece.getHeight();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (height == 0) {
            throw new RuntimeException("Error on get character height! You must to add the character specs in pieces.json.");
        }

        return height;
    }

    /**
     * Returns true once the file is written and the preview is queued. Any exception is logged,
     * its message is shown if it is non-empty, and false is returned.
     */
    public boolean export() {
        MainActivity activity = this.fileManager.activity;
        PieceHelper pieceHelper = activity.getPieceHelper();
        boolean isUseInstancedMesh = pieceHelper.isUseInstancedMesh();

        try {
            // Refreshes the scene matrices before collider positions and decal world transforms
            // are read below.
            activity.getScene().updateMatrix();
            pieceHelper.setUseInstancedMesh(false);

            ArrayList<Vector3> vertices = new ArrayList<>();
            ArrayList<Vector2> uvs = new ArrayList<>();
            FloatList groupIndices = new FloatList();
            FloatList boneIndices = new FloatList();
            float[] matrix = Matrix4.getInstance();

            // Insertion order of this set defines the color group numbers. colorsOffset maps
            // "image-<name>" keys to atlas slots and "color-<group>" keys to swatch x pixels.
            LinkedHashSet<Integer> colors = new LinkedHashSet<>();
            ArrayAssoc<Integer> colorsOffset = new ArrayAssoc<>();
            boolean hasBody = false;
            boolean hasDecals = false;
            // Atlas layout: a 24 px row of color swatches on top, with 128 px sticker tiles below
            // it (24 + 128 = 152). Width 512 holds 21 swatches (504 px) or 4 stickers.
            int textureWidth = 512;
            int textureHeight = 152;
            Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The canvas density matches the inDensity given when stickers are decoded, so
            // drawBitmap does not rescale them.
            canvas.setDensity(240);
            ArrayList<Bone> bones = new ArrayList<>();

            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) continue;

                PieceView pieceView = (PieceView) object.getTag();

                colors.add(pieceView.colors[0]);

                // Pieces without a bone attribute all share one bone named "".
                String boneName = pieceView.hasAttribute("bone")
                        ? pieceView.getAttribute("bone").toString()
                        : "";

                if (boneName.equals("Body")) hasBody = true;

                int boneIndex = -1;
                int bonesCount = bones.size();

                // Finds or creates the bone by name, so a bone's list index is the index written
                // into boneIndices.
                for (int i = 0; i < bonesCount; i++) {
                    Bone bone = bones.get(i);
                    if (bone.getName().equals(boneName)) {
                        boneIndex = i;
                        break;
                    }
                }

                if (boneIndex == -1) {
                    Bone bone = new Bone();
                    bone.setName(boneName);
                    boneIndex = bones.size();
                    bones.add(bone);
                }

                // Configurable pieces are loaded with their saved config before their geometry is
                // read; restoreState below undoes this once their vertices are copied.
                if (pieceView.piece instanceof ConfigurablePiece) {
                    ConfigurablePiece cp = (ConfigurablePiece) pieceView.piece;
                    cp.saveState().load((ContentValues) pieceView.getAttribute("config"));
                }

                // Non-indexed geometry gives every triangle its own three vertices, so the
                // per-vertex lists line up face by face.
                Geometry geometry = (pieceView.viewMesh != null ? pieceView.viewMesh.getGeometry() : pieceView.piece.getGeometry()).toNonIndexed();
                Matrix4.compose(matrix, pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion, Vector3.one);

                int groupIndex = 0;

                // The group index is the position of the piece's first color in the set. For
                // example, if colors are added as red, blue, red, then blue is group 1.
                for (int c : colors) {
                    if (c == pieceView.colors[0]) {
                        break;
                    }
                    groupIndex++;
                }

                int vCount = geometry.vertices.count();

                for (int v = 0; v < vCount; v++) {
                    Vector3 vertex = new Vector3();
                    vertex.fromArrayBuffer(geometry.vertices, v);
                    vertex.applyMatrix4(matrix);

                    vertices.add(vertex);
                    // The UV points at the center of the group's swatch: x = (g*24+12)/512, which
                    // gives 36/512 for group 1. The value 140/152 lies 12 px from one edge of the
                    // atlas, the middle of a 24 px band.
                    uvs.add(new Vector2((groupIndex * 24f + 12f) / textureWidth, 140f / 152f));
                    // Only piece vertices get a group, so with decals groupIndices is shorter than
                    // vertices. In that case it is used only to choose which swatches to paint.
                    groupIndices.add(groupIndex);
                    boneIndices.add(boneIndex);
                }

                if (pieceView.piece instanceof ConfigurablePiece) {
                    ((ConfigurablePiece) pieceView.piece).restoreState();
                }

                if (pieceView.hasAttribute("decals")) {
                    ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");

                    for (Object3D decal : decals) {
                        Vector3 position = new Vector3();
                        Quaternion quaternion = new Quaternion();

                        decal.getWorldPosition(position);
                        decal.getWorldQuaternion(quaternion);

                        Matrix4.compose(matrix, position, quaternion, Vector3.one);

                        String image = decal.getTag().toString();

                        // Each sticker name is drawn once. Its slot is the count of sticker keys
                        // so far, so the third distinct sticker gets slot 2 at x = 256, y = 24.
                        if (!colorsOffset.containsKey("image-" + image)) {
                            int decKey = 0;

                            for (int i = 0; i < colorsOffset.size(); i++) {
                                if (colorsOffset.keyAt(i).startsWith("image-")) {
                                    decKey++;
                                }
                            }

                            colorsOffset.put("image-" + image, decKey);

                            int x = decKey * 128;
                            int y = 24;

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inDensity = 240;
                            Bitmap drawing = ImageUtils.getBitmapFromAsset(this.fileManager.activity, "textures/sticker/" + image + ".png", options);

                            canvas.drawBitmap(drawing, x, y, null);
                        }

                        // The geometry variable now holds a copy of the decal's mesh. It is
                        // shifted one unit along its local Z before the decal's world matrix is
                        // applied.
                        geometry = decal.getGeometry().clone();
                        geometry.translateZ(1f);

                        UVMapping.Options texOptions = new UVMapping.Options();
                        // Scales the decal's UVs to one 128×128 tile (0.25 × 128/152) and offsets
                        // them horizontally by slot × 0.25, with no vertical offset.
                        texOptions.scale.set(128f / 512f, 128f / 152f);
                        texOptions.offset.set(colorsOffset.get("image-" + image) * 128f / textureWidth, 0);
                        UVMapping.transform(geometry, texOptions);

                        vCount = geometry.vertices.count();

                        for (int v = 0; v < vCount; v++) {
                            Vector3 vertex = new Vector3();
                            vertex.fromArrayBuffer(geometry.vertices, v);
                            vertex.applyMatrix4(matrix);

                            vertices.add(vertex);
                            uvs.add(new Vector2().fromArrayBuffer(geometry.uvs, v));
                            boneIndices.add(boneIndex);
                        }
                    }

                    hasDecals = true;
                }
            }

            Geometry geometry = new Geometry();
            geometry.vertices.fromList(vertices);

            // With decals, colors live in the atlas. Each group's swatch is painted once at x =
            // group*24, and the "color-" key guards against repainting.
            if (hasDecals) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                for (int i = 0; i < groupIndices.size(); i++) {
                    int groupIndex = (int) groupIndices.get(i);
                    if (!colorsOffset.containsKey("color-" + groupIndex)) {
                        int cont = 0;

                        // Walks the set to its groupIndex-th entry to find the color for that
                        // swatch.
                        for (int color : colors) {
                            if (cont == groupIndex) {
                                paint.setColor(color);
                                int x = groupIndex * 24;
                                canvas.drawRect(x, 0, x + 24, 24, paint);

                                colorsOffset.put("color-" + groupIndex, x);
                                break;
                            }
                            cont++;
                        }
                    }
                }

                geometry.uvs.fromList(uvs);
                // The atlas is stored as a base64 WEBP string in the tag, and no groups are set in
                // this branch.
                geometry.setTag(ImageUtils.base64Encode(bitmap, Bitmap.CompressFormat.WEBP, 100));
            } else {
                geometry.setGroups(groupIndices.toArray());
            }

            geometry.setBoneIndices(boneIndices.toArray());
            // Centers, scales so the height along Y equals the character height, then centers
            // again. For example, a model 40 tall with height 20 gives scale 0.5.
            geometry.center();

            // Scale the model to the character height.
            Box3 boundingBox = geometry.computeBoundingBox();
            Vector3 size = boundingBox.getSize();
            float scaleFactor = getCharacterHeight() / size.y;
            Matrix4.makeScale(matrix, scaleFactor, scaleFactor, scaleFactor);
            geometry.applyMatrix4(matrix);
            geometry.center();

            // Normals are computed after the final transform so they match the scaled vertices.
            geometry.computeVertexNormals();

            // Guarantees a Body bone as a parent target. A synthesized Body has no vertices and is
            // appended last.
            if (!hasBody) {
                Bone bone = new Bone();
                bone.setName("Body");
                bones.add(bone);
            }

            geometry.setBones(bones.toArray(new Bone[0]));
            // hasBody decides whether the Head is placed against Body faces; Tail is placed that
            // way regardless.
            setupBones(geometry, hasBody);

            // Without decals, the tag holds the colors in group order, matching the group numbers
            // set earlier.
            if (!hasDecals) {
                JSONArray colorsJSON = new JSONArray();
                for (int c : colors) {
                    colorsJSON.put(c);
                }
                geometry.setTag(colorsJSON);
            }

            File file = new File(FileManager.getTempDir(activity), buildingJSONObject.getString("name") + ".json");
            JSONExporter.export(geometry, file);

            // The preview builds views, so it is posted to the UI thread.
            activity.runOnUiThread(() -> showFilePreviewDialog(file));

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            String message = e.getMessage();
            if (message != null && !message.isEmpty()) {
                ContentDialog.showOnUiThread(activity, ContentDialog.Type.ALERT, message);
            }
        } finally {
            // Restores the caller's instanced-mesh setting whether export succeeded or threw.
            pieceHelper.setUseInstancedMesh(isUseInstancedMesh);
        }

        return false;
    }

    /**
     * Loads the exported file back and previews it in a dialog. A grid sits at the model's lowest
     * point, the colors or atlas are shown beside the model, red spheres mark the bones and a box
     * surrounds the Head vertices.
     */
    private void showFilePreviewDialog(File file) {
        final ContentDialog dialog = new ContentDialog(this.fileManager.activity, R.layout.character_exporter_dialog);

        final GLTextureView textureView = dialog.findViewById(R.id.character_exporter_texture_view);
        textureView.setAntialias(true);
        textureView.setAntialiasSamples(2);

        final GLRenderer renderer = textureView.getRenderer();
        renderer.setClearColor(0xFF535353);
        final Scene scene = renderer.getScene();

        Geometry geometry = (Geometry) JSONLoader.load(file);

        Object3D grid = GridHelper.create(256, 16);
        grid.position.y = geometry.computeBoundingBox().min.y;
        scene.addChild(grid);

        MeshLambertMaterial material = new MeshLambertMaterial();
        Object tag = geometry.getTag();

        // A JSONArray tag is a color list. It is turned into a one-pixel-tall strip, shown without
        // filtering and used as the material's colors.
        if (tag instanceof JSONArray) {
            JSONArray colorJSONArray = (JSONArray) geometry.getTag();
            int[] colors = JSONUtils.jsonArrayToIntArray(colorJSONArray);
            Bitmap image = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
            BitmapDrawable drawable = new BitmapDrawable(this.fileManager.activity.getResources(), image);
            drawable.getPaint().setFilterBitmap(false);
            ImageView imageView = dialog.findViewById(R.id.character_exporter_not_compatible);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(drawable);
            material.setColors(colors);
        } else if (tag instanceof String) {
            // A String tag is the base64 atlas. It is decoded, shown and used as a
            // nearest-filtered transparent texture.
            Bitmap bitmap = ImageUtils.base64Decode(tag.toString());
            ImageView imageView = dialog.findViewById(R.id.character_exporter_not_compatible);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            Texture texture = new Texture(bitmap);
            texture.setFilter(Filter.NEAREST);
            material.setTexture(texture);
            material.setTransparent(true);
        }

        SkinnedMesh skinnedMesh = new SkinnedMesh(geometry, material);
        scene.addChild(skinnedMesh);

        Bone[] bones = skinnedMesh.getBones();
        SphereGeometry sphere = new SphereGeometry(1f);
        MeshLambertMaterial boneMaterial = new MeshLambertMaterial(0xFF0000);
        // With depth testing and writing off, the bone markers stay visible through the body.
        boneMaterial.setDepthTest(false);
        boneMaterial.setDepthWrite(false);
        boneMaterial.setOpacity(0.6f);

        // Stays 0 when no bone is named Head, so the box then surrounds bone 0's vertices.
        int headBoneIndex = 0;

        // Updates the mesh matrix before bone world positions are read.
        skinnedMesh.updateMatrix();

        for (int i = 0; i < bones.length; i++) {
            Mesh boneMesh = new Mesh(sphere, boneMaterial);
            bones[i].getWorldPosition(boneMesh.position);
            // Markers are children of the mesh, so each bone's world position is converted into
            // the mesh's local space.
            Transform.worldPointToLocal(skinnedMesh.position, skinnedMesh.quaternion, boneMesh.position);
            skinnedMesh.addChild(boneMesh);

            if (bones[i].getName().equals("Head")) {
                headBoneIndex = i;
            }
        }

        Box3 bb = new Box3();
        Vector3 vertex = new Vector3();
        for (int v = 0; v < geometry.vertices.count(); v++) {
            if (geometry.boneIndices.get(v) == headBoneIndex) {
                vertex.fromArrayBuffer(geometry.vertices, v);
                bb.expand(vertex);
            }
        }
        BoxHelper boxHelper = new BoxHelper();
        Object3D boxObject = boxHelper.create(bb, 0xFFFF, 2f);
        skinnedMesh.addChild(boxObject);

        SceneUtils.createLights(scene);

        // Aspect 1 is a placeholder; the surface-change listener sets the real aspect and assigns
        // the camera to the renderer.
        PerspectiveCamera camera = new PerspectiveCamera(45, 1f, 1f, 10000f);
        camera.fitToObject(skinnedMesh);

        OrbitControls controls = new OrbitControls(camera);
        // Every touch is forwarded to the orbit controls and consumed.
        textureView.setOnTouchListener((view, event) -> {
            controls.onTouchEvent(event);
            return true;
        });

        renderer.setOnSurfaceChangedListener((Viewport viewport) -> {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
            renderer.setCamera(camera);
        });
        // The orbit controls are updated once per drawn frame.
        renderer.setOnDrawFrameListener((Clock clock) -> controls.update());

        // Initialized after the renderer listeners are attached.
        textureView.init();

        dialog.show();
    }
}
