package com.pelmerio.drawbricks.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.sound.SoundPlayer;
import com.pelmerio.bricks3dengine.widget.ButtonWidget;
import com.pelmerio.bricks3dengine.widget.CalendarWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.ImageWidget;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.Start;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.billiards.Ball;
import com.pelmerio.drawbricks.minigame.chess.ChessGame;
import com.pelmerio.drawbricks.minigame.computer.ComputerMinigame;
import com.pelmerio.drawbricks.minigame.pinballmachine.PinballMachineMinigame;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.widget.HUDSection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Each minigame piece, entered with the character-control tool's button over it, played by
 * touches on the 3D view and the HUD while frames pass, and left through the pause menu. Private
 * state the user sees drawn (scores, boards, texts) is read by reflection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class MinigamePlayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity main;
    private PieceView piece;

    /** Opens a scene holding only that piece, standing at height y, and enters its minigame. */
    private void enter(int id, float y) throws Exception {
        main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene("{\"id\":" + id + ",\"color\":16711680,\"pos\":[0," + y + ",0],\"rot\":[0,0,0,1]}"));
        piece = AppDriver.pieces(main).get(0);
        AppDriver.tool(main, "character_control");
        tapToolButton();
    }

    /** Taps the tool's button, which floats 24 above the piece's top, and waits for the minigame. */
    private void tapToolButton() throws Exception {
        float[] button = AppDriver.screenPoint(main, piece.colliderMesh.position.clone().add(0, piece.height / 2f + 24, 0));
        AppDriver.tap(main, button[0], button[1]);
        AppDriver.until(main, () -> main.getCharacterControl() != null
                && main.getCharacterControl().getState() == CharacterControl.State.USING_MINIGAME);
        Start.frames(main, 2);
    }

    /** Leaves through the pause menu's exit, back to the editor's camera. */
    private void exitThroughPauseMenu() throws Exception {
        main.findViewById(R.id.RMinigameHUD).findViewById(R.id.IVPause).performClick();
        AppDriver.click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.Exit);
        AppDriver.until(main, () -> !main.isCharacterControlMode());
        assertSame(main.getCamera(), main.getRenderer().getCamera());
    }

    /** A touch where the minigame's camera shows a point given in the piece's space, then a frame. */
    private void touchLocal(int action, Vector3 local) {
        float[] p = AppDriver.screenPoint(main.getRenderer().getCamera(), local.clone().add(piece.viewMesh.position));
        AppDriver.touch(main, action, p[0], p[1]);
        Start.frames(main, 1);
    }

    private void tapLocal(float x, float y, float z) {
        touchLocal(MotionEvent.ACTION_DOWN, new Vector3(x, y, z));
        touchLocal(MotionEvent.ACTION_UP, new Vector3(x, y, z));
    }

    /** A touch on the minigame's screen mesh (arcade, computer) at a pixel of its canvas. */
    private void touchScreen(int action, float px, float py) {
        Mesh screen = get(minigame(), "screenMesh");
        GLCanvas canvas = get(minigame(), "canvas");
        Box3 box = screen.getGeometry().getBoundingBox();
        Vector3 size = box.getSize();
        touchLocal(action, new Vector3(px / canvas.getWidth() * size.x - box.max.x,
                (1 - py / canvas.getHeight()) * size.y - box.max.y, 0).add(screen.position));
    }

    /** The first widget under the minigame's layout root (a field name) that passes the test. */
    private FlexLayout find(String root, Predicate<FlexLayout> test) {
        List<FlexLayout> found = new ArrayList<>();
        ((FlexLayout) get(minigame(), root)).forEach(widget -> {
            if (found.isEmpty() && test.test(widget)) found.add(widget);
            return found.isEmpty();
        });
        return found.get(0);
    }

    /** Taps the centre of the first widget under root that passes the test. */
    private void tapWidget(String root, Predicate<FlexLayout> test) {
        FlexLayout widget = find(root, test);
        touchScreen(MotionEvent.ACTION_DOWN, widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
        touchScreen(MotionEvent.ACTION_UP, widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
        Start.frames(main, 2);
    }

    /** A touch on a HUD view at fractions of its size. */
    private void touchHud(int id, int action, float fx, float fy) {
        View view = main.findViewById(R.id.RMinigameHUD).findViewById(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() * fx, view.getHeight() * fy, 0));
    }

    /** A field of the running minigame, or of an object reached from it: what the game draws. */
    @SuppressWarnings("unchecked")
    private static <T> T get(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    private Minigame minigame() {
        return get(main.getCharacterControl(), "minigame");
    }

    /** Taps the arcade's game list entry for game index (0 to 2). */
    private Object chooseArcadeGame(int index) {
        Object game = ((List<?>) get(minigame(), "games")).get(index);
        tapWidget("container", widget -> widget.getTag("game") == game);
        assertSame(game, get(minigame(), "game"));
        return game;
    }

    // Arcade machine, its three games
    @Test
    public void arcadeGamesArePlayedWithTheDPadAndShootButton() throws Exception {
        enter(230, 64);
        // The game list's first row reads "Game 1": its white text ends where that label does.
        GLCanvas canvas = get(minigame(), "canvas");
        Bitmap screen = get(canvas, "bitmap");
        FlexLayout label = find("container", widget -> widget.getTag("game") != null).getChildByName("Text");
        int right = 0;
        for (int x = (int) label.getX(); x < canvas.getWidth(); x++) {
            for (int y = (int) label.getY(); y < label.getY() + label.getHeight(); y++) {
                if ((screen.getPixel(x, canvas.getHeight() - 1 - y) & 0xff) > 0xc0) right = x;
            }
        }
        assertEquals(label.getX() + canvas.getTextWidth("Game 1"), right, 3);
        // Maze: after the countdown the eater runs left eating biscuits; right on the d-pad turns it.
        Object maze = chooseArcadeGame(0);
        Start.frames(main, 280);
        assertEquals("PLAYING", get(maze, "state").toString());
        Object user = get(maze, "user");
        int x = ((Point) get(user, "position")).x, score = get(user, "score");
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_DOWN, .95f, .5f);
        Start.frames(main, 30);
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_UP, .95f, .5f);
        assertTrue(((Point) get(user, "position")).x > x);
        assertTrue((int) get(user, "score") > score);
        exitThroughPauseMenu();

        // Falling blocks: left moves the piece a column; held down, pieces drop and lock.
        tapToolButton();
        Object blocks = chooseArcadeGame(1);
        Object falling = get(blocks, "currentPiece");
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_DOWN, .05f, .5f);
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_UP, .05f, .5f);
        Start.frames(main, 6);
        assertEquals(2, (int) get(falling, "x"));
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_DOWN, .5f, .95f);
        Start.frames(main, 200);
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_UP, .5f, .95f);
        int locked = 0;
        for (Object[] row : (Object[][]) get(blocks, "board")) for (Object cell : row) locked += cell != null ? 1 : 0;
        assertTrue(locked >= 4);
        exitThroughPauseMenu();

        // Asteroids: right turns the ship, the action button fires.
        tapToolButton();
        Object ship = get(chooseArcadeGame(2), "ship");
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_DOWN, .95f, .5f);
        Start.frames(main, 20);
        touchHud(R.id.DPVDPadControls, MotionEvent.ACTION_UP, .95f, .5f);
        assertTrue((float) get(ship, "rotation") > 0);
        touchHud(R.id.IVAction, MotionEvent.ACTION_DOWN, .5f, .5f);
        Start.frames(main, 6);
        touchHud(R.id.IVAction, MotionEvent.ACTION_UP, .5f, .5f);
        boolean fired = false;
        for (Object bullet : (Object[]) get(ship, "bullets")) fired |= (boolean) get(bullet, "visible");
        assertTrue(fired);
        exitThroughPauseMenu();
    }

    // Billiards
    @Test
    public void billiardsBreakShotPotsABall() throws Exception {
        enter(231, 32);
        Ball[] balls = get(minigame(), "balls");
        Vector3 white = balls[0].mesh.position.clone();
        // Pulls the cue stick back 40 along its length, from a point on it, and lets go.
        Object3D stick = get(minigame(), "cueStick");
        Vector3 along = new Vector3(0, 0, 1).applyQuaternion(stick.quaternion);
        Vector3 grip = stick.position.clone().sub(piece.viewMesh.position).add(along.clone().multiply(-80));
        touchLocal(MotionEvent.ACTION_DOWN, grip);
        for (int i = 1; i <= 5; i++) touchLocal(MotionEvent.ACTION_MOVE, grip.clone().add(along.clone().multiply(8 * i)));
        touchLocal(MotionEvent.ACTION_UP, grip);
        // The turn ends once the white ball rests and the stick comes back.
        Start.frames(main, 250);
        AppDriver.until(main, stick::isVisible);
        assertTrue(balls[0].mesh.position.distanceTo(white) > 50);
        assertTrue(((HUDSection) main.findViewById(R.id.hud_score)).getCurrentValue() >= 100);
        exitThroughPauseMenu();
    }

    // Chess (tapping the other side's pawn, whose turn it is not, is ignored)
    @Test
    public void chessPawnMovesByTwoTaps() throws Exception {
        enter(232, 16);
        ChessGame game = get(minigame(), "game");
        // Square 0 is the Square marker's centre; side 0 (to move) holds rows 6 and 7.
        Vector3 square0 = piece.piece.getMarkerByName("Square").getCenter();
        float size = piece.piece.getMarkerByName("Square").getSize();
        tapLocal(square0.x + 4 * size, square0.y, square0.z + size);
        tapLocal(square0.x + 4 * size, square0.y, square0.z + 3 * size);
        assertEquals(ChessGame.PAWN | 8, game.getPiece(12));
        tapLocal(square0.x + 4 * size, square0.y, square0.z + 6 * size);
        tapLocal(square0.x + 4 * size, square0.y, square0.z + 4 * size);
        Start.frames(main, 20);
        assertEquals(0, game.getPiece(52));
        assertEquals(ChessGame.PAWN, game.getPiece(36));
        assertEquals(1, game.getTurn());
        // 1... f6 2. d4 g5 3. Qh5 mates, and the queen still slides all the way to h5.
        for (int[] m : new int[][]{{5, 1, 5, 2}, {3, 6, 3, 4}, {6, 1, 6, 3}, {3, 7, 7, 3}}) {
            tapLocal(square0.x + m[0] * size, square0.y, square0.z + m[1] * size);
            tapLocal(square0.x + m[2] * size, square0.y, square0.z + m[3] * size);
        }
        Start.frames(main, 30);
        assertTrue(game.isCheckmate());
        Mesh queen = ((Mesh[]) get(minigame(), "pieceMeshes"))[31];
        assertEquals(0, queen.position.distanceTo(square0.clone().add(7 * size, 0, 3 * size)), .01f);
        exitThroughPauseMenu();
    }

    // Computer: notepad with the virtual keyboard, calculator, paint, calendar
    @Test
    public void computerProgramsTakeTaps() throws Exception {
        enter(233, 32);
        Object close = ((ComputerMinigame) minigame()).getTexture("close_button.png");
        Predicate<FlexLayout> closeButton = widget -> widget instanceof ImageWidget && get(widget, "texture") == close;
        Object[] programs = get(minigame(), "programs");

        tapWidget("desktopLayout", widget -> widget.getTag("program") == programs[0]);
        for (String key : new String[]{"h", "i"}) {
            tapWidget("desktopLayout", widget -> widget instanceof ButtonWidget && key.equals(((TextWidget) widget).getText()));
        }
        // Shift turns the letter keys to capitals.
        Object shift = ((ComputerMinigame) minigame()).getTexture("icon_key_shift.png");
        tapWidget("desktopLayout", widget -> widget instanceof ImageWidget && get(widget, "texture") == shift);
        tapWidget("desktopLayout", widget -> widget instanceof ButtonWidget && "w".equalsIgnoreCase(((TextWidget) widget).getText()));
        assertEquals("hiW", ((TextWidget) find("desktopLayout", widget -> "Notepad-TextArea".equals(widget.getName()))).getText());
        tapWidget("desktopLayout", closeButton);
        assertFalse(get(programs[0], "running"));

        tapWidget("desktopLayout", widget -> widget.getTag("program") == programs[2]);
        for (String key : new String[]{"7", "+", "8", "="}) {
            tapWidget("desktopLayout", widget -> widget instanceof ButtonWidget && key.equals(((TextWidget) widget).getText()));
        }
        assertEquals("15", ((TextWidget) get(programs[2], "displayWidget")).getText());
        // A second operator in a row replaces the first: 9 × ÷ 3 = is 9 ÷ 3.
        for (String key : new String[]{"C", "9", "×", "÷", "3", "="}) {
            tapWidget("desktopLayout", widget -> widget instanceof ButtonWidget && key.equals(((TextWidget) widget).getText()));
        }
        assertEquals("3", ((TextWidget) get(programs[2], "displayWidget")).getText());
        tapWidget("desktopLayout", closeButton);

        // A pencil stroke across paint's 640 x 480 picture darkens it.
        tapWidget("desktopLayout", widget -> widget.getTag("program") == programs[1]);
        Bitmap picture = get(get(programs[1], "paintCanvas"), "bitmap");
        FlexLayout image = find("desktopLayout", widget -> widget instanceof ImageWidget && widget.getWidth() == 640);
        float px = image.getX() + 220, py = image.getY() + 240;
        touchScreen(MotionEvent.ACTION_DOWN, px, py);
        for (int i = 1; i <= 5; i++) touchScreen(MotionEvent.ACTION_MOVE, px + 40 * i, py);
        touchScreen(MotionEvent.ACTION_UP, px + 200, py);
        int dark = 0;
        for (int x = 0; x < picture.getWidth(); x++) dark += (picture.getPixel(x, 240) & 0xff) < 128 ? 1 : 0;
        assertTrue(dark > 150);
        tapWidget("desktopLayout", closeButton);

        tapWidget("desktopLayout", widget -> widget.getTag("program") == programs[3]);
        assertNotNull(find("desktopLayout", widget -> widget instanceof CalendarWidget));
        exitThroughPauseMenu();
    }

    // Digital piano
    @Test
    public void pianoKeyPlaysItsNote() throws Exception {
        enter(234, 32);
        // The third white key from the left is E, the fifth key of the octave.
        tapLocal(-12, 6, 24);
        Object e = ((List<?>) get(minigame(), "pianoKeys")).get(4);
        assertTrue(get(e, "pressed"));
        assertTrue(((Object3D) get(minigame(), "displayMesh")).isVisible());
        Object note = ((ArrayAssoc<?>) get(get(minigame(), "soundHandler"), "sounds")).get("piano-key-05");
        AppDriver.until(main, () -> get(note, "player") != null);
        assertTrue(((SoundPlayer) get(note, "player")).isPlaying());
        Start.frames(main, 10);
        assertFalse(get(e, "pressed"));
        exitThroughPauseMenu();
    }

    // Foosball
    @Test
    public void foosballRodSlidesAndKicksTheBall() throws Exception {
        enter(235, 32);
        Body ball = get(minigame(), "ballBody");
        Object3D rod = ((List<Object3D>) get(minigame(), "objects")).get(1);
        // Drags the user's midfield rod (z = 7) along its length until its middle player is
        // behind the ball (at x = 8), a little off its centre, then flicks it toward the AI's goal
        // (right on screen is -z).
        touchLocal(MotionEvent.ACTION_DOWN, new Vector3(0, 26, 7));
        for (int i = 1; i <= 4; i++) touchLocal(MotionEvent.ACTION_MOVE, new Vector3(1.25f * i, 26, 7));
        touchLocal(MotionEvent.ACTION_UP, new Vector3(5, 26, 7));
        assertEquals(5, (float) get(rod.getTag(), "offsetX"), .1f);
        // The AI's kicks are random; a fixed seed makes its return kick the same on every run.
        Field random = Mathf.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(1);
        float[] p = AppDriver.screenPoint(main.getRenderer().getCamera(), new Vector3(5, 26, 7).add(piece.viewMesh.position));
        for (int i = 0; i < 4; i++) {
            AppDriver.touch(main, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[0] + 30 * i, p[1]);
            Start.frames(main, 1);
        }
        AppDriver.touch(main, MotionEvent.ACTION_UP, p[0] + 90, p[1]);
        float z = ball.position.z;
        Start.frames(main, 16);
        assertTrue(ball.position.z < z - 15);
        // The AI kicks the ball back; it bounces off the walls and leaves the pitch only through
        // a goal mouth (|x| < 12), never through a side wall or the end wall beside a goal.
        for (int i = 0; i < 600; i++) {
            float lastZ = ball.position.z - piece.viewMesh.position.z;
            Start.frames(main, 1);
            Vector3 at = ball.position.clone().sub(piece.viewMesh.position);
            assertTrue(at.toString(), Math.abs(at.z) < 56 ? Math.abs(at.x) < 30 : Math.abs(lastZ) >= 56 || Math.abs(at.x) < 12);
        }
        exitThroughPauseMenu();
    }

    // Pinball
    @Test
    public void pinballPlungerLaunchesTheBallIntoABumper() throws Exception {
        enter(236, 48);
        PinballMachineMinigame pinball = (PinballMachineMinigame) minigame();
        Body flipper = get(((List<?>) get(pinball, "flippers")).get(0), "body");
        // A finger on the left half holds the left flipper up.
        float rest = flipper.quaternion.y;
        AppDriver.touch(main, MotionEvent.ACTION_DOWN, 100, 300);
        Start.frames(main, 10);
        assertTrue(Math.abs(flipper.quaternion.y - rest) > .1f);
        AppDriver.touch(main, MotionEvent.ACTION_UP, 100, 300);

        touchHud(R.id.IVAction, MotionEvent.ACTION_DOWN, .5f, .5f);
        Start.frames(main, 90);
        touchHud(R.id.IVAction, MotionEvent.ACTION_UP, .5f, .5f);
        Start.frames(main, 100);
        int score = pinball.getScore();
        assertTrue(score > 0);
        // Not flipped, the ball rolls down beside the flippers to the hole: the score goes back
        // to 0 and the high score keeps it.
        for (int i = 0; i < 600 && pinball.getScore() > 0; i++) Start.frames(main, 1);
        assertEquals(0, pinball.getScore());
        assertTrue((int) get(pinball, "highScore") >= score);
        exitThroughPauseMenu();
    }
}
