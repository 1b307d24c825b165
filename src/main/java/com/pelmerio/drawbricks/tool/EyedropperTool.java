/*
 * Copies a clicked piece's color into the activity's color picker and opens the picker. init hides
 * three buttons and shows a close button, inflating the HUD from its ViewStub only on first use.
 * cancel shows two of those buttons again, hides IVPlane and selects the default tool. For raw
 * geometry pieces with face groups, the color comes from the hit face's group when that group
 * gives a hex string. Otherwise it is the piece's first color.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;

public class EyedropperTool extends Tool {
    private View view;

    public EyedropperTool(MainActivity activity) {
        super(activity);
    }

    public void init() {
        activity.findViewById(R.id.BTAddPiece).setVisibility(View.GONE);
        activity.findViewById(R.id.BTArea).setVisibility(View.GONE);
        activity.findViewById(R.id.BTHand).setVisibility(View.GONE);

        // A ViewStub can be inflated only once, so the inflated view is kept and reused.
        if (view == null) {
            ViewStub VSEyedropperToolHUD = activity.findViewById(R.id.VSEyedropperToolHUD);
            view = VSEyedropperToolHUD.inflate();

            View BTClose = view.findViewById(R.id.BTClose);
            BTClose.setOnClickListener(v -> cancel());
        }
        view.setVisibility(View.VISIBLE);
    }

    public void cancel() {
        activity.findViewById(R.id.BTAddPiece).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.BTArea).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.IVPlane).setVisibility(View.GONE);
        activity.setDefaultToolSelected();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) {
            return;
        }
        PieceView pieceView = (PieceView) hit.object.getTag();

        // Defaults to the piece's primary color when no face group overrides it.
        int color = pieceView.colors[0];

        if (pieceView.piece instanceof RawGeometryPiece) {
            ContentValues config = (ContentValues) pieceView.getAttribute("config");

            if (config.containsKey("groups")) {
                String[] groups = config.getStringArray("groups");
                // hit.faceIndex picks the group the clicked face belongs to, and group[2] is used
                // only if it is a "#"-prefixed color string.
                String[] group = RawGeometryPiece.getGroupByFaceIndex(groups, hit.faceIndex, null);

                if (group != null && group[2].startsWith("#")) {
                    color = Color.parseColor(group[2]);
                }
            }
        }
        // Leaves the eyedropper before the picker opens.
        cancel();

        ColorPicker colorPicker = activity.getColorPicker();
        colorPicker.setCurrentColor(color);

        // A second color is passed on only if it exists and is nonzero. For colors {red, 0}, the
        // picker keeps its previous secondary color.
        if (pieceView.colors.length > 1 && pieceView.colors[1] != 0) {
            colorPicker.setSecondaryColor(pieceView.colors[1]);
        }
        colorPicker.show();
    }
}
