package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.TargetCamera.CameraMode;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ViewHolder;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Playing a character: entered with the character-control tool's target button, driven by the HUD,
 * while frames run physics, AI and animations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class CharacterPlayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A piece entry of a .brk: id, position, rotation (x, y, z, w) and extra JSON members. */
    static String piece(int id, String pos, String rot, String extra) {
        return "{\"id\":" + id + ",\"color\":255,\"pos\":[" + pos + "],\"rot\":[" + rot + "]" + extra + "}";
    }

    /** A character piece standing on the ground at x, z; config is its JSON config or empty. */
    static String character(int x, int z, String rot, String config) {
        return piece(82, x + ",48," + z, rot, config.isEmpty() ? "" : ",\"config\":{" + config + "}");
    }

    /** Opens a .brk with the given top-level members, and waits for count pieces. */
    static MainActivity open(TemporaryFolder folder, String members, int count) throws Exception {
        File file = folder.newFile("play.brk");
        Files.write(file.toPath(), ("{\"metadata\":{\"version\":7,\"type\":\"building\"}," + members + "}").getBytes(StandardCharsets.UTF_8));
        MainActivity main = Start.launch(file.getPath());
        AppDriver.until(main, () -> main.getPieceCount() == count);
        return main;
    }

    private MainActivity open(String... pieces) throws Exception {
        return open(folder, "\"pieces\":[" + String.join(",", pieces) + "]", pieces.length);
    }

    /** The pieces in file order. */
    static ArrayList<PieceView> pieces(MainActivity main) {
        ArrayList<PieceView> list = new ArrayList<>();
        for (Object3D object : main.objects) {
            if (PieceHelper.isPiece(object)) list.add((PieceView) object.getTag());
        }
        return list;
    }

    /** Picks the character-control tool, taps the target button above the character, waits for play. */
    static CharacterControl play(MainActivity main, PieceView character) throws Exception {
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_character_control").performClick();
        Start.frames(main, 1);
        // The tool puts its button 24 above the top of the piece.
        float[] p = AppDriver.screenPoint(main, character.colliderMesh.position.clone().add(0, character.height / 2f + 24, 0));
        AppDriver.tap(main, p[0], p[1]);
        AppDriver.until(main, () -> main.getCharacterControl() != null && main.getCharacterControl().getState() == CharacterControl.State.PLAYING);
        return main.getCharacterControl();
    }

    /** A finger put down on the view at x, y (view coordinates), or lifted. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the D-pad pushed up (forward) for the given frames. */
    private static void walk(MainActivity main, View dPad, int frames) {
        touch(dPad, MotionEvent.ACTION_DOWN, dPad.getWidth() / 2f, 0);
        Start.frames(main, frames);
        touch(dPad, MotionEvent.ACTION_UP, dPad.getWidth() / 2f, 0);
    }

    // Character control
    @Test
    public void characterWalksJumpsSwitchesCameraAndLeavesThroughPause() throws Exception {
        MainActivity main = open(character(0, 0, "0,0,0,1", ""), piece(1, "0,16,430", "0,0,0,1", ",\"scl\":[2,0.5,4]"));
        PieceView player = pieces(main).get(0);
        CharacterControl control = play(main, player);
        ViewHolder hud = control.getViewHolder();
        assertSame(control.characterCamera, main.getRenderer().getCamera());

        // Unrotated, the character faces +z.
        walk(main, hud.dPadControls, 40);
        Vector3 position = player.colliderMesh.position;
        assertTrue("walked " + position, position.z > 5 && Math.abs(position.x) < 1);

        hud.jumpButton.performClick();
        float top = 0;
        for (int i = 0; i < 60; i++) {
            Start.frames(main, 1);
            top = Math.max(top, position.y);
        }
        assertTrue("rose to " + top, top > 70);
        assertEquals(48, position.y, 2);
        // A block one brick high (32) lies ahead: the character walks up to it and jumps onto it.
        walk(main, hud.dPadControls, 60);
        hud.jumpButton.performClick();
        walk(main, hud.dPadControls, 30);
        Start.frames(main, 30);
        assertEquals("on the block at " + position, 80, position.y, 2);

        hud.cameraButton.performClick();
        Start.frames(main, 1);
        assertEquals(CameraMode.FIRST_PERSON, control.characterCamera.getCameraMode());
        assertEquals("FIRST_PERSON", main.getPreferences().getString("camera_mode", null));

        hud.pauseButton.performClick();
        Start.frames(main, 1);
        assertEquals(CharacterControl.State.PAUSED, control.getState());
        ShadowDialog.getLatestDialog().findViewById(R.id.Exit).performClick();
        Start.frames(main, 2);
        assertFalse(main.isCharacterControlMode());
        assertSame(main.getCamera(), main.getRenderer().getCamera());
    }

    // Character weapons, damage and dying
    @Test
    public void gunsDamageAndKillUntilThePlayerDies() throws Exception {
        // The player's right hand, and so its pistol, is 26 to the side of its centre: it lines
        // up with the enemy ahead, who faces away at a civilian.
        MainActivity main = open(character(26, 0, "0,0,0,1", "\"equipments\":[1]"),
                character(0, 300, "0,0,0,1", "\"equipments\":[2],\"enemy\":true"),
                character(0, 600, "0,1,0,0", ""));
        ArrayList<PieceView> pieces = pieces(main);
        PieceView player = pieces.get(0), enemy = pieces.get(1), civilian = pieces.get(2);
        CharacterControl control = play(main, player);
        AppDriver.until(main, () -> enemy.hasAttribute("agent") && civilian.hasAttribute("agent"));

        // The shotgun enemy kills the civilian; the player's pistol hurts the enemy, who turns
        // round and kills the player.
        View shoot = control.getViewHolder().shootButton;
        assertEquals(View.VISIBLE, shoot.getVisibility());
        touch(shoot, MotionEvent.ACTION_DOWN, 1, 1);
        AppDriver.until(main, () -> control.getState() == CharacterControl.State.DIED);
        assertFalse(main.objects.contains(civilian.colliderMesh));
        assertTrue((Byte) enemy.getAttribute("hp") < 100);
        assertTrue((Byte) player.getAttribute("hp") <= 0);

        Start.frames(main, 1);
        Dialog died = ShadowDialog.getLatestDialog();
        assertTrue(died.isShowing());
        died.findViewById(R.id.BTConfirm).performClick();
        Start.frames(main, 2);
        assertFalse(main.isCharacterControlMode());
        assertFalse(main.objects.contains(player.colliderMesh));
        assertTrue(main.objects.contains(enemy.colliderMesh));
    }

    // Enemy characters find a path and chase; unarmed ones flee
    @Test
    public void meleeEnemyChasesAndShotCivilianFlees() throws Exception {
        // The sword enemy faces the player from 144 away; the civilian stands in the pistol's line.
        MainActivity main = open(character(26, 0, "0,0,0,1", "\"equipments\":[1]"),
                character(0, 300, "0,0,0,1", ""),
                character(130, 100, "0,-0.9198,0,0.3923", "\"equipments\":[3],\"enemy\":true"));
        ArrayList<PieceView> pieces = pieces(main);
        PieceView player = pieces.get(0), civilian = pieces.get(1), enemy = pieces.get(2);
        CharacterControl control = play(main, player);
        AppDriver.until(main, () -> civilian.hasAttribute("agent") && enemy.hasAttribute("agent"));
        Vector3 at = player.colliderMesh.position;
        float civilianDistance = civilian.colliderMesh.position.distanceTo(at);
        float enemyDistance = enemy.colliderMesh.position.distanceTo(at);

        View shoot = control.getViewHolder().shootButton;
        touch(shoot, MotionEvent.ACTION_DOWN, 1, 1);
        AppDriver.until(main, () -> (Byte) civilian.getAttribute("hp") < 100);
        touch(shoot, MotionEvent.ACTION_UP, 1, 1);
        Start.frames(main, 90);
        assertTrue("civilian fled", civilian.colliderMesh.position.distanceTo(at) > civilianDistance + 15);
        assertTrue("enemy came", enemy.colliderMesh.position.distanceTo(at) < enemyDistance - 15);
    }

    // A sword enemy sees the player over a low wall and goes round its end to hit him
    @Test
    public void meleeEnemyGoesRoundALowWallAndHits() throws Exception {
        // The wall is 512 wide and 32 high: on the way round, the enemy faces away for seconds.
        MainActivity main = open(character(0, 0, "0,0,0,1", ""),
                character(0, 400, "0,1,0,0", "\"equipments\":[3],\"enemy\":true"),
                piece(1, "0,16,200", "0,0,0,1", ",\"scl\":[8,0.5,1]"));
        PieceView player = pieces(main).get(0), enemy = pieces(main).get(1);
        play(main, player);
        AppDriver.until(main, () -> enemy.hasAttribute("agent"));
        Start.frames(main, 480);
        assertTrue("enemy at " + enemy.colliderMesh.position, (Byte) player.getAttribute("hp") < 100);
    }

    // Interactions: door, chair, radio, rail switch, motorcycle
    @Test
    public void interactionButtonUsesThePieceAtHand() throws Exception {
        // Pieces along the character's way, alternately left and right.
        MainActivity main = open(character(0, 0, "0,0,0,1", ""),
                piece(237, "70,64,0", "0,0,0,1", ""), piece(238, "-70,32,105", "0,0,0,1", ""),
                piece(229, "55,16,210", "0,0,0,1", ""), piece(239, "-70,16,315", "0,0,0,1", ""),
                piece(218, "70,32,420", "0,0,0,1", ""));
        ArrayList<PieceView> pieces = pieces(main);
        PieceView player = pieces.get(0), door = pieces.get(1), chair = pieces.get(2), radio = pieces.get(3),
                railSwitch = pieces.get(4), motorcycle = pieces.get(5);
        CharacterControl control = play(main, player);
        ViewHolder hud = control.getViewHolder();

        use(main, control, door, 32);
        // A quarter turn about its hinge (the vertical axis).
        Vector3 axis = new Vector3(0, 1, 0);
        assertEquals(Math.PI / 2, door.viewMesh.quaternion.getAngle(axis), 0.01);

        use(main, control, chair, 2);
        assertSame(chair.viewMesh, control.controllableCharacter.mesh.getParent());
        assertEquals(-70, player.colliderMesh.position.x, 0.1);
        hud.interactionButton.performClick();
        Start.frames(main, 2);
        assertFalse(control.getInteractionManager().isInteracting());

        // The radio's sound is decoded in the background and starts once it is ready.
        use(main, control, radio, 2);
        AppDriver.until(main, () -> control.getSoundHandler().isAnyPlaying());

        use(main, control, railSwitch, 20);
        assertTrue(railSwitch.<Boolean>getAttribute("opened"));
        // The lever (third bone) swings 60 degrees.
        assertEquals(Math.PI / 3, Math.abs(((SkinnedMesh) railSwitch.viewMesh).getBoneAt(2).quaternion.getAngle(new Vector3(0, 0, 1))), 0.01);

        use(main, control, motorcycle, 2);
        assertSame(motorcycle.viewMesh, control.controllableCharacter.mesh.getParent());
    }

    /** Walks forward until the piece is the one at hand, then presses the interaction button. */
    private static void use(MainActivity main, CharacterControl control, PieceView piece, int frames) throws Exception {
        View dPad = control.getViewHolder().dPadControls, button = control.getViewHolder().interactionButton;
        if (control.getInteractionManager().getActivePiece() != piece) {
            touch(dPad, MotionEvent.ACTION_DOWN, dPad.getWidth() / 2f, 0);
            AppDriver.until(main, () -> control.getInteractionManager().getActivePiece() == piece);
            touch(dPad, MotionEvent.ACTION_UP, dPad.getWidth() / 2f, 0);
        }
        Start.frames(main, 10);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertSame(piece, control.getInteractionManager().getActivePiece());
        button.performClick();
        Start.frames(main, frames);
    }

    // Play: the character-control tool only starts on characters (and minigames)
    @Test
    public void tappingAPlainBrickWithTheToolStaysInTheEditor() throws Exception {
        MainActivity main = open(character(0, 0, "0,0,0,1", ""), piece(1, "200,32,0", "0,0,0,1", ""));
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_character_control").performClick();
        Start.frames(main, 1);
        float[] p = AppDriver.screenPoint(main, new Vector3(200, 32, 0));
        AppDriver.tap(main, p[0], p[1]);
        Start.frames(main, 30);
        assertFalse(main.isCharacterControlMode());
        // The target button over the character is still there.
        PieceView character = pieces(main).get(0);
        assertTrue(main.getScene().getChildren().stream().anyMatch(o -> o instanceof Sprite && o.getTag() == character));
    }
}
