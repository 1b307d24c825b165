/*
 * Builds a brick piece whose shape is a plain brick with this piece's width, height and depth. Its
 * material shows one tile of the shared bricks texture, picked by tileIndex, and can be made
 * transparent.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;

public class TextureBrickPiece extends Piece {
    private int tileIndex;
    private boolean transparent = false;
    private Texture texture;

    public TextureBrickPiece(PieceHelper helper) {
        super(helper);
    }

    public int getTileIndex() {
        return tileIndex;
    }

    public void setTileIndex(int tileIndex) {
        this.tileIndex = tileIndex;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public Material createMaterial(int... colors) {
        // Starts from the parent's Gouraud material and adds a dim specular color.
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial();
        material.setSpecularColor(0x303030);

        // The texture clone is made once and then reused. Its tile offset is therefore fixed by
        // the tileIndex in effect at the first createMaterial call, and a later setTileIndex does
        // not move it.
        if (this.texture == null) {
            this.texture = helper.bricksTexture.clone();
            PieceHelper.getTileOffset(helper.bricksTexture, tileIndex, this.texture.offset);
        }
        material.setTexture(this.texture);

        // This method only turns transparency on; when the flag is false, the material is left as
        // the parent created it.
        if (transparent) {
            material.setTransparent(true);
        }
        return material;
    }

    @Override
    public Geometry createGeometry() {
        // A temporary BrickPiece is used only to build a box geometry with this piece's
        // dimensions.
        BrickPiece brickPiece = new BrickPiece(helper);
        brickPiece.setDimension(width, height, depth);
        return brickPiece.createGeometry();
    }

    @Override
    public boolean isUseInstancedMesh() {
        return helper.isUseInstancedMesh();
    }
}
