package com.pelmerio.bricks3dengine.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

public class GridHelperTest {

    @Test
    public void snapToGridRoundsToTheGrid() {
        // A value snaps to the centre of the cell it lies in.
        assertEquals(48, GridHelper.snapToGrid(50, 32), 0);
        assertEquals(-48, GridHelper.snapToGrid(-40, 32), 0);
        // A box's sides, not its center, land on the grid: a 64 wide box centres on a line, a 32
        // wide one between two.
        Vector3 position = new Vector3(50, 17, 5);
        GridHelper.snapToGrid(position, new Vector3(32, 8, 32), new Vector3(64, 32, 32));
        assertTrue(position.toString(), position.isAlmostEquals(new Vector3(64, 16, 16), 1e-4f));
        // On a face, only the directions across the normal snap.
        Vector3 point = new Vector3(13, 7, 41);
        GridHelper.snapToGrid(point, new Vector3(0, 0, 1), 16);
        assertTrue(point.toString(), point.isAlmostEquals(new Vector3(16, 0, 41), 1e-4f));
    }
}
