/*
 * Places the nine object balls in a fixed pattern by translating each one from its current
 * position, reading a text grid where any cell other than 0 takes the next ball.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.piece.PieceView;

public class Rack {
    /**
     * Five rows of five cells with 1 + 2 + 3 + 2 + 1 = 9 occupied, one per object ball.
     */
    private final String[] racks = {
            StringUtils.join("0 0 1 0 0",
                    "0 1 0 1 0",
                    "1 0 1 0 1",
                    "0 1 0 1 0",
                    "0 0 1 0 0")
    };

    private int currentIndex = 0;

    /**
     * Only index 0 exists, so any other value fails when distributeBalls reads racks.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void distributeBalls(Ball[] balls, float ballRadius) {
        String[] rack = racks[currentIndex].split("\n");
        // Starts at 1 because balls[0] is the white ball.
        int count = 1;

        for (int i = 0; i < rack.length; i++) {
            String[] col = rack[i].split(" ");

            for (int j = 0; j < col.length; j++) {
                if (!col[j].equals("0")) {
                    PieceView pieceView = balls[count].minigame.getPieceView();
                    float distance = ballRadius * 1.45f;
                    // Rows step along -X and columns along Z by 1.45 radii from the centre cell
                    // (2, 2); row 0, column 2 lands at x = 2.9 radii, z = 0.
                    Vector3 translation = new Vector3((i - 2) * -distance, 0, (j - 2) * distance);
                    translation.applyQuaternion(pieceView.viewMesh.quaternion);

                    balls[count].mesh.translate(translation.x, translation.y, translation.z);
                    // The body copies the moved mesh so physics starts where the ball is drawn.
                    balls[count].body.position.copy(balls[count].mesh.position);

                    count++;
                }
            }
        }

        // count reaches 10 only when exactly nine cells are filled; fewer throws here, while more
        // would index past the end of balls first.
        if (count != 10) {
            throw new RuntimeException();
        }
    }
}
