package com.pelmerio.bricks3dengine.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Packs rectangular tiles into one atlas texture. Tiles are added first, fitTiles places them in
 * shelves (tallest first, left to right, rows stacked downwards) and sizes the atlas to the next
 * powers of two, then createTextureAtlas paints it.
 */
public class TexturePacker {
    private final ArrayList<Tile> tiles = new ArrayList<>();
    private final HashMap<String, Tile> tilesById = new HashMap<>();
    private int maxTextureWidth = 2048;
    private int maxTextureHeight = 2048;
    private int textureWidth;
    private int textureHeight;
    private boolean transparent;

    /**
     * Receives each placed tile with the atlas bitmap. It may paint into the atlas itself and
     * return null, or return a bitmap that is drawn scaled into the tile.
     */
    public interface OnDrawTileListener {
        Bitmap onDrawTile(Tile tile, Bitmap atlas);
    }

    /**
     * A tile's place in the atlas, in pixels from the top-left corner; scaleX and scaleY are its
     * size as a fraction of the atlas. index is the order in which it was added.
     */
    public static class Tile {
        public final String id;
        public final int width;
        public final int height;
        public final int index;
        public int x;
        public int y;
        public float scaleX;
        public float scaleY;

        private Tile(String id, int width, int height, int index) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.index = index;
        }
    }

    /**
     * An id already added is ignored.
     */
    public void addTile(String id, int width, int height) {
        if (tilesById.containsKey(id)) return;
        Tile tile = new Tile(id, width, height, tiles.size());
        tiles.add(tile);
        tilesById.put(id, tile);
    }

    public Tile getTileById(String id) {
        return tilesById.get(id);
    }

    public void setMaxTextureWidth(int maxTextureWidth) {
        this.maxTextureWidth = maxTextureWidth;
    }

    public void setMaxTextureHeight(int maxTextureHeight) {
        this.maxTextureHeight = maxTextureHeight;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    /**
     * A transparent atlas keeps alpha (RGBA8); otherwise it is opaque RGB8.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * Throws IllegalStateException when the tiles don't fit the maximum size.
     */
    public void fitTiles() {
        ArrayList<Tile> sorted = new ArrayList<>(tiles);
        sorted.sort((a, b) -> b.height - a.height);
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (Tile tile : sorted) {
            if (tile.width > maxTextureWidth) throw new IllegalStateException("Tile " + tile.id + " is wider than the atlas");
            if (x + tile.width > maxTextureWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            tile.x = x;
            tile.y = y;
            x += tile.width;
            rowHeight = Math.max(rowHeight, tile.height);
            usedWidth = Math.max(usedWidth, x);
        }
        textureWidth = Mathf.nextPowerOfTwo(Math.max(1, usedWidth));
        textureHeight = Mathf.nextPowerOfTwo(Math.max(1, y + rowHeight));
        if (textureHeight > maxTextureHeight) throw new IllegalStateException("The tiles don't fit in the atlas");
        for (Tile tile : tiles) {
            tile.scaleX = (float) tile.width / textureWidth;
            tile.scaleY = (float) tile.height / textureHeight;
        }
    }

    /**
     * Four floats per tile, by index: UV offset x and y, then scale x and y. V counts from the
     * bottom, as the atlas texture is flipped on upload.
     */
    public float[] getTileOffsetScale() {
        float[] array = new float[tiles.size() * 4];
        for (Tile tile : tiles) {
            int i = tile.index * 4;
            array[i] = (float) tile.x / textureWidth;
            array[i + 1] = 1f - (float) (tile.y + tile.height) / textureHeight;
            array[i + 2] = tile.scaleX;
            array[i + 3] = tile.scaleY;
        }
        return array;
    }

    /**
     * Paints every tile through the listener into a new atlas, fitting the tiles first if that
     * hasn't been done.
     */
    public Texture createTextureAtlas(OnDrawTileListener listener) {
        if (textureWidth == 0) fitTiles();
        Bitmap atlas = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(atlas);
        Rect rect = new Rect();
        for (Tile tile : tiles) {
            Bitmap bitmap = listener.onDrawTile(tile, atlas);
            if (bitmap != null) {
                rect.set(tile.x, tile.y, tile.x + tile.width, tile.y + tile.height);
                canvas.drawBitmap(bitmap, null, rect, null);
            }
        }
        Texture texture = new Texture(atlas);
        texture.setFormat(transparent ? Format.RGBA8 : Format.RGB8);
        return texture;
    }
}
