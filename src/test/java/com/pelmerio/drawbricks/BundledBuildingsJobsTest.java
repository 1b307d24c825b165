/*
 * Drives the app through its bundled-buildings screen in two jobs: assembling a bundled building
 * in the building HUD and then mirroring the user's own appended building, and test-driving a
 * bundled vehicle on a stage. Both launch with no file, and pick opens BuildingsActivity from the
 * BPlaceBuilding button, chooses a drop-down category and selects a grid cell. The choice goes
 * back to the main activity through AppDriver.result, and AppDriver.until then lets frames pass
 * until the main activity reaches the expected mode.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class BundledBuildingsJobsTest {

    // Pick a bundled building by category, start it, rotate, zoom, build a piece, complete
    @Test
    public void assembleBundledBuilding() throws Exception {
        MainActivity main = Start.launch(null);
        // Category entry 1 and grid cell 1; the piece checks below expect this choice to have
        // three pieces.
        BuildingsActivity buildings = pick(main, 1, 1);
        buildings.findViewById(R.id.BTStartBuilding).performClick();
        AppDriver.result(main, buildings);
        // The HUD is looked up again on each try: findViewById returns null until it exists, so
        // the null check must come before isShown.
        AppDriver.until(main, () -> main.findViewById(R.id.VBuildingHUD) != null && main.findViewById(R.id.VBuildingHUD).isShown());
        View hud = main.findViewById(R.id.VBuildingHUD);
        AppDriver.click(main, hud, R.id.BRotate);
        // The camera's distance from the world origin before zooming; after BZoomIn and 20 frames
        // it must exceed this by more than 400.
        float distance = main.getCamera().position.length();
        AppDriver.click(main, hud, R.id.BZoomIn);
        Start.frames(main, 20);
        assertTrue(main.getCamera().position.length() > distance + 400);

        AppDriver.click(main, hud, R.id.BStart);
        TextView progress = hud.findViewById(R.id.TVProgressInfo);
        assertEquals("0/3", progress.getText().toString());
        // A tap on a shown piece not yet built builds it.
        PieceView ghost = null;
        // A ghost is a visible piece whose collider is not in main.objects, so it is shown but not
        // yet built. The last match wins; with no match, ghost stays null and the next line
        // throws.
        for (Object3D object : main.getScene().children) {
            if (object.getTag() instanceof PieceView && object.isVisible() && !main.objects.contains(((PieceView) object.getTag()).colliderMesh)) ghost = (PieceView) object.getTag();
        }
        float[] point = AppDriver.screenPoint(main, ghost.colliderMesh.getWorldPosition(new Vector3()));
        AppDriver.tap(main, point[0], point[1]);
        assertEquals("1/3", progress.getText().toString());
        AppDriver.click(main, hud, R.id.BComplete);
        // BComplete opens a confirmation dialog, and its BTConfirm button ends the assembly.
        AppDriver.click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.BTConfirm);
        AppDriver.until(main, () -> main.findViewById(R.id.BPlaceBuilding).isShown());

        // building-2 lines its three pieces up along x; turned a quarter, they line up along z.
        List<PieceView> pieces = AppDriver.pieces(main);
        assertEquals(3, pieces.size());
        // The box spans the collider centres: a zero x span and a 64 z span mean all three pieces
        // share one x and line up along z.
        Box3 box = new Box3();
        for (PieceView piece : pieces) box.expand(piece.colliderMesh.position);
        assertEquals(0, box.max.x - box.min.x, 0.01);
        assertEquals(64, box.max.z - box.min.z, 0.01);

        // The user's own building (appended from the gallery) can be mirrored: its raised piece
        // moves from the right to the left.
        File mine = File.createTempFile("mine", ".brk");
        // Piece b sits 64 to the right of and 64 above piece a, so after mirroring across x the
        // higher piece should be 64 to the left.
        Files.write(mine.toPath(), ("{\"metadata\":{\"version\":7,\"type\":\"building\",\"piece_count\":2},\"pieces\":["
                + "{\"id\":1,\"uid\":\"a\",\"color\":255,\"pos\":[0,32,0],\"rot\":[0,0,0,1]},"
                + "{\"id\":1,\"uid\":\"b\",\"color\":255,\"pos\":[64,96,0],\"rot\":[0,0,0,1]}]}").getBytes());
        main.appendFile(mine.getPath(), false);
        AppDriver.until(main, () -> hud.isShown() && hud.findViewById(R.id.BMirrorX).isShown());
        AppDriver.click(main, hud, R.id.BMirrorX);
        AppDriver.click(main, hud, R.id.BStart);
        AppDriver.until(main, () -> main.findViewById(R.id.BPlaceBuilding).isShown());
        pieces = AppDriver.pieces(main);
        // The appended pieces come after the building's three, at indices 3 and 4; the swap makes
        // low the one with the smaller y, whatever their order.
        Vector3 low = pieces.get(3).colliderMesh.position, high = pieces.get(4).colliderMesh.position;
        if (low.y > high.y) {
            Vector3 swap = low;
            low = high;
            high = swap;
        }
        assertEquals(-64, high.x - low.x, 0.01);
    }

    // Test a bundled vehicle on a stage
    @Test
    public void testBundledVehicleOnStage() throws Exception {
        MainActivity main = Start.launch(null);
        // Category entry 2, first grid cell; the vehicle button appears only once the selection
        // has loaded, hence the wait on the buildings activity's own frames.
        BuildingsActivity buildings = pick(main, 2, 0);
        AppDriver.until(buildings, () -> buildings.findViewById(R.id.BTTestVehicle).isShown());
        buildings.findViewById(R.id.BTTestVehicle).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.contentView)).getChildAt(0).performClick();
        AppDriver.result(main, buildings);
        // The player is put straight into the vehicle.
        AppDriver.until(main, () -> main.isCharacterControlMode() && main.controllableVehicles.get(0).getVehicleControlList() != null
                && main.controllableVehicles.get(0).getVehicleControlList().isInUse());

        // The stage's ground is in, its start flags are gone, and the vehicle stands on flag 1.
        int floors = 0;
        for (PieceView piece : AppDriver.pieces(main)) {
            floors += piece.piece.getType().equals("floor") ? 1 : 0;
            assertTrue(!piece.piece.getType().equals("sticker-flag"));
        }
        assertEquals(1, floors);
        VehicleControl vehicle = main.controllableVehicles.get(0).getVehicleControlList().getVehicleControls()[0];
        // Flag 1 is expected at x 256, z 0, within 1.
        assertEquals(256, vehicle.vehicleMesh.position.x, 1);
        assertEquals(0, vehicle.vehicleMesh.position.z, 1);
    }

    /**
     * Opens the bundled buildings, picks a category from its drop-down and selects one building.
     */
    private static BuildingsActivity pick(MainActivity main, int category, int position) {
        main.findViewById(R.id.BPlaceBuilding).performClick();
        BuildingsActivity buildings = AppDriver.started(main, BuildingsActivity.class);
        buildings.findViewById(R.id.CBCategory).performClick();
        // The category argument is the drop-down item's index.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(category);
        GridView grid = buildings.findViewById(R.id.GVBuildings);
        // One frame lays out the grid so that getChildAt returns the cell rather than null.
        AppDriver.frames(buildings, 1);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return buildings;
    }
}
