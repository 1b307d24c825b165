/*
 * Development helpers. One opens a saved gallery file and starts character control on the first
 * character or minigame piece it finds. The other fills the workspace with a generated maze of
 * wall cubes. generateMaze places one cube per wall cell, merges aligned touching cubes into
 * longer ones, then centres the result horizontally on the origin before adding it to the scene.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.MazeGenerator;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TransformablePiece;
import com.pelmerio.drawbricks.tool.CharacterControlTool;

import java.io.File;
import java.util.ArrayList;

public class DevelopmentUtils {

    @SuppressWarnings("unchecked")
    public static void openTestFile(MainActivity activity, String stringName) {
        // A null file name does nothing.
        if (stringName == null) return;

        final GLRenderer renderer = activity.getRenderer();
        final CharacterControlTool tool = (CharacterControlTool) activity.tools.get("character_control");
        activity.runOnUiThread(() -> {
            final File file = new File(FileManager.getGalleryDir(activity), stringName);
            activity.fileManager.openAsync(file.getPath(), status -> {
                // The scan waits until the end of the next drawn frame, and the render call below
                // requests that frame. Only the first matching piece starts control, because of
                // the break.
                renderer.runOnEndDrawFrame(() -> {
                    activity.preloaderDialog.closeOnUiThread();
                    for (Object3D child : activity.objects) {
                        if (!PieceHelper.isPiece(child)) continue;
                        PieceView pv = (PieceView) child.getTag();
                        if (pv.piece instanceof CharacterPiece || pv.piece.getInteractionMode() == Interaction.Mode.MINIGAME) {
                            tool.startCharacterControlMode(pv);
                            break;
                        }
                    }
                });
                activity.render();
            });
        });
    }

    public static void generateMaze(MainActivity activity) {
        activity.clear();

        // A 16x16 maze with cell size 8. Cells of the map equal to 1 get a cube.
        MazeGenerator mazeGenerator = new MazeGenerator(16, 16);
        mazeGenerator.setCellSize(8);
        mazeGenerator.generate();

        final byte[][] maze = mazeGenerator.makeMap();
        ArrayList<PieceView> bricks = new ArrayList<>();

        PieceHelper pieceHelper = activity.getPieceHelper();
        TransformablePiece cubePiece = (TransformablePiece) pieceHelper.getPieceById(9160);
        final int[] colors = {0xFFE0E0E0};
        ContentValues values = cubePiece.getValues().clone();
        // Height, width and depth are the piece's values scaled by 3. Every cube gets its own
        // clone of them.
        values.put("height", new float[]{12f * 3, 12f * 3});
        values.put("width", new float[]{4f * 3, 4f * 3});
        values.put("depth", 4f * 3);

        // Cubes start at 192 on x and z and step 384 per cell, at a fixed height of 576. For
        // example, cell (i=1, j=2) lands at x = 192 + 2·384 = 960 and z = 576.
        float posZ = 16f * 12, posX;

        mazeGenerator.print();

        for (int i = 0; i < maze.length; i++) {
            posX = 16f * 12;
            for (int j = 0; j < maze[i].length; j++) {
                if (maze[i][j] == 1) {
                    bricks.add(new PieceView(cubePiece, colors, new Vector3(posX, 12f * 16 * 3, posZ), Quaternion.identity, values.clone()));
                }
                posX += 12 * 32;
            }
            posZ += 12 * 32;
        }

        Box3 bb1 = new Box3(), bb2 = new Box3(), mergeBB = new Box3();
        Vector3 size;

        // A pair merges when their boxes intersect and share the same z extent (a row) or x extent
        // (a column). The two are replaced by one cube over their union. Setting i to the list
        // size restarts the scan from the end after every merge, so the loop stops only once no
        // pair merges. Width becomes size.x / 32, so a merged box 768 wide gets width 24.
        for (int i = bricks.size() - 1; i >= 0; i--) {
            PieceView brick1 = bricks.get(i);
            brick1.computeBoundingBox(bb1);
            for (int j = 0; j < bricks.size(); j++) {
                PieceView brick2 = bricks.get(j);
                if (brick1 == brick2) continue;
                brick2.computeBoundingBox(bb2);

                boolean zEqual = Mathf.isAlmostEquals(bb1.min.z, bb2.min.z) && Mathf.isAlmostEquals(bb1.max.z, bb2.max.z);
                boolean xEqual = Mathf.isAlmostEquals(bb1.min.x, bb2.min.x) && Mathf.isAlmostEquals(bb1.max.x, bb2.max.x);

                if (bb1.intersects(bb2) && (zEqual || xEqual)) {
                    mergeBB.union(bb1, bb2);
                    size = mergeBB.getSize();
                    bricks.remove(brick1);
                    bricks.remove(brick2);
                    ContentValues v = values.clone();
                    if (zEqual) {
                        float w = (size.x) / 32f;
                        v.put("width", new float[]{w, w});
                    } else if (xEqual) {
                        v.put("depth", size.z / 32f);
                    }
                    brick1 = new PieceView(cubePiece, colors, mergeBB.getCenter(), Quaternion.identity, v);
                    bricks.add(brick1);
                    i = bricks.size();
                    break;
                }
            }
        }

        // The union of all final boxes gives the centre used to shift every cube on x and z only,
        // so heights stay unchanged.
        mergeBB.makeEmpty();

        for (PieceView brickView : bricks)
            mergeBB.union(brickView.computeBoundingBox(bb1));

        Vector3 camPivot = mergeBB.getCenter();

        for (PieceView brickView : bricks) {
            brickView.colliderMesh.translate(-camPivot.x, 0, -camPivot.z);
            // The view mesh must be resynced after the collider moves. Then each cube is
            // registered in the activity's objects and added to the scene.
            brickView.updateViewMeshTransform();
            activity.objects.add(brickView.colliderMesh);
            pieceHelper.addToScene(brickView);
        }

        activity.render();
    }
}
