/*
 * Runs a maze-chase arcade game drawn frame by frame on a GLCanvas: init builds the map, the
 * player and four ghosts, and update, called once per frame, advances a tick counter and acts on
 * the current State. Each level opens with a COUNTDOWN. PLAYING then moves every actor, repaints
 * only the tiles they left and checks for collisions, which lead to a short EATEN_PAUSE or to
 * DYING and a lost life. setState raises stateChanged, so the WAITING branch restarts the game
 * once the lives run out. Pills and the footer are repainted after every branch.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame1;

import android.graphics.Point;
import android.util.Pair;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.minigame.arcademachine.BaseGame;
import com.pelmerio.drawbricks.myg.R;

public class ArcadeGame1 extends BaseGame {
    protected Map map;
    private User user;
    private Point userPos;
    private State state = State.WAITING;
    /**
     * Filled in init by index from ghostColors, so both arrays must keep the same length.
     */
    private final Ghost[] ghosts = new Ghost[4];
    private final int[] ghostColors = {0x00FFCC, 0xCC0000, 0xCCCCFF, 0x00CCFF};
    private int eatenCount = 0;
    private int level = 0;
    private boolean stateChanged = true;
    /**
     * Holds each ghost's (new position, previous position) pair from its last move, in tenths of a
     * tile. The DYING branch reuses these pairs, so a PLAYING frame must fill them first.
     */
    private final Pair<Point, Point>[] ghostPosPairs = new Pair[4];

    public ArcadeGame1(MainActivity activity) {
        super(activity);
    }

    public enum State {
        WAITING,
        PLAYING,
        COUNTDOWN,
        EATEN_PAUSE,
        DYING
    }

    /**
     * Desenha a pontuação ganhada ao comer um fantasma no lugar que o fantasma estava.
     *
     * @param score pontuação a ser exibida
     * @param ghostPosPair posição do fantasma
     */
    private void drawScore(int score, Pair<Point, Point> ghostPosPair) {
        canvas.setTextSize(14);
        // Positions use 10 units per tile: a ghost at x=90 with tileSize 18 gives 162 px. The +5
        // on y moves the text half a tile down.
        float x = ((ghostPosPair.first.x / 10f) * map.tileSize);
        float y = (((ghostPosPair.first.y + 5) / 10f) * map.tileSize);

        // Draws a black outline first and then the fill at the same spot, so the number stays
        // readable over walls and pills.
        canvas.setColor(0x00000000);
        canvas.setStrokeWidth(2);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.drawText(score, x, y);

        canvas.setColor(0x33CCCC);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.drawText(score, x, y);
    }

    /**
     * Mostra um dialog no meio da tela
     *
     * @param text texto do dialog
     */
    public void showDialog(String text) {
        canvas.setTextSize(20);

        float textWidth = canvas.getTextWidth(text);
        float textHeight = canvas.getTextHeight(text);

        // Centres the text within the map width, not the canvas width, because update has already
        // shifted the canvas by the side margin.
        float x = (map.width * map.tileSize - textWidth) / 2;
        float y = (canvas.getHeight() - textHeight) / 2;

        canvas.setColor(0x00000000);
        canvas.setStrokeWidth(4);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.drawText(text, x, y);

        canvas.setColor(user.color);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.drawText(text, x, y);
    }

    /**
     * Inicia o nivel do jogo
     */
    private void startLevel() {
        user.resetPosition();
        for (Ghost ghost : ghosts) {
            ghost.reset();
        }
        // The countdown in update measures elapsed ticks from this startTime.
        startTime = time;
        this.setState(State.COUNTDOWN);
    }

    private void loseLife() {
        // WAITING is set first: with no lives left it stays in place with stateChanged raised, so
        // the next update calls startGame. Otherwise startLevel replaces it with COUNTDOWN.
        this.setState(State.WAITING);
        user.loseLife();
        if (user.getLives() > 0) {
            startLevel();
        }
    }

    private void setState(State state) {
        this.state = state;
        // Lets the WAITING branch run startGame only once for each entry into WAITING.
        stateChanged = true;
    }

    /**
     * Verifica se determinada coordenada é próxima o suficiente de outra coordenada (com base na
     * distância euclidiana)
     *
     * @param point1 coordenada 1
     * @param point2 coordenada 2
     * @return se as coordenadas estão próximas o suficiente para estar perto da colisão
     */
    private boolean isCollided(Point point1, Point point2) {
        // The threshold is one tile (10 units), and it is strict: points (0,0) and (6,8) are
        // exactly 10 apart and do not collide.
        return Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2)) < 10;
    }

    /**
     * Desenha o rodapé exibindo informações do jogo
     */
    private void drawFooter() {
        float top = map.height * map.tileSize;
        float height = canvas.getHeight() - top;

        // Wipes a band two tiles tall below the maze before the lives, score and level are drawn
        // again.
        canvas.clearRect(0, top, map.width * map.tileSize, map.tileSize * 2);

        // Desenha pac-mans que representam a quantidade de vidas
        canvas.setColor(user.color);
        float radius = map.tileSize / 2;
        // Each life icon is a disc of radius half a tile, spaced one tile apart. With tileSize 18
        // and width w, the first icon starts at 9w - 40.5.
        float startX = ((map.width * radius) - (map.tileSize + radius) * 1.5f);
        byte lives = user.getLives();
        for (int v = 0; v < lives; v++) {
            float x = startX + radius + (v * map.tileSize);
            canvas.drawArc(x, top + height / 2, radius, Mathf.toRadians(45),
                    Mathf.toRadians(315));
        }

        // Desenha a pontuação
        canvas.setColor(0xFFFFFF);
        canvas.setTextSize(14);
        canvas.drawText(user.getScore(), 0, top + height / 2, GLCanvas.HorizontalAlign.LEFT,
                GLCanvas.VerticalAlign.MIDDLE);

        String levelStr = activity.getString(R.string.level) + " " + level;
        canvas.drawText(levelStr, map.width * map.tileSize, top + height / 2,
                GLCanvas.HorizontalAlign.RIGHT, GLCanvas.VerticalAlign.MIDDLE);
    }

    /**
     * Redesenha um parte do mapa
     *
     * @param point posição de um lado do objeto em pixeis
     */
    private void redrawBlock(Point point) {
        // An actor between two tiles overlaps both, so the tiles at floor and ceil of position/10
        // are repainted. For example, x=93, y=80 repaints columns 9 and 10 of row 8. Arguments are
        // passed as (row, column).
        map.drawBlock(Mathf.floor(point.y / 10f), Mathf.floor(point.x / 10f), canvas);
        map.drawBlock(Mathf.ceil(point.y / 10f), Mathf.ceil(point.x / 10f), canvas);
    }

    /**
     * Desenha e movimenta todos os objetos do jogo exceto os elementos estáticos como mapa e
     * a pilula comida pelo jogador
     */
    private void mainDraw() {
        int i;

        // Every actor moves and every old tile is cleared before any actor is drawn, so clearing
        // one actor's old tile cannot erase another actor drawn this frame.
        for (i = 0; i < ghosts.length; i++) {
            ghostPosPairs[i] = ghosts[i].move();
        }

        Pair<Point, Point> userPosPair = user.move();

        for (Pair<Point, Point> ghostPosPair : ghostPosPairs) {
            this.redrawBlock(ghostPosPair.second);
        }
        this.redrawBlock(userPosPair.second);

        for (Ghost ghost : ghosts) {
            ghost.draw(canvas);
        }
        user.draw(canvas);

        // Kept for the DYING branch, which repaints the tiles under the player while the death
        // animation plays.
        userPos = userPosPair.first;

        for (i = 0; i < ghosts.length; i++) {
            // The loop goes on after a hit. Several ghosts can be eaten in one frame, scoring 50,
            // 100, 150 and so on until eatenPill resets the count, and a later dangerous ghost can
            // still switch the state to DYING.
            if (this.isCollided(userPos, ghostPosPairs[i].first)) {
                if (ghosts[i].isVulnerable()) {
                    ghosts[i].eat();
                    eatenCount++;
                    int score = eatenCount * 50;
                    drawScore(score, ghostPosPairs[i]);
                    user.addScore(score);
                    setState(State.EATEN_PAUSE);
                    startTime = time;
                } else if (ghosts[i].isDangerous()) {
                    this.setState(State.DYING);
                    startTime = time;
                }
            }
        }
    }

    @Override
    public void update() {
        canvas.resetTransform();
        // Centres the maze horizontally; every later drawing coordinate is relative to the maze's
        // left edge.
        canvas.translate((canvas.getWidth() - (map.width * map.tileSize)) / 2, 0);

        // Input counts only while PLAYING. If several directions are held at once, the last check
        // wins, so RIGHT overrides the others.
        if (state == State.PLAYING && dPadControls != null) {
            if (dPadControls.isActionUp())
                user.setDirection(Map.UP);
            if (dPadControls.isActionDown())
                user.setDirection(Map.DOWN);
            if (dPadControls.isActionLeft())
                user.setDirection(Map.LEFT);
            if (dPadControls.isActionRight())
                user.setDirection(Map.RIGHT);
        }

        time++;

        if (state == State.PLAYING) {
            this.mainDraw();
        } else if (state == State.WAITING && stateChanged) {
            stateChanged = false;
            this.startGame();
        } else if (state == State.EATEN_PAUSE && (time - startTime) > (fps / 3)) {
            map.draw(canvas);
            setState(State.PLAYING);
        } else if (state == State.DYING) {
            // The death animation runs for two seconds of ticks, and drawDead receives its
            // progress from 0 to 1.
            if (time - startTime > (fps * 2)) {
                this.loseLife();
            } else {
                this.redrawBlock(userPos);

                for (int i = 0; i < ghosts.length; i++) {
                    this.redrawBlock(ghostPosPairs[i].second);
                    ghosts[i].draw(canvas);
                }

                user.drawDead(canvas, (time - startTime) / ((float) fps * 2));
            }
        } else if (state == State.COUNTDOWN) {
            // startTime - time is minus the elapsed ticks, so diff counts 3, 2, 1 down to 0 as
            // whole seconds of ticks pass. lastTime limits the redraw to frames where the shown
            // number changes.
            long diff = Mathf.floor((startTime - time) / fps) + 3;
            if (diff == 0) {
                map.draw(canvas);
                setState(State.PLAYING);
            } else if (diff != lastTime) {
                lastTime = diff;
                map.draw(canvas);
                showDialog(activity.getString(R.string.starting_in) + " " + diff);
            }
        }

        // Pills are told to animate only during PLAYING.
        map.drawPills(canvas, (state == State.PLAYING));
        drawFooter();
    }

    /**
     * Evento que ocorre quando o user come uma pilula. Tem a função de deixar os fantasmas no
     * modo comestível e escapável.
     */
    protected void eatenPill() {
        startTime = time;
        // Restarts the ghost-eating combo, so the first ghost eaten after this pill scores 50
        // again.
        eatenCount = 0;
        for (Ghost ghost : ghosts) {
            ghost.makeEatable();
        }
    }

    protected void completedLevel() {
        this.setState(State.WAITING);
        // The level is raised and the map restored before startLevel, so the footer and the pills
        // match the new level.
        level++;
        map.reset();
        user.newLevel();
        startLevel();
    }

    protected void startGame() {
        this.setState(State.WAITING);
        level = 1;
        user.reset();
        map.reset();
        startLevel();
    }

    @Override
    public void init(GLCanvas canvas) {
        this.canvas = canvas;
        // The tile size of 18 px sets every pixel coordinate in this game, including the footer
        // and the centring offset.
        map = new Map(18);
        user = new User(this);
        for (int i = 0; i < ghostColors.length; i++) {
            ghosts[i] = new Ghost(this, ghostColors[i]);
        }
        this.startGame();
    }

    @Override
    public Texture getIconTexture() {
        // The icon is built once and cached. Its temporary 64×64 canvas is destroyed once the
        // texture has been generated.
        if (iconTexture != null) return iconTexture;
        GLCanvas canvas = new GLCanvas(64, 64);
        canvas.clear(0);
        canvas.setColor(0xFFCC00);
        canvas.drawArc(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f, 28, Mathf.toRadians(45), Mathf.toRadians(315));
        iconTexture = canvas.generateTexture(activity.getRenderer());
        canvas.onDestroy();
        return iconTexture;
    }
}
