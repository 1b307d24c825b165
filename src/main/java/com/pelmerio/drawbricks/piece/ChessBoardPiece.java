/*
 * Extends a model piece by merging a full set of chess pieces into the board geometry on the first
 * geometry request, placing them on the grid given by the "Square" marker. The loaded piece
 * templates are kept and exposed through getPieceGeometries, aligned to the origin after
 * placement.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

public class ChessBoardPiece extends ModelPiece {
    private Geometry[] pieceGeometries = null;

    public ChessBoardPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        // pieceGeometries is null only until the first merge, so the pieces are added to the
        // cached board once.
        Geometry geometry = super.getGeometry();

        if (pieceGeometries == null) {
            // Board vertices get bone index -1, while piece vertices below get index 0, the one
            // bone set at the end.
            geometry.setBoneIndices(-1f);
            geometry.merge(createPiecesGeometry());
        }

        return geometry;
    }

    private Geometry createPiecesGeometry() {
        Marker squareMarker = getMarkerByName("Square");
        Vector3 squareLocalPos = squareMarker.getCenter();
        float squareWidth = squareMarker.getSize();

        // Load order gives type - 1 indices: pawn, knight, bishop, rook, queen, king.
        pieceGeometries = new Geometry[]{
                OBJLoader.load(helper.context, "minigames/chess/pawn.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/knight.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/bishop.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/rook.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/queen.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/king.obj").getGeometry()
        };

        Geometry chessGeometry = new Geometry();
        Vector3 offset = new Vector3();
        Geometry pieceGeometry;

        for (int i = 0; i < 64; i++) {
            // Squares 16 to 47, rows 2 to 5, stay empty, which leaves 32 pieces.
            if (i >= 16 && i <= 47) continue;

            // Square i sits at column i % 8 and row i / 8; for example i = 59 is column 3, row 7,
            // and gets type 5, the queen.
            int x = i % 8, y = Mathf.floor(i / 8f);
            int side = i < 16 ? 1 : 0;
            int type = (i == 0 || i == 7 || i == 56 || i == 63) ? 4 :
                    (i == 1 || i == 6 || i == 57 || i == 62) ? 2 :
                            (i == 2 || i == 5 || i == 58 || i == 61) ? 3 :
                                    (i == 3 || i == 59) ? 5 : (i == 4 || i == 60) ? 6 : 1;

            offset.set(squareLocalPos.x + x * squareWidth, squareLocalPos.y, squareLocalPos.z + y * squareWidth);

            // Clones are placed so that the templates stay unmoved for later reuse.
            pieceGeometry = pieceGeometries[type - 1].clone();
            pieceGeometry.setBoneIndices(new float[]{0f});
            // Rows 0 and 1 go in group 0 and rows 6 and 7 in group 1, which splits the two sides.
            pieceGeometry.setGroups(new float[]{side == 0 ? 1f : 0f});

            // Merge child geometry
            chessGeometry.merge(pieceGeometry.alignTo(offset, null, Geometry.AlignMode.POSITIVE, null));
        }

        for (Geometry geometry : pieceGeometries) {
            geometry.alignTo(Vector3.zero, null, Geometry.AlignMode.POSITIVE, null);
        }

        // One bone is given to the cached board, so the piece vertices' index 0 refers to a real
        // bone.
        cachedGeometry.setBones(new Bone());

        return chessGeometry;
    }

    public Geometry[] getPieceGeometries() {
        return pieceGeometries;
    }
}
