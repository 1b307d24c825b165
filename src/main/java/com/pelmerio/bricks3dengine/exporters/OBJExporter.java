/*
 * Walks an object tree depth-first and writes each object that has vertices as an OBJ "o" block
 * into one StringBuilder, with .mtl text going into a second one when materials are on. export
 * resets the shared state (both builders, the output directory, the set of written material names
 * and the running v, vt and vn counts) before write starts. This reset matters because OBJ face
 * indices are 1-based across the whole file, and each block offsets its faces by the counts of the
 * blocks before it. writeMaterial is called for each face and checks names against the set, so
 * each material entry and its PNG image are written once per export.
 */
package com.pelmerio.bricks3dengine.exporters;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

/**
 * Writes the meshes of a scene to a Wavefront OBJ file, in world space: one "o" per object with a
 * geometry. With setWriteMaterials, a .mtl file of the same name and the texture images as PNG
 * files are written beside it; a material with per-group colors gives one OBJ material per group.
 */
public class OBJExporter {
    /**
     * Off by default; then no mtllib or usemtl lines, .mtl file or images are written, only
     * geometry.
     */
    private boolean writeMaterials = false;

    private StringBuilder obj;
    private StringBuilder mtl;
    private File dir;
    /**
     * Names already written to the .mtl text in this export, so a material shared by several
     * objects or faces appears once.
     */
    private final HashSet<String> materialNames = new HashSet<>();
    /**
     * Numbers of v, vt and vn lines written by earlier objects, added to local indices in f lines;
     * objectCount numbers unnamed objects.
     */
    private int vertexOffset, uvOffset, normalOffset, objectCount;
    /**
     * Scratch vector and matrix reused for every vertex and object instead of being allocated each
     * time.
     */
    private final Vector3 vector = new Vector3();
    private final float[] normalMatrix = new float[16];

    public void setWriteMaterials(boolean writeMaterials) {
        this.writeMaterials = writeMaterials;
    }

    /**
     * @return false if a file could not be written.
     */
    public boolean export(Object3D scene, File file) {
        obj = new StringBuilder();
        mtl = new StringBuilder();
        dir = file.getParentFile();
        materialNames.clear();
        // The offsets restart at zero, so a second export with the same exporter numbers its faces
        // from 1 again.
        vertexOffset = uvOffset = normalOffset = objectCount = 0;
        String mtlName = FileUtils.getBasename(file.getName()) + ".mtl";
        if (writeMaterials) obj.append("mtllib ").append(mtlName).append('\n');
        // The scene's matrix is updated before object matrices are read in writeObject.
        scene.updateMatrix();
        write(scene);
        boolean success = FileUtils.writeString(file, obj.toString());
        // The &= keeps a failed OBJ write as false even when the .mtl write succeeds.
        if (writeMaterials) success &= FileUtils.writeString(new File(dir, mtlName), mtl.toString());
        return success;
    }

    private void write(Object3D object) {
        Geometry geometry = object.getGeometry();
        // An object without geometry or with no vertices writes nothing, but its children are
        // still visited.
        if (geometry != null && !geometry.vertices.isEmpty()) writeObject(object, geometry);
        for (Object3D child : object.getChildren()) {
            write(child);
        }
    }

    private void writeObject(Object3D object, Geometry geometry) {
        // objectCount counts written objects only, so the third written object without a name is
        // called Object3 even if skipped objects came between.
        String name = object.getName() != null && !object.getName().isEmpty() ? object.getName() : "Object" + (objectCount + 1);
        objectCount++;
        obj.append("o ").append(name).append('\n');
        float[] matrix = object.matrix;
        int count = geometry.vertices.count();
        for (int i = 0; i < count; i++) {
            // Positions go to world space through the object's matrix.
            vector.fromArrayBuffer(geometry.vertices, i).applyMatrix4(matrix);
            obj.append(String.format(Locale.ENGLISH, "v %f %f %f\n", vector.x, vector.y, vector.z));
        }
        // Attributes are written only with one entry per vertex, because the face lines reuse the
        // vertex index for vt and vn.
        boolean hasUVs = geometry.uvs.count() == count;
        for (int i = 0; hasUVs && i < count; i++) {
            obj.append(String.format(Locale.ENGLISH, "vt %f %f\n", geometry.uvs.getX(i), geometry.uvs.getY(i)));
        }
        boolean hasNormals = geometry.normals.count() == count;
        if (hasNormals) {
            // Normals turn with the object but do not move: the inverse transpose of the matrix without its translation.
            float[] inverse = new float[16];
            // When the matrix has no inverse, for example with a zero scale, the matrix itself is
            // used instead.
            if (Matrix.invertM(inverse, 0, matrix, 0)) Matrix.transposeM(normalMatrix, 0, inverse, 0);
            else System.arraycopy(matrix, 0, normalMatrix, 0, 16);
            // Zeroing both the fourth row and the fourth column removes the translation whichever
            // side of the transpose it ended up on.
            normalMatrix[3] = normalMatrix[7] = normalMatrix[11] = 0;
            normalMatrix[12] = normalMatrix[13] = normalMatrix[14] = 0;
            normalMatrix[15] = 1;
        }
        for (int i = 0; hasNormals && i < count; i++) {
            // Normalizing undoes the length change that scaling brings into the transformed
            // normal.
            vector.fromArrayBuffer(geometry.normals, i).applyMatrix4(normalMatrix).normalize();
            obj.append(String.format(Locale.ENGLISH, "vn %f %f %f\n", vector.x, vector.y, vector.z));
        }
        Material material = writeMaterials ? object.getMaterial() : null;
        float[] colors = material != null ? material.getColors() : null;
        // Per-group materials are used only when the geometry has one group value per vertex; each
        // face takes the group of its first corner.
        boolean byGroup = colors != null && geometry.groups.count() == count;
        ElementArrayBuffer indices = geometry.getIndices();
        String currentMaterial = null;
        // Each face value is the position of a triangle's first corner: an index into the element
        // buffer when there is one, otherwise directly into the vertices.
        for (int face : geometry) {
            int a = indices != null ? indices.get(face) : face;
            int b = indices != null ? indices.get(face + 1) : face + 1;
            int c = indices != null ? indices.get(face + 2) : face + 2;
            if (material != null) {
                int group = byGroup ? (int) geometry.groups.get(a) : -1;
                String materialName = writeMaterial(material, name, group);
                // usemtl is written only when the material differs from the previous face's, so a
                // run of faces in one group shares one line.
                if (!materialName.equals(currentMaterial)) {
                    obj.append("usemtl ").append(materialName).append('\n');
                    currentMaterial = materialName;
                }
            }
            obj.append('f');
            // OBJ indices are 1-based and count across the file: after an earlier object wrote 8
            // vertices, local vertex 0 becomes 9. Corners read v/vt/vn, v//vn without UVs, v/vt
            // without normals, and v alone without either.
            for (int v : new int[]{a, b, c}) {
                obj.append(' ').append(vertexOffset + v + 1);
                if (hasUVs || hasNormals) obj.append('/');
                if (hasUVs) obj.append(uvOffset + v + 1);
                if (hasNormals) obj.append('/').append(normalOffset + v + 1);
            }
            obj.append('\n');
        }
        // Each count grows only when its attribute was actually written, so later objects' vt and
        // vn indices stay in step with the lines in the file.
        vertexOffset += count;
        if (hasUVs) uvOffset += count;
        if (hasNormals) normalOffset += count;
    }

    /**
     * Adds the material to the .mtl text once.
     *
     * @param group Group whose color to use, or -1 for the material color.
     * @return The name of the OBJ material.
     */
    private String writeMaterial(Material material, String objectName, int group) {
        // Spaces become underscores to keep the name a single token; a group adds a suffix, so
        // material Brick with group 2 becomes Brick_2.
        String name = (material.getName() != null && !material.getName().isEmpty() ? material.getName() : objectName)
                .replace(' ', '_') + (group >= 0 ? "_" + group : "");
        // A name seen before returns at once, so its entry and image are not written twice; a
        // material without a name is keyed by the object's name and is therefore written once per
        // object.
        if (!materialNames.add(name)) return name;
        int color = material.getColor();
        // The low three bytes of the color int are red, green and blue: 0xFF8040 gives 1, about
        // 0.502 and about 0.251.
        float r = ((color >> 16) & 0xFF) / 255f, g = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
        float[] colors = material.getColors();
        // A group index past the end of the colors array keeps the plain material color.
        if (group >= 0 && group * 3 + 2 < colors.length) {
            // The shaders multiply the material color by the group color.
            r *= colors[group * 3];
            g *= colors[group * 3 + 1];
            b *= colors[group * 3 + 2];
        }
        mtl.append("newmtl ").append(name).append('\n');
        mtl.append(String.format(Locale.ENGLISH, "Kd %f %f %f\n", r, g, b));
        Bitmap image = getTextureImage(material);
        if (image != null) {
            // The image is saved beside the OBJ file under the material's name and referenced by
            // that relative name.
            String imageName = name + ".png";
            ImageUtils.savePNG(image, new File(dir, imageName));
            mtl.append("map_Kd ").append(imageName).append('\n');
        }
        mtl.append('\n');
        return name;
    }

    /**
     * The image of the material's texture, or null when it has none.
     */
    static Bitmap getTextureImage(Material material) {
        // Only a MeshMaterial yields a texture here; a DataTexture becomes a bitmap built from its
        // data, and other textures are loaded through their image loader when they have one.
        Texture texture = material instanceof MeshMaterial ? ((MeshMaterial) material).getTexture() : null;
        if (texture instanceof DataTexture) return ImageUtils.createBitmap((DataTexture) texture);
        return texture != null && texture.getImageLoader() != null ? texture.getImageLoader().load() : null;
    }
}
