package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame1;

import android.graphics.Point;
import android.util.Pair;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

/**
 * A ghost's position is in tenths of a tile. It moves along one axis at a time and can turn only
 * on a grid point, where both coordinates are multiples of 10.
 */
public class Ghost {
    private final ArcadeGame1 game;
    private final int color;
    private byte currentDirection, nextDirection;
    private Point position = null;
    /**
     * These hold the game time at which the state began, or -1 when it is not running. eat clears
     * eatableTime, so a ghost is never vulnerable and hidden at once.
     */
    private long eatableTime = -1;
    private long eatenTime = -1;
    private final Point eyeOffset = new Point();

    public Ghost(ArcadeGame1 game, int color) {
        this.game = game;
        this.color = color;
    }

    /**
     * Retorna uma nova posição com base em uma direção e uma posição
     *
     * @param direction direção do movimento
     * @param point posição atual
     * @return retorna qual é o próximo ponto
     */
    public Point getNewCoord(byte direction, Point point) {
        int speed;

        // Speeds are 1, 4 and 2 tenths per frame, and addBounded keeps each step from passing a
        // grid point.
        if (isVulnerable()) {
            speed = 1;
        } else if (isHidden()) {
            speed = 4;
        } else {
            speed = 2;
        }

        int xx = 0, yy = 0;

        if (direction == Map.LEFT) {
            xx = -speed;
        } else if (direction == Map.RIGHT) {
            xx = speed;
        }

        if (direction == Map.UP) {
            yy = -speed;
        } else if (direction == Map.DOWN) {
            yy = speed;
        }

        return new Point(addBounded(point.x, xx), addBounded(point.y, yy));
    }

    /**
     * Adds a step but stops at the next multiple of 10, so grid points are never skipped. For
     * example, 37 + 4 gives 40, not 41, and 33 - 4 gives 30, not 29. From an exact multiple the
     * full step is added.
     */
    public int addBounded(int x1, int x2) {
        int max = 10, min = 0;
        int rem = (x1 % max), result = rem + x2;
        if ((rem != min) && (result > max)) {
            return x1 + (max - rem);
        } else if ((rem > min) && (result < min)) {
            return x1 - rem;
        } else {
            return x1 + x2;
        }
    }

    /**
     * É verdadeiro se estiver no modo comestível e fugindo. A diferença entre esse modo e o
     * isDangerous() é que o modo comestível, o fantasma pisca quando o tempo está prestes a
     * acabar, sinalizando para o jogador que o fantasma está perto de se tornar perigoso
     * novamente.
     */
    public boolean isVulnerable() {
        return (eatableTime != -1);
    }

    /**
     * É verdadeiro se estiver no modo normal (perseguir o jogar). Ao contrário do modo
     * comestível, o fantasma não pisca ao se tornar perigoso novamente.
     */
    public boolean isDangerous() {
        return (eatenTime == -1);
    }

    /**
     * É verdadeiro se estiver no modo escondido (após ser comida e retornar para a base para
     * resntrar no jogo). Neste estado, o fantasma está apenas atravessando as paredes e está
     * não toca o jogador.
     */
    public boolean isHidden() {
        return (eatableTime == -1 && eatenTime != -1);
    }

    /**
     * Decide qual deve ser a próxima direção, normalmente aleatóriamente. Não escolhe a direção
     * revesa a atual
     *
     * @return direção do movimento
     */
    private byte randomDirection() {
        // Only the two perpendicular directions are candidates, so the result never repeats or
        // reverses the current direction. Math.random is below 1, so the index is 0 or 1.
        byte[] possible;

        if (currentDirection == Map.LEFT || currentDirection == Map.RIGHT) {
            possible = new byte[]{Map.UP, Map.DOWN};
        } else {
            possible = new byte[]{Map.LEFT, Map.RIGHT};
        }

        byte newDirection = possible[Mathf.floor((float) (Math.random() * possible.length))];
        return newDirection;
    }

    /**
     * Redefine os valores do fantasma para os valores padrões / iniciais
     */
    public void reset() {
        eatenTime = -1;
        eatableTime = -1;
        // The start point (90, 80) is column 9, row 8.
        this.position = new Point(90, 80);
        currentDirection = this.randomDirection();
        nextDirection = this.randomDirection();
    }

    /**
     * Dada uma posição, retorna se está em um ponto da grade inteira
     *
     * @param y coordenada em pixeis
     * @return boolean
     */
    public boolean isOnWholeSquare(int y) {
        return (y % 10 == 0);
    }

    public void makeEatable() {
        // A pill makes the ghost turn round at once, even between grid points.
        currentDirection = oppositeDirection(currentDirection);
        this.eatableTime = game.getTime();
    }

    /**
     * Evento disparado quando o fantasma é comido pelo jogador.
     */
    public void eat() {
        eatableTime = -1;
        eatenTime = game.getTime();
    }

    /**
     * Converte a coordenada apartir do pixel
     *
     * @param x coordenada em pixeis
     * @return a coordenada em inteiros
     */
    public int pointToCoord(int x) {
        return Math.round(x / 10f);
    }

    /**
     * Uma vez que estamos nos movendo rápido, redondeando para a próxima peça 'lógica' que podemos
     * alcançar
     *
     * @param val valor da coordenada
     * @param direction direção do futuro movimento
     * @return o quadrado a ser movido a frente
     */
    public int nextSquare(int val, byte direction) {
        // Rounds toward the direction of travel: 37 moving RIGHT or DOWN gives 40, and moving LEFT
        // or UP gives 30.
        int rem = (val % 10);
        if (rem == 0) {
            return val;
        } else {
            if (direction == Map.RIGHT || direction == Map.DOWN) {
                return val + (10 - rem);
            } else {
                return val - rem;
            }
        }
    }

    /**
     * Dado uma posição, retorna se é no quadriculado inteiro
     *
     * @param point coordenada a ser analisada
     * @return se a coordenada está em um quadriculado inteiro
     */
    public boolean isOnGridSquare(Point point) {
        return (this.isOnWholeSquare(point.y) && this.isOnWholeSquare(point.x));
    }

    /**
     * O fantasma deve ser desenhado, ou fracamente perseguir ou correr de pacman, ou deve piscar
     * se estiver retrocedendo?
     *
     * @return cor do fantasma
     */
    private int getColor() {
        // After 5 seconds of vulnerability the ghost alternates between white and the wall colour
        // every 10 frames, until draw ends the state at 8 seconds.
        if (eatableTime > 0) {
            float secsAgo = game.secondsAgo(eatableTime);
            if (secsAgo > 5) {
                if (game.getTime() % 20 > 10) {
                    return 0xFFFFFF;
                } else {
                    return game.map.wallColor;
                }
            } else {
                return game.map.wallColor;
            }
        } else if (eatenTime > 0) {
            return 0x222222;
        } else {
            return color;
        }
    }

    public void draw(GLCanvas canvas) {
        float sz = game.map.tileSize;
        float x = ((float) position.x / 10) * sz;
        float y = ((float) position.y / 10) * sz;

        // Both timers expire here, so a ghost that is not drawn keeps its state.
        if (eatableTime != -1 && game.secondsAgo(eatableTime) > 8) {
            eatableTime = -1;
        }

        if (eatenTime != -1) {
            if (game.secondsAgo(eatenTime) > 3) {
                eatenTime = -1;
            }
        }

        float divis = (sz / 6);
        float first = (sz - divis);
        float second = sz;

        // The skirt swaps between two heights every 10 frames to animate it.
        if ((game.getTime() % 20) <= 10) {
            first = sz;
            second = sz - divis;
        }

        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setColor(getColor());
        canvas.beginPath();

        canvas.moveTo(x, y + (first));
        canvas.lineTo(x, y + (sz / 2));
        canvas.quadraticCurveTo(x, y, x + (sz / 2), y);
        canvas.quadraticCurveTo(x + sz, y, x + sz, y + (sz / 2));
        canvas.lineTo(x + sz, y + (first));

        // Seven points run from right to left, sz / 6 apart, alternating between the first and
        // second heights to form the jagged skirt.
        for (int i = 0; i <= 6; i++) {
            canvas.lineTo(x + sz - (i * divis), y + ((i % 2 == 0) ? first : second));
        }

        canvas.drawPath();

        float offset = (sz / 3);

        canvas.setColor(0xFFFFFF);
        canvas.drawCircle(x + offset, y + offset, divis);
        canvas.drawCircle(x + (sz - offset), y + offset, divis);

        // eyeOffset is reused every frame. It receives a unit vector for the current direction,
        // scaled by sz / 12, so the pupils look that way.
        game.map.getDirectionPoint(eyeOffset, currentDirection);
        eyeOffset.x = (int) (eyeOffset.x * (sz / 12));
        eyeOffset.y = (int) (eyeOffset.y * (sz / 12));

        canvas.setColor(0x000000);
        float w = (sz / 15);
        canvas.drawCircle(x + offset + eyeOffset.x, y + offset + eyeOffset.y, w);
        canvas.drawCircle(x + (sz - offset) + eyeOffset.x, y + offset + eyeOffset.y, w);
    }

    /**
     * Dada uma nova posição que está fora dos limites, corrija versões para nos trazer de volta na
     * grade novamente
     *
     * @param point coordenada
     * @return nova coordenada ao mover de outro lado
     */
    private Point pane(Point point) {
        // Wrap-around: moving right past x 190 reappears at -10, and moving left past -10
        // reappears at 190.
        if (point.x >= 190 && currentDirection == Map.RIGHT) {
            return new Point(-10, point.y);
        } else if (point.x <= -10 && currentDirection == Map.LEFT) {
            return new Point(190, point.y);
        } else {
            return null;
        }
    }

    /**
     * Próximo movimento do fantasma
     */
    protected Pair<Point, Point> move() {
        Point origPos = position;
        Point nextPos = null;
        boolean onGridSquare = this.isOnGridSquare(this.position);
        byte tmpDir;

        // A pending turn is taken only on a grid point and only into a floor tile. Otherwise the
        // ghost keeps its current direction.
        if (nextDirection != currentDirection) {
            tmpDir = this.nextDirection;
            nextPos = getNewCoord(tmpDir, position);
            if (onGridSquare) {
                int x = this.pointToCoord(this.nextSquare(nextPos.x, this.nextDirection));
                int y = this.pointToCoord(this.nextSquare(nextPos.y, this.nextDirection));
                if (game.map.isFloor(x, y)) {
                    currentDirection = this.nextDirection;
                } else {
                    nextPos = null;
                }
            } else {
                nextPos = null;
            }
        }

        if (nextPos == null) {
            nextPos = getNewCoord(currentDirection, position);
        }

        // On a grid point the tile ahead is checked. Facing a wall picks a new perpendicular
        // nextDirection and retries the whole move, which can then turn.
        if (onGridSquare) { // Se estive na borda, verificar se não colidi com alguma parede
            int x = this.pointToCoord(this.nextSquare(nextPos.x, currentDirection));
            int y = this.pointToCoord(this.nextSquare(nextPos.y, currentDirection));
            if (game.map.isWall(x, y)) {
                nextDirection = this.randomDirection();
                return this.move();
            }
        }

        position = nextPos;

        Point tmp = this.pane(nextPos); // Normalizar se sair da grade
        if (tmp != null) position = tmp;

        // Verificar outros movimentos possíveis
        nextDirection = this.randomDirection();
        // The pair is (new position, previous position), and the caller erases the tiles around
        // the second.
        return new Pair<>(position, origPos);
    }


    /**
     * Based on a direction, give me the opposite representation
     *
     * @param direction movimento
     * @return oposto ao movimento
     */
    public byte oppositeDirection(byte direction) {
        // Any value other than LEFT, RIGHT or UP is treated as DOWN and gives UP.
        if (direction == Map.LEFT) {
            return Map.RIGHT;
        } else if (direction == Map.RIGHT) {
            return Map.LEFT;
        } else if (direction == Map.UP) {
            return Map.DOWN;
        } else {
            return Map.UP;
        }
    }
}
