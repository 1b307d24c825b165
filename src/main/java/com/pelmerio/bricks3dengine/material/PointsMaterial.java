package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

/**
 * A material that draws each vertex of its geometry as a point sprite (GL_POINTS), sized per
 * point by the sizes buffer.
 */
public abstract class PointsMaterial extends Material {
    public final FloatArrayBuffer sizes = new FloatArrayBuffer(1);

    @Override
    public void onDestroy() {
        super.onDestroy();
        sizes.clear();
    }
}
