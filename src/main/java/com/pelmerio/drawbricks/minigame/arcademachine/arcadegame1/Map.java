package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame1;

import android.graphics.Point;

import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.ArrayList;

/**
 * data is indexed [row][column]. Coordinates here are whole tiles, not the tenths used by the user
 * and ghosts.
 */
public class Map {
    public static final byte NONE = -1;
    public static final byte WALL = 0;
    public static final byte BISCUIT = 1;
    public static final byte EMPTY = 2;
    public static final byte BLOCK = 3;
    public static final byte PILL = 4;
    /**
     * Directions run clockwise from UP, 0 to 3.
     */
    public static final byte UP = 0;
    public static final byte RIGHT = 1;
    public static final byte DOWN = 2;
    public static final byte LEFT = 3;
    public final float tileSize;
    public final int wallColor = 0x005FCC;
    public final int pillColor = 0xFFCC00;
    private int pillCounter;
    protected int biscuitCount;
    protected byte[][] data;
    protected int height, width;
    private final WallParser wallParser = new WallParser(this);
    private final int index;

    public Map(float tileSize) {
        // The layout index is picked once, so every reset reloads the same layout.
        index = MapArray.randomIndex();
        this.tileSize = tileSize;
        // reset fills data, width and height, which stay unset until it runs.
        this.reset();
        wallParser.parse();
    }

    /**
     * Obtem um tipo bloco do mapa
     *
     * @param x coordenada x do bloco
     * @param y coordenada y do bloco
     * @return tipo de bloco
     */
    public byte getTile(int x, int y) {
        // Coordinates outside the grid return NONE instead of indexing the array.
        return (x < 0 || x >= width || y < 0 || y >= height) ? NONE : data[y][x];
    }

    public byte getTile(Point point) {
        return (getTile(point.x, point.y));
    }

    /**
     * Define um tipo bloco com um valor
     *
     * @param point A posição do bloco (x = coluna, y = linha)
     * @param value O valor do bloco
     */
    public void setTile(Point point, byte value) {
        if (point.x >= 0 && point.x < width && point.y >= 0 && point.y < height) {
            data[point.y][point.x] = value;
        }
    }

    /**
     * Define um ponto dando a direção
     *
     * @param point  Ponto de saída
     * @param direction Direção do ponto
     */
    protected void getDirectionPoint(Point point, byte direction) {
        // Writes a unit vector into point: LEFT gives (-1, 0) and DOWN gives (0, 1). Any value
        // outside 0..3 gives (0, 0).
        int x = (direction == LEFT) ? -1 : ((direction == RIGHT) ? 1 : 0);
        int y = (direction == UP) ? -1 : ((direction == DOWN) ? 1 : 0);
        point.x = x;
        point.y = y;
    }

    /**
     * Redefine o mapa para sua forma original
     */
    public void reset() {
        byte[][] matrix = new MapArray().get(index);
        height = matrix.length;
        // The width comes from the first row, so all rows are taken to have the same length.
        width = matrix[0].length;
        biscuitCount = 0;
        for (int y = 0; y < matrix.length; y++) {
            for (int x = 0; x < matrix[y].length; x++) {
                // PILL tiles count toward biscuitCount along with BISCUIT tiles.
                if (matrix[y][x] == BISCUIT || matrix[y][x] == PILL) {
                    biscuitCount++;
                }
            }
        }
        data = matrix;
    }

    /**
     * Verifica se é uma coordenada dentro dos limites do mapa
     *
     * @param x coordenada x
     * @param y coordenada y
     * @return se é uma coordenada dentro dos limites do mapa
     */
    public boolean isWithinBounds(int x, int y) {
        return y >= 0 && y < height && x >= 0 && x < width;
    }

    /**
     * Verifica se é uma parede em determinada coordenada
     *
     * @param x coordenada x
     * @param y coordenada y
     * @return se é uma parede em determinada coordenada
     */
    public boolean isWall(int x, int y) {
        // Outside the grid is neither wall nor floor, so a ghost heading off the edge into the
        // wrap-around is not stopped by a wall.
        return isWithinBounds(x, y) && data[y][x] == WALL;
    }

    public boolean isWall(Point point) {
        return (this.isWall(point.x, point.y));
    }

    /**
     * Verifica se é uma não uma parede em determinada coordenada
     *
     * @param x coordenada x
     * @param y coordenada y
     * @return Verifica se é uma não uma parede em determinada coordenada
     */
    public boolean isFloor(int x, int y) {
        return isWithinBounds(x, y) && (data[y][x] == EMPTY ||
                data[y][x] == BISCUIT || data[y][x] == PILL);
    }

    public boolean isFloor(Point point) {
        return (this.isFloor(point.x, point.y));
    }

    /**
     * Desenha as paredes do mapa
     *
     * @param canvas Canvas
     */
    public void drawWalls(GLCanvas canvas) {
        canvas.beginPath();
        for (ArrayList<Vector4> currentPath : wallParser.paths) {
            int i, m = currentPath.size() - 1;
            canvas.moveTo(currentPath.get(0).x, currentPath.get(0).y);
            for (i = 1; i < currentPath.size(); i++) {
                // Each point's x, y is an end point and z, w a control point, and a NaN z marks a
                // straight segment. The closing curve uses (last x, first y) as its control point.
                if (!Float.isNaN(currentPath.get(i).z)) {
                    canvas.quadraticCurveTo(currentPath.get(i).z, currentPath.get(i).w,
                            currentPath.get(i).x, currentPath.get(i).y);
                } else {
                    canvas.lineTo(currentPath.get(i).x, currentPath.get(i).y);
                }
            }
            canvas.quadraticCurveTo(currentPath.get(m).x, currentPath.get(0).y,
                    currentPath.get(0).x, currentPath.get(0).y);
        }

        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        // The same path is filled at 0.3 alpha and then stroked solid.
        canvas.setColor(wallColor, 0.3f);
        canvas.drawPath();
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.setColor(wallColor);
        canvas.setStrokeWidth(2);
        canvas.drawPath();
    }

    /**
     * Desenha as pilulas do mapa
     *
     * @param canvas    Canvas
     * @param animating Animar pilulas
     */
    public void drawPills(GLCanvas canvas, boolean animating) {
        // pillCounter cycles from 0 to 9. While animating, pills are black on counts 5 to 9, so
        // they blink every 10 frames.
        if (pillCounter >= 10) pillCounter = 0;
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setColor((animating && pillCounter >= 5) ? 0x000000 : 0xFFCC00);
        float size = tileSize / 2;
        float radius = size / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (data[y][x] == PILL) {
                    canvas.drawCircle(x * tileSize + size, y * tileSize + size, radius);
                }
            }
        }
        pillCounter++;
    }

    /**
     * Desenha o mapa
     *
     * @param canvas Canvas
     */
    public void draw(GLCanvas canvas) {
        canvas.clear(0xFF000000);
        drawWalls(canvas);
        // Floor tiles are cleared after the walls are drawn, which removes wall paint spilling
        // into them.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                drawBlock(y, x, canvas);
            }
        }
    }

    /**
     * Desenha um bloco do mapa
     * @param tileY linha
     * @param tileX coluna
     * @param canvas Canvas
     */
    protected void drawBlock(int tileY, int tileX, GLCanvas canvas) {
        // Off-grid tiles count as BLOCK and are cleared, so sprites in the wrap-around area get
        // erased. WALL tiles are never cleared.
        byte obj = isWithinBounds(tileX, tileY) ? data[tileY][tileX] : BLOCK;

        if (obj == PILL || obj == EMPTY || obj == BLOCK || obj == BISCUIT) {
            canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
            canvas.clearRect(tileX * tileSize, tileY * tileSize, tileSize, tileSize);

            if (obj == BISCUIT) {
                canvas.setColor(pillColor);
                // The biscuit radius is tileSize / 8, half a pill's: 2.25 against 4.5 pixels at
                // tileSize 18.
                canvas.drawCircle((tileSize * tileX) + (tileSize / 2), (tileSize * tileY) + (tileSize / 2), (tileSize / 4) / 2);
            }

        }
    }
}
