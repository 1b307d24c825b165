package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a Wavefront material library from the assets: each "newmtl" becomes a Lambert material
 * with its diffuse color (Kd) and diffuse texture (map_Kd, relative to the library's folder).
 */
public class MTLLoader {

    /**
     * @return The materials by name; empty if the file cannot be read.
     */
    public static ArrayAssoc<Material> load(Context context, String path) {
        ArrayAssoc<Material> materials = new ArrayAssoc<>();
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)))) {
            MeshLambertMaterial material = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("newmtl ")) {
                    material = new MeshLambertMaterial();
                    material.setName(line.substring(7).trim());
                    materials.put(material.getName(), material);
                } else if (material != null && line.startsWith("Kd ")) {
                    String[] rgb = line.substring(3).trim().split("\\s+");
                    material.setColor(Color.rgb(Math.round(Float.parseFloat(rgb[0]) * 255),
                            Math.round(Float.parseFloat(rgb[1]) * 255), Math.round(Float.parseFloat(rgb[2]) * 255)));
                } else if (material != null && line.startsWith("map_Kd ")) {
                    material.setTexture(new Texture(context, dir + line.substring(7).trim()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return materials;
    }
}
