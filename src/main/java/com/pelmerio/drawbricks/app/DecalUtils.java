/*
 * Manages sticker decals kept on a PieceView under the "decals" attribute, a list of meshes whose
 * tag is the sticker id. Sticker ids come from a JSON array resource, and createMesh builds a
 * textured mesh for an id. toJSONArray and fromJSONArray write each decal as id, position,
 * gzip-compressed geometry text and an optional colour string. updateTransform, addTo and
 * removeFrom keep the decals in step with the piece's collider mesh and attach them either to the
 * scene, for instanced pieces, or to the view mesh.
 */
package com.pelmerio.drawbricks.app;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.geometries.DecalGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecalUtils {

    /**
     * The resource is read and parsed again on every call. Malformed JSON yields null.
     */
    public static String[] getStickers(Context context) {
        try {
            return JSONUtils.jsonArrayToStringArray(new JSONArray(FileUtils.readString(context, R.raw.sticker_textures)));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The whole array is parsed to fetch one entry. An index out of range makes getString throw
     * JSONException, so null is returned.
     */
    public static String getStickerAt(Context context, int index) {
        try {
            return new JSONArray(FileUtils.readString(context, R.raw.sticker_textures)).getString(index);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Vertices come first and uvs second, joined by a newline that unpackGeometry splits on.
     * Normals are not stored.
     */
    private static String packGeometry(Geometry geometry) {
        return StringUtils.gzCompress(geometry.vertices + "\n" + geometry.uvs);
    }

    private static void unpackGeometry(Geometry geometry, String data) {
        // A limit of -1 keeps trailing empty strings. The backward loop then drops every empty
        // part without shifting the indices still to be visited, leaving parts[0] as vertices and
        // parts[1] as uvs.
        String[] parts = StringUtils.gzDecompress(data).split("\n", -1);
        for (int i = parts.length - 1; i >= 0; i--) {
            if (parts[i].isEmpty())
                parts = ArrayUtils.remove(parts, i, 1);
        }
        geometry.vertices.fromString(parts[0]);
        geometry.uvs.fromString(parts[1]);
        // Normals are rebuilt from the restored vertices because packGeometry leaves them out.
        geometry.computeVertexNormals();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static JSONArray toJSONArray(PieceView view) {
        try {
            // Returns null when the piece has no decals, and also when a JSON error occurs.
            if (!view.hasAttribute("decals")) return null;
            JSONArray children = new JSONArray();
            ArrayList<Object3D> decals = (ArrayList<Object3D>) view.getAttribute("decals");

            for (Object3D child : decals) {
                JSONObject data = new JSONObject();
                data.put("id", child.getTag().toString());
                data.put("pos", child.position.toJSONArray());
                data.put("geo", packGeometry(child.getGeometry()));
                MeshMaterial material = (MeshMaterial) child.getMaterial();
                int col = material.getColor();
                Material.TextureCombine textureCombine = material.getTextureCombine();
                // Colour is written only when it differs from white or the combine mode is not
                // MULTIPLY. These are the defaults fromJSONArray assumes when the key is absent.
                // The form is "#<hex>|<combine name>".
                if (!ColorUtils.isAlmostEquals(col, 0xFFFFFF) || textureCombine != Material.TextureCombine.MULTIPLY)
                    data.put("color", "#" + ColorUtils.toHexString(col) + "|" + textureCombine);
                children.put(data);
            }

            return children;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The texture path is built from the id, and the id is also kept as the mesh tag for
     * toJSONArray. Depth writes are off and the polygon offset is negative (units -1, factor -8),
     * so the decal wins depth ties with the surface it lies on.
     */
    public static Mesh createMesh(Context context, @Nullable Object3D parent, String id, int color, Material.TextureCombine textureCombine) {
        MeshLambertMaterial material = new MeshLambertMaterial();
        Texture texture = new Texture(context, "textures/sticker/" + id + ".png");
        texture.setFilter(Filter.NEAREST);
        material.setColor(color);
        material.setTexture(texture);
        material.setTextureCombine(textureCombine);
        material.setTransparent(true);
        material.setDepthWrite(false);
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-8);

        // The DecalGeometry starts empty. fromJSONArray fills it through unpackGeometry.
        Mesh mesh = new Mesh(new DecalGeometry(), material);
        mesh.setTag(id);

        if (parent != null)
            parent.addChild(mesh);
        return mesh;
    }

    @SuppressWarnings("unchecked")
    public static void fromJSONArray(PieceView view, JSONArray children) {
        try {
            for (int i = 0; i < children.length(); i++) {
                JSONObject data = children.getJSONObject(i);
                int color = Color.WHITE;
                Material.TextureCombine textureCombine = Material.TextureCombine.MULTIPLY;

                if (data.has("color")) {
                    String[] parts = data.getString("color").split("\\|");
                    // Splitting on '|' gives the "#hex" colour in parts[0] and the enum name for
                    // valueOf in parts[1].
                    color = Color.parseColor(parts[0]);
                    textureCombine = Material.TextureCombine.valueOf(parts[1]);
                }

                Mesh mesh = createMesh(view.piece.helper.context, null, data.getString("id"), color, textureCombine);
                unpackGeometry(mesh.getGeometry(), data.getString("geo"));
                // A JSON error stops the loop, but decals already added to the list stay there.
                mesh.position.fromJSONArray(data.getJSONArray("pos"));
                ((ArrayList<Object3D>) view.getAttribute("decals", new ArrayList<>())).add(mesh);

                // For non-instanced pieces, which addTo places under the view mesh, a non-zero
                // position is converted from world space into the collider mesh's local frame. A
                // zero position is left unchanged.
                if (!mesh.position.isAlmostZero() && !view.useInstancedMesh) {
                    Transform.worldPointToLocal(view.colliderMesh.position, view.colliderMesh.quaternion, mesh.position);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to copying the collider's local transform.
     */
    public static void updateTransform(PieceView view) {
        DecalUtils.updateTransform(view, false);
    }

    @SuppressWarnings("unchecked")
    public static void updateTransform(PieceView pieceView, boolean worldSpace) {
        // With worldSpace set, each decal takes the collider's world position and rotation,
        // including its parents' transforms. Otherwise it copies the collider's local position and
        // rotation. Either way the decal's own position is overwritten.
        if (pieceView != null && pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
            for (Object3D decal : decals) {
                if (worldSpace) {
                    pieceView.colliderMesh.getWorldPosition(decal.position);
                    pieceView.colliderMesh.getWorldQuaternion(decal.quaternion);
                } else {
                    decal.position.copy(pieceView.colliderMesh.position);
                    decal.quaternion.copy(pieceView.colliderMesh.quaternion);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void addTo(PieceView pieceView) {
        if (pieceView != null && pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
            for (Object3D decal : decals) {
                // Decals that already have a parent are skipped, so repeated calls never attach
                // one twice.
                if (decal.getParent() != null) continue;
                if (pieceView.useInstancedMesh) {
                    pieceView.piece.helper.getScene().addChild(decal);
                } else {
                    pieceView.viewMesh.addChild(decal);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void removeFrom(PieceView pieceView) {
        if (pieceView != null && pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
            for (Object3D decal : decals) {
                // Each decal is detached, but the list is kept, so addTo can attach the decals
                // again later.
                decal.remove();
            }
        }
    }
}
