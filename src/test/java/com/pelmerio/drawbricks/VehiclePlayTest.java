/*
 * Robolectric tests that build scenes from JSON text, enter character play, board vehicle-1 and
 * drive it by pressing its HUD views while frames run. part writes one piece tagged with
 * buildingID vehicle-1, and drive puts the character piece first, declares the vehicle's class and
 * opens the scene through CharacterPlayTest. It then waits for the vehicle button and for the
 * state USING_VEHICLE. Each test holds or clicks HUD controls for a number of frames and compares
 * mesh positions, animation state, sounds or bullets before and after. field reaches the game's
 * private fields by reflection so the gun tests can inspect bullets in flight.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.controls.ThrottleControls;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.animation.BeaconLightPieceAnimation;
import com.pelmerio.drawbricks.animation.BeaconLightPieceListAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;
import com.pelmerio.drawbricks.vehiclecontrol.gun.Bullet;
import com.pelmerio.drawbricks.vehiclecontrol.gun.GunManager;
import com.pelmerio.drawbricks.vehiclecontrol.gun.GunManagers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Driving vehicles: a character beside a vehicle of the scene gets in with the vehicle button and
 * drives with the vehicle HUD while frames run the physics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class VehiclePlayTest {
    /** A chassis of two bricks 256 long along z, a wheel at each corner (wheels drive themselves). */
    private static final String CAR = part(3, "0,48,112", "0,0.7071068,0,0.7071068", "") + part(3, "0,48,240", "0,0.7071068,0,0.7071068", "")
            + part(208, "-64,32,80", "", "") + part(208, "64,32,80", "", "") + part(208, "-64,32,272", "", "") + part(208, "64,32,272", "", "");

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so scenes opened from it do
     * not leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A piece of vehicle-1 (rotation default unrotated). */
    private static String part(int id, String pos, String rot, String config) {
        // The leading comma lets parts be appended after the character piece; an empty rotation
        // becomes the identity quaternion, and a config is wrapped as "config":{...}.
        return "," + CharacterPlayTest.piece(id, pos, rot.isEmpty() ? "0,0,0,1" : rot,
                ",\"buildingID\":\"vehicle-1\"" + (config.isEmpty() ? "" : ",\"config\":{" + config + "}"));
    }

    /**
     * Opens a scene with vehicle-1 of the class made of the parts, and a character at the origin
     * (standing at y), plus other top-level members; enters play and gets in the vehicle.
     */
    private CharacterControl drive(String vehicleClass, String parts, int y, String members) throws Exception {
        // The character (piece 82) comes first, so pieces(main).get(0) below picks it as the
        // player.
        String pieces = CharacterPlayTest.piece(82, "0," + y + ",0", "0,0,0,1", "") + parts;
        // The expected piece count is the number of times {"id" occurs in the piece text, since
        // splitting on it yields one more segment than matches; the character plus CAR gives 7.
        MainActivity main = CharacterPlayTest.open(folder, "\"vehicles\":[{\"id\":\"vehicle-1\",\"class\":\"" + vehicleClass + "\"}]"
                + members + ",\"pieces\":[" + pieces + "]", pieces.split("\\{\"id\"").length - 1);
        CharacterControl control = CharacterPlayTest.play(main, CharacterPlayTest.pieces(main).get(0));
        View vehicleButton = control.getViewHolder().vehicleButton;
        // The vehicle button is only clicked after it has become visible.
        AppDriver.until(main, () -> vehicleButton.getVisibility() == View.VISIBLE);
        vehicleButton.performClick();
        AppDriver.until(main, () -> control.getState() == CharacterControl.State.USING_VEHICLE);
        return control;
    }

    private static MainActivity main(CharacterControl control) {
        return control.activity;
    }

    private static Object3D vehicle(CharacterControl control) {
        return control.getVehicleControlManager().getMainVehicleControl().vehicleMesh;
    }

    private static void hold(MainActivity main, View view, float x, float y, int frames) {
        // Down and up go to the same point, with the frames run between them while the view is
        // held.
        CharacterPlayTest.touch(view, MotionEvent.ACTION_DOWN, x, y);
        Start.frames(main, frames);
        CharacterPlayTest.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Drags the throttle lever from where it rests to the top (and keeps holding it). */
    private static void throttleUp(ThrottleControls throttle) {
        // The lever's image is made on the first draw.
        throttle.draw(new Canvas(Bitmap.createBitmap(throttle.getWidth(), throttle.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = throttle.getWidth() / 2f;
        // From the top, each try presses 4 px lower and drags a full height up, so some press
        // lands on the lever wherever it rests; the loop stops once the value reaches 1 or the
        // presses pass the bottom.
        for (float y = 0; y < throttle.getHeight() && throttle.getValue() < 1; y += 4) {
            CharacterPlayTest.touch(throttle, MotionEvent.ACTION_DOWN, x, y);
            CharacterPlayTest.touch(throttle, MotionEvent.ACTION_MOVE, x, y - throttle.getHeight());
        }
        // If no press caught the lever, the value is not 1 and the test fails here.
        assertEquals(1, throttle.getValue(), 0);
    }

    // Drive a land vehicle, then leave it through the pause menu
    @Test
    public void landVehicleDrivesForwardAndIsLeftThroughPause() throws Exception {
        CharacterControl control = drive("LandVehicle", CAR, 48, "");
        MainActivity main = main(control);
        ViewHolder hud = control.getVehicleControlManager().getViewHolder();
        Vector3 start = vehicle(control).position.clone();

        // Holding accelerate for 60 frames must carry the vehicle more than 30 along +z while
        // drifting less than 5 in x.
        hold(main, hud.accelerateButton, 1, 1, 60);
        Vector3 end = vehicle(control).position;
        assertTrue("drove " + start + " to " + end, end.z > start.z + 30 && Math.abs(end.x - start.x) < 5);

        // The first frame shows the pause dialog before its Exit is clicked; the test then waits
        // for plain character play.
        hud.pauseButton.performClick();
        Start.frames(main, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.Exit).performClick();
        AppDriver.until(main, () -> control.getState() == CharacterControl.State.PLAYING);
        // Back on foot, the renderer uses the character camera again and the character mesh is
        // visible.
        assertSame(control.characterCamera, main.getRenderer().getCamera());
        assertTrue(control.controllableCharacter.mesh.isVisible());
    }

    // An aerial vehicle (main rotor) climbs on throttle
    @Test
    public void helicopterClimbs() throws Exception {
        // A brick at y 16 carries piece 215 above it at y 64.
        CharacterControl control = drive("AerialVehicle", part(3, "0,16,120", "0,0.7071068,0,0.7071068", "") + part(215, "0,64,120", "", ""), 48, "");
        float height = vehicle(control).position.y;
        throttleUp(control.getVehicleControlManager().getViewHolder().throttleControls);
        Start.frames(main(control), 60);
        // Full throttle held over 60 frames must raise the vehicle more than 40.
        assertTrue(vehicle(control).position.y > height + 40);
    }

    // A sea vehicle floats on the terrain's water and sails on throttle
    @Test
    public void boatSails() throws Exception {
        // A flat sea bed 50 under the water (at 1200), where the character wades.
        StringBuilder terrain = new StringBuilder(",\"terrain\":{\"colors\":[1,2,3,4,5,6],\"height_map\":[1150");
        // The heights run from index 0 to 129 * 129 - 1, which is 16641 entries of 1150.
        for (int i = 1; i < 129 * 129; i++) terrain.append(",1150");
        // The character stands at 1198, just below the water level of 1200.
        CharacterControl control = drive("SeaVehicle", part(3, "0,1200,120", "0,0.7071068,0,0.7071068", "") + part(217, "0,1248,150", "", ""),
                1198, terrain.append("]}").toString());
        MainActivity main = main(control);
        Start.frames(main, 30);
        Vector3 start = vehicle(control).position.clone();
        // After 30 frames to settle, the hull must sit within 30 of the water level before the
        // throttle is raised.
        assertEquals("afloat", 1200, start.y, 30);
        throttleUp(control.getVehicleControlManager().getViewHolder().throttleControls);
        Start.frames(main, 40);
        assertTrue(vehicle(control).position.z > start.z + 20);
    }

    // Activation groups: thruster, rotator, piston and beacon on group 1, a siren horn on 2
    @Test
    public void activationButtonDrivesItsGroup() throws Exception {
        CharacterControl control = drive("LandVehicle", CAR
                + part(222, "0,80,60", "", "\"sound\":\"siren_1\",\"group\":2") + part(71, "-40,80,200", "", "\"group\":1")
                // The thruster lies with its exhaust (+y) to the back, so it pushes forward.
                + part(228, "40,80,200", "-0.7071068,0,0,0.7071068", "\"power\":1,\"group\":1")
                // A brick on a rotator, and a brick on a piston.
                + part(223, "0,80,112", "", "") + part(2, "0,112,112", "", "") + part(226, "0,96,260", "", "") + part(2, "0,144,260", "", ""), 48, "");
        MainActivity main = main(control);
        ArrayList<PieceView> pieces = CharacterPlayTest.pieces(main);
        // Pieces in scene order are the character (0), CAR (1 to 6), horn (7), beacon (8),
        // thruster (9), rotator (10), its brick (11), piston (12), its brick (13).
        PieceView beacon = pieces.get(8), onRotator = pieces.get(11), onPiston = pieces.get(13);
        VehicleControl[] controls = control.getVehicleControlManager().getMainVehicleControl().vehicleControlList.getVehicleControls();
        // The rotator and piston parts each form their own vehicle control beside the car's, so
        // three are expected.
        assertEquals("the rotator and the piston each carry a group", 3, controls.length);
        VehicleControl car = null;
        Object3D turning = null, lifting = null;
        // A control is classed by which brick its group holds; one holding neither is the car.
        for (VehicleControl part : controls) {
            if (part.group.containsPiece(onRotator)) turning = part.vehicleMesh;
            else if (part.group.containsPiece(onPiston)) lifting = part.vehicleMesh;
            else car = part;
        }
        // at holds the live position, not a clone, so the later checks read it after the frames
        // while z keeps the starting value.
        Vector3 at = car.vehicleMesh.position;
        // lift is the piston part's height above the car at the start, so the check below does not
        // depend on the car's own height.
        float z = at.z, lift = lifting.position.y - at.y;
        BeaconLightPieceAnimation light = null;
        for (PieceAnimation animation : car.pieceAnimations) {
            // The beacon's own animation comes out of the car's list animation; it must begin
            // disabled.
            if (animation instanceof BeaconLightPieceListAnimation) light = ((BeaconLightPieceListAnimation) animation).getPieceAnimationFor(beacon);
        }
        assertFalse(light.isEnabled());

        ViewHolder hud = control.getVehicleControlManager().getViewHolder();
        View upDown = hud.activationButton.findViewById(R.id.dpad);
        // Holding the top edge of the d-pad for 40 frames activates group 1: the thruster moves
        // the car more than 5 along z, the rotator turns over 0.2 about y, the piston lifts over
        // 20 more and the beacon lights.
        hold(main, upDown, upDown.getWidth() / 2f, 0, 40);
        assertTrue("thruster", at.z > z + 5);
        assertTrue("rotator", Math.abs(turning.quaternion.getAngle(new Vector3(0, 1, 0))) > 0.2f);
        assertTrue("piston", lifting.position.y - at.y > lift + 20);
        assertTrue("beacon", light.isEnabled());

        // The siren's group is not active yet; stop() tells whether the sound was playing.
        assertFalse(control.getSoundHandler().stop("siren_1"));
        // Selecting group 2 makes the same d-pad press drive the siren; two frames give it time to
        // start.
        AppDriver.clickText(hud.activationButton, "2");
        CharacterPlayTest.touch(upDown, MotionEvent.ACTION_DOWN, upDown.getWidth() / 2f, 0);
        Start.frames(main, 2);
        assertTrue("siren", control.getSoundHandler().stop("siren_1"));
        CharacterPlayTest.touch(upDown, MotionEvent.ACTION_UP, upDown.getWidth() / 2f, 0);
    }

    // Vehicle guns: each of the seven kinds fires a projectile that travels
    @Test
    public void everyVehicleGunFires() throws Exception {
        CharacterControl control = drive("LandVehicle", CAR + part(201, "-32,80,80", "", "") + part(202, "32,80,80", "", "")
                + part(203, "-32,80,144", "", "") + part(204, "32,80,144", "", "") + part(205, "-32,80,208", "", "")
                + part(206, "32,80,208", "", "") + part(207, "-32,80,272", "", ""), 48, "");
        MainActivity main = main(control);
        ViewHolder hud = control.getVehicleControlManager().getViewHolder();
        // The guns are read from a private field of the vehicle's control list.
        GunManagers guns = field(control.getVehicleControlManager().getMainVehicleControl().vehicleControlList, "gunManagers");
        ArrayList<Class<?>> fired = new ArrayList<>();
        // Each pass fires the selected gun for three frames and needs a bullet that then moves
        // over 1 in two frames; the gun button then selects the next gun.
        for (int i = 0; i < 7; i++) {
            GunManager gun = guns.getSelected();
            hold(main, hud.shootButton, 1, 1, 3);
            ArrayList<?> bullets = field(gun, "activeBullets");
            assertFalse(gun.getClass().getSimpleName(), bullets.isEmpty());
            Object3D bullet = ((Bullet) bullets.get(0)).object;
            Vector3 from = bullet.position.clone();
            Start.frames(main, 2);
            assertTrue(gun.getClass().getSimpleName(), bullet.position.distanceTo(from) > 1);
            fired.add(gun.getClass());
            hud.gunButton.performClick();
        }
        // Seven distinct gun classes prove the gun button cycled through every gun and not just
        // the first few.
        assertEquals(7, fired.stream().distinct().count());
    }

    // A bomb still falling when play ends stops listening to the world's contacts
    @Test
    public void bombInFlightStopsListeningWhenPlayEnds() throws Exception {
        CharacterControl control = drive("LandVehicle", CAR + part(207, "0,80,144", "", ""), 48, "");
        MainActivity main = main(control);
        // The same list object is kept, so later checks see listeners added or removed after this
        // line.
        ArrayList<EventListeners.OnContactListener> listeners = control.getPhysicsManager().world.eventListeners.get(EventListeners.OnContactListener.class);
        GunManagers guns = field(control.getVehicleControlManager().getMainVehicleControl().vehicleControlList, "gunManagers");
        hold(main, control.getVehicleControlManager().getViewHolder().shootButton, 1, 1, 1);
        // The bomb is the first active bullet of the selected gun, taken after a single frame of
        // firing.
        Object bomb = ((ArrayList<?>) field(guns.getSelected(), "activeBullets")).get(0);
        assertTrue(listeners.contains(bomb));
        // The vehicle's pause Exit returns to the character, and the character's pause Exit ends
        // play, each with a frame before and after.
        for (View pause : new View[]{control.getVehicleControlManager().getViewHolder().pauseButton, control.getViewHolder().pauseButton}) {
            pause.performClick();
            Start.frames(main, 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.Exit).performClick();
            Start.frames(main, 1);
        }
        assertFalse(main.isCharacterControlMode());
        // After play ends, the bomb must no longer be among the contact listeners.
        assertFalse(listeners.contains(bomb));
    }

    /** A field the game keeps to itself (the guns' bullets in flight). */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        // The search starts at the runtime class and climbs superclasses until the field is found.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // The search stops after the class whose direct superclass is Object, so Object
                // itself is never searched and a missing name rethrows NoSuchFieldException.
                if (type.getSuperclass() == Object.class) throw e;
            }
        }
    }
}
