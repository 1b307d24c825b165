package com.pelmerio.bricks3dengine.texture;

import android.content.Context;

/**
 * Six images sampled by direction, in GL face order +X, -X, +Y, -Y, +Z, -Z. Faces are not flipped
 * vertically by default, as cube maps expect their rows top-down.
 */
public class CubeTexture extends Texture {
    protected final Texture[] faces = new Texture[6];
    private boolean flipX;

    public CubeTexture() {
        setFlipY(false);
        setFilter(Filter.LINEAR);
    }

    public Texture getTextureAt(int face) {
        return faces[face];
    }

    private void setImage(int face, Context context, String path) {
        faces[face] = createFace(context, path);
    }

    /**
     * The texture of one face, loaded from the asset at path.
     */
    protected Texture createFace(Context context, String path) {
        return new Texture(context, path);
    }

    public void setImagePositiveX(Context context, String path) {
        setImage(0, context, path);
    }

    public void setImageNegativeX(Context context, String path) {
        setImage(1, context, path);
    }

    public void setImagePositiveY(Context context, String path) {
        setImage(2, context, path);
    }

    public void setImageNegativeY(Context context, String path) {
        setImage(3, context, path);
    }

    public void setImagePositiveZ(Context context, String path) {
        setImage(4, context, path);
    }

    public void setImageNegativeZ(Context context, String path) {
        setImage(5, context, path);
    }

    public boolean isFlipX() {
        return flipX;
    }

    /**
     * Mirrors every face horizontally on upload, for images made to be seen from outside the cube.
     */
    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    @Override
    public short getWidth() {
        return faces[0] != null ? faces[0].getWidth() : width;
    }

    @Override
    public short getHeight() {
        return faces[0] != null ? faces[0].getHeight() : height;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Texture face : faces) {
            if (face != null) face.onDestroy();
        }
    }
}
