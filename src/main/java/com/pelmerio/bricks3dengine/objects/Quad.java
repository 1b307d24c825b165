package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;

/**
 * The 2 x 2 plane that fills clip space under an orthographic camera from -1 to 1, on which
 * post-processing passes draw their materials.
 */
public class Quad extends Mesh {

    public Quad() {
        super(new PlaneGeometry(2, 2), null);
        setFrustumCulling(FrustumCulling.DISABLED);
    }
}
