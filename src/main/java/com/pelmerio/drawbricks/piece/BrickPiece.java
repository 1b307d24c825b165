/*
 * Builds a box brick that can scale separately on each axis, maps each face and then the studs
 * onto 16-pixel columns of the bricks texture, and scales in whole steps of one.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class BrickPiece extends Piece {
    public BrickPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    @Override
    public Geometry createGeometry() {
        final BoxGeometry geometry = new BoxGeometry(width, height, depth);

        final UVMapping.Options options = new UVMapping.Options();
        options.flipY = true;
        // Scales UVs so that one mapped unit spans one 16-pixel tile of the bricks texture.
        options.scale.set(16 / (float) helper.bricksTexture.getWidth(), 16 / (float) helper.bricksTexture.getHeight());
        options.padding = 0.005f;
        final Vector3[] faceVectors = {
                Vector3.right, Vector3.left, Vector3.up,
                Vector3.down, Vector3.forward, Vector3.back
        };
        // Tile column for each face, in faceVectors order: right, left, up and down take columns 0
        // to 3, while forward and back share column 4.
        final int[] offsetXSort = {0, 1, 2, 3, 4, 4};
        for (int i = 0; i < 6; i++) {
            options.offset.x = 16 * offsetXSort[i] / (float) helper.bricksTexture.getWidth();
            UVMapping.transform(geometry, faceVectors[i], options);
        }

        // Studs take column 5 (80 = 16 × 5); vertexStart is read before the merge so that the last
        // transform starts at the first stud vertex and leaves the box faces as mapped above.
        options.offset.x = 80 / (float) helper.bricksTexture.getWidth();
        options.vertexStart = geometry.vertices.count();
        helper.mergeStudGeometry(geometry, width, height, depth);

        UVMapping.transform(geometry, options);

        return geometry;
    }

    @Override
    public float getScaleStep() {
        return 1;
    }
}
