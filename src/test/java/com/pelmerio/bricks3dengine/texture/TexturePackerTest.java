/*
 * Packs seven tiles of mixed sizes into an atlas at most 256 wide, then checks the result
 * geometrically. The atlas sides must be powers of two, each tile must lie inside them, and no two
 * tiles may overlap.
 */
package com.pelmerio.bricks3dengine.texture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TexturePackerTest {

    @Test
    public void fitsTilesInsideTheAtlasWithoutOverlap() {
        TexturePacker packer = new TexturePacker();
        packer.setMaxTextureWidth(256);
        int[][] sizes = {{100, 40}, {64, 64}, {16, 16}, {128, 30}, {200, 10}, {2, 2}, {90, 90}};
        // Ids are "tile0" to "tile6", so each tile can be looked up by index after packing.
        for (int i = 0; i < sizes.length; i++) packer.addTile("tile" + i, sizes[i][0], sizes[i][1]);

        packer.fitTiles();

        int width = packer.getTextureWidth(), height = packer.getTextureHeight();
        // A power of two has one set bit, so x & (x - 1) clears it to 0; for example 256 & 255 is
        // 0 but 192 & 191 is 128.
        assertTrue("power of two", (width & (width - 1)) == 0 && (height & (height - 1)) == 0);
        for (int i = 0; i < sizes.length; i++) {
            TexturePacker.Tile a = packer.getTileById("tile" + i);
            // Each tile's rectangle from (x, y) to (x + width, y + height) must stay within the
            // atlas.
            assertTrue(a.x >= 0 && a.y >= 0 && a.x + a.width <= width && a.y + a.height <= height);
            for (int j = i + 1; j < sizes.length; j++) {
                TexturePacker.Tile b = packer.getTileById("tile" + j);
                // Strict comparisons mean tiles that only share an edge pass: a at x 0 width 100
                // and b at x 100 give 100 < 100, false.
                boolean overlap = a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
                assertFalse(a.id + " overlaps " + b.id, overlap);
            }
        }
    }
}
