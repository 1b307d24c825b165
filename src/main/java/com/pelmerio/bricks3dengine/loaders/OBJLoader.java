/*
 * Reads a Wavefront OBJ text asset one line at a time. Vertex, normal and UV numbers go into the
 * shared lists of an OBJParserState, and face and line records become calls on it. Lines starting
 * "o " open a new object and lines starting "g " set the group. Lines starting "mtllib " load a
 * material table through MTLLoader, and lines starting "usemtl " attach an entry from it to the
 * current object. At end of file the listener turns the open raw object into an Object3D that
 * joins the state's container. A lone child is returned by itself, otherwise the container. Read
 * errors print a stack trace and give null.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class OBJLoader {

    /**
     * This overload uses a listener that only calls toObject3D on each raw object, the same as the
     * listener's default.
     */
    public static Object3D load(Context context, String filepath) {
        return load(context, filepath, new OnObjectCreationListener() {
            @Override
            public Object3D onFinalizeObject(OBJParserState parserState, RawObject rawObject) {
                return rawObject.toObject3D();
            }
        });
    }

    /**
     * Creates an new object based on an obj file.
     *
     * @param context  Android context used to load the file.
     * @param filepath Path of the file.
     * @param listener Receives the parsed objects and builds the final ones.
     * @return The new loaded object.
     */
    public static Object3D load(Context context, String filepath, OnObjectCreationListener listener) {
        // Try-with-resources closes the asset reader both on normal return and on IOException.
        try (BufferedReader file = new BufferedReader(new InputStreamReader(context.getAssets().open(filepath)))) {
            // Stays null until an mtllib line appears, so a usemtl line before it sets no
            // material; a later mtllib replaces the earlier table.
            ArrayAssoc<Material> materials = null;
            OBJParserState parserState = new OBJParserState(listener);
            // Opens an unnamed object so that data before any "o" line has an object to go into;
            // this call passes false, while named objects pass true.
            parserState.startObject("", false);
            String line;
            while ((line = file.readLine()) != null) {
                // Empty lines and lines beginning with '#' are skipped; other lines that match
                // none of the prefixes below also fall through unused.
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                if (line.startsWith("mtllib ")) {
                    String mtllib = line.substring(7).trim();
                    // The library name is appended to what FileUtils.getDirname returns for the
                    // OBJ path, so the MTL file is looked up relative to the OBJ file.
                    materials = MTLLoader.load(context, FileUtils.getDirname(filepath) + mtllib);
                } else if (line.startsWith("o ")) {
                    parserState.startObject(line.substring(2), true);
                } else if (line.startsWith("g ")) {
                    parserState.setCurrentGroup(line.substring(2));
                } else if (line.startsWith("usemtl ")) {
                    String usemtl = line.substring(7).trim();
                    // Only names present in the loaded table apply; an unknown name leaves the
                    // object's material as it was.
                    if (parserState.currentObject != null && materials != null && materials.containsKey(usemtl)) {
                        Material material = materials.get(usemtl);
                        parserState.currentObject.setMaterial(material);
                    }
                } else if (line.startsWith("v ")) {
                    // Only the first three space-separated tokens are read, so each "v" line adds
                    // exactly three floats.
                    String[] coords = line.substring(2).split(" ");
                    parserState.vertices.add(Float.parseFloat(coords[0]));
                    parserState.vertices.add(Float.parseFloat(coords[1]));
                    parserState.vertices.add(Float.parseFloat(coords[2]));
                } else if (line.startsWith("vn ")) {
                    String[] coords = line.substring(3).split(" ");
                    parserState.normals.add(Float.parseFloat(coords[0]));
                    parserState.normals.add(Float.parseFloat(coords[1]));
                    parserState.normals.add(Float.parseFloat(coords[2]));
                } else if (line.startsWith("vt ")) {
                    // Only u and v are kept, two floats per texture coordinate.
                    String[] coords = line.substring(3).split(" ");
                    parserState.uvs.add(Float.parseFloat(coords[0]));
                    parserState.uvs.add(Float.parseFloat(coords[1]));
                } else if (line.startsWith("l ")) {
                    String[] indices = line.substring(2).split(" ");
                    // Only the first two indices of an "l" record are passed on.
                    parserState.addLine(indices[0], indices[1]);
                } else if (line.startsWith("f ") && parserState.currentObject != null &&
                        parserState.currentObject.useFaces) {
                    // "f" lines are handled only while the current object has useFaces set;
                    // otherwise they are ignored.
                    String segments = line.substring(2);
                    String[] indices = segments.split(" ");
                    // With slashes each corner is "v/vt/vn"; the nine-argument addFace takes the
                    // three vertex indices, then the three UV indices, then the three normal
                    // indices.
                    if (segments.contains("/")) {
                        if (indices.length == 3) {
                            String[] vfIndices = indices[0].split("/");
                            String[] vbIndices = indices[1].split("/");
                            String[] vcIndices = indices[2].split("/");
                            parserState.addFace(vfIndices[0], vbIndices[0], vcIndices[0],
                                    vfIndices[1], vbIndices[1], vcIndices[1],
                                    vfIndices[2], vbIndices[2], vcIndices[2]);
                        } else if (indices.length >= 4) {
                            // Faces with four or more corners are split into a fan around the
                            // first corner: "f 1 2 3 4" runs i=1 and i=2, giving triangles (1,2,3)
                            // and (1,3,4).
                            String[] ai = indices[0].split("/");
                            for (int i = 1; i < indices.length - 1; i++) {
                                String[] bi = indices[i + 0].split("/");
                                String[] ci = indices[i + 1].split("/");
                                parserState.addFace(ai[0], bi[0], ci[0],
                                        ai[1], bi[1], ci[1],
                                        ai[2], bi[2], ci[2]);
                            }
                        }
                    } else {
                        if (indices.length == 3) {
                            parserState.addFace(indices[0], indices[1], indices[2]);
                        } else if (indices.length >= 4) {
                            // Same fan split for corners without slashes, e.g. five corners give
                            // three triangles.
                            for (int i = 1; i < indices.length - 1; i++) {
                                parserState.addFace(indices[0], indices[i], indices[i + 1]);
                            }
                        }
                    }
                }
            }
            // The object still open at end of file is handed to the listener here, and its result
            // is added to the container.
            if (parserState.currentObject != null) {
                parserState.container.addChild(listener.onFinalizeObject(parserState, parserState.currentObject));
            }
            // A single child is returned unwrapped, so a one-object file gives that object with no
            // extra container level.
            return parserState.container.getChildCount() == 1 ? parserState.container.getChildAt(0) :
                    parserState.container;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * onFinalizeObject defaults to rawObject.toObject3D and onStartObject does nothing, so a
     * subclass overrides only what it needs; load passes the listener into OBJParserState and
     * calls onFinalizeObject on it for the last object.
     */
    public static abstract class OnObjectCreationListener {

        public Object3D onFinalizeObject(OBJParserState parserState, RawObject rawObject) {
            return rawObject.toObject3D();
        }

        public void onStartObject(OBJParserState parserState, RawObject rawObject) {
        }
    }
}
