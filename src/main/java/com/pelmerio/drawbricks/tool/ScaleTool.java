/*
 * Lets the user resize the selected piece through six arrow buttons, one per side. update() draws
 * them and onButtonClick() handles them. update() redraws each button from the piece's current
 * size and the invert flag, and records in the button's tag whether that button grows or shrinks
 * the piece. Tapping the selected piece again flips invert, while selecting a different piece
 * resets the step picker. A click turns the button's direction into a per-axis size change in
 * units of 32 and applies the scale mode and limits. It then hands the result to the pencil tool's
 * replace, whose result becomes the new active object and a history entry.
 */
package com.pelmerio.drawbricks.tool;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.Locale;

public class ScaleTool extends TransformControlsTool {

    /**
     * When true, every button's grow or shrink role is swapped; onActionSelection toggles it on a
     * repeat tap of the active piece and onChange clears it.
     */
    private boolean invert = false;

    public ScaleTool(MainActivity activity) {
        super(activity, new TransformControlsTool.Button[]{
                new TransformControlsTool.Button(Side.FORWARD, new GLCanvas(256, 256)),
                new TransformControlsTool.Button(Side.BACK, new GLCanvas(256, 256)),
                new TransformControlsTool.Button(Side.LEFT, new GLCanvas(256, 256)),
                new TransformControlsTool.Button(Side.RIGHT, new GLCanvas(256, 256)),
                new TransformControlsTool.Button(Side.UP, new GLCanvas(256, 256)),
                new TransformControlsTool.Button(Side.DOWN, new GLCanvas(256, 256))
        });
        // update() sets the colour and text size again before drawing each label, so these are
        // only the starting values.
        for (TransformControlsTool.Button button : buttons) {
            button.canvas.setColor(0x00ffffff);
            button.canvas.setTextSize(64f);
        }
        useToolOptions = true;
    }

    @Override
    public void update() {
        super.update();
        // Only the first active object is used; size holds its dimensions divided by 32, e.g. a
        // width of 64 becomes 2.0.
        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();
        Vector3 size = new Vector3(pieceView.width, pieceView.height, pieceView.depth).multiply(0.03125f);
        Vector3 direction = new Vector3();
        Button button;
        int arrowColor = ContextCompat.getColor(activity, R.color.colorAccent);
        int arrowHighlightedColor = ContextCompat.getColor(activity, R.color.colorHighlight);
        int pillColor = 0x00489fc0;
        int pillHighlightedColor = 0x00dda72f;
        boolean extendMode, reductionMode, extended;
        for (int i = 0, len = buttons.length; i < len; i++) {
            button = buttons[i];
            button.canvas.clear(0x00ffffff);
            // The button's world direction is expressed in the piece's local axes and rounded, so
            // labels and roles follow the piece's own axes rather than the view.
            Transform.worldDirectionToLocal(object.quaternion, button.mesh.getWorldDirection(),
                    direction).round();
            // The up, forward and right buttons grow the piece by default; invert flips that, and
            // the result is kept in button.tag for onButtonClick.
            extendMode = direction.isAlmostEquals(Vector3.up)
                    || direction.isAlmostEquals(Vector3.forward)
                    || direction.isAlmostEquals(Vector3.right);
            // Buttons on the local vertical axis get the highlight colours.
            reductionMode = direction.isAlmostEquals(Vector3.up)
                    || direction.isAlmostEquals(Vector3.down);
            extended = extendMode != invert;
            button.tag = extended;
            button.canvas.setColor(reductionMode ? arrowHighlightedColor : arrowColor);
            button.canvas.drawPolygon(
                    128, 0,
                    256, 128,
                    256, 256,
                    0, 256,
                    0, 128,
                    128, 0
            );
            button.canvas.setColor(reductionMode ? pillHighlightedColor : pillColor);
            button.canvas.drawRect(16, 160 - 16, 224, 96);
            // The vertical bar drawn below crosses this horizontal one, so growing buttons show a
            // plus and shrinking ones a minus.
            button.canvas.drawRect(96, 56 + 16, 64, 16);
            if (extended) {
                button.canvas.drawRect(120, 48, 16, 64);
            }
            button.canvas.setColor(0x00ffffff);
            button.canvas.setTextSize(64f);
            // abs() drops the sign so the dot product picks the size along this button's axis,
            // e.g. direction (0,0,-1) with size (2,1,3) gives "3.0".
            String text = String.format(Locale.ENGLISH, "%.1f", direction.abs().dot(size));
            button.canvas.drawText(text, 128, 192,
                    GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
        }
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // invert is cleared before the base class handles the switch, and the picker goes back to
        // 1 each time this tool is chosen.
        this.invert = false;
        super.onChange(oldTool, newTool);
        if (newTool == this) {
            NumberPicker control = toolOptionsView.findViewById(R.id.number_picker_scale_control);
            control.setValue(1);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        if (!PieceHelper.isPiece(raycastHit.object)) {
            return;
        }
        PieceView pieceView = (PieceView) raycastHit.object.getTag();
        boolean pieceCanScale = true;
        // A configurable piece with a stored config can refuse scaling for that config.
        if (pieceView.piece instanceof BaseConfigurablePiece && pieceView.hasAttribute("config")) {
            ContentValues config = (ContentValues) pieceView.getAttribute("config");
            pieceCanScale = ((BaseConfigurablePiece) pieceView.piece).canScale(config);
        }
        if (pieceView.piece.getScaleMode() != null && pieceCanScale) {
            // The picker is reconfigured only when the selection changes, so its value survives
            // repeat taps. Its range follows the piece's step: step 0.5 gives 0.5 to 4 starting at
            // 1, while step 8 gives min, max and value all 8.
            if (activeObjects == null || activeObjects.get(0) != raycastHit.object) {
                NumberPicker scaleControl = toolOptionsView.findViewById(R.id.number_picker_scale_control);
                float step = pieceView.piece.getScaleStep();
                float maxValue = step > 2f ? step : 4;
                scaleControl.setMinValue(step);
                scaleControl.setMaxValue(maxValue);
                scaleControl.setStep(step);
                scaleControl.setValue(Math.max(1f, step));
            }
            if (isActiveObject(raycastHit.object)) {
                // Invert scaling mode up and down arrows
                invert = !invert;
                update();
            }
            super.onActionSelection(raycastHit);
            return;
        }
        // Pieces without a scale mode, or whose config forbids scaling, are not passed on to the
        // base class and only get a toast.
        AppUtils.showToast(activity, R.string.you_cannot_scale_this_piece);
    }

    @Override
    protected void onButtonClick(Button button) {
        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();
        Piece.ScaleMode scaleMode = pieceView.piece.getScaleMode();
        Vector3 scaleDirection = new Vector3();
        // Unlike update(), extendMode here is judged on the button's world direction, while
        // scaleDirection is the local axis, negated when invert is on.
        Vector3 direction = button.mesh.getWorldDirection().round();
        boolean extendMode = direction.isAlmostEquals(Vector3.up)
                || direction.isAlmostEquals(Vector3.forward)
                || direction.isAlmostEquals(Vector3.right);
        Transform.worldDirectionToLocal(object.quaternion, direction, scaleDirection).round();
        if (invert) {
            scaleDirection.negate();
        }
        switch (scaleMode) {
            // Every axis moves by one step, with the sign taken from button.tag. A strictly
            // smallest dimension moves in proportion, e.g. w=1, h=3, d=3 gives (±1/3, ±1, ±1).
            // Ties leave all three axes at ±1.
            case ALL_UNIFORM:
                int w = pieceView.piece.getWidth();
                int h = pieceView.piece.getHeight();
                int d = pieceView.piece.getDepth();
                int min = Mathf.min(w, h, d);
                int max = Mathf.max(w, h, d);
                float scale = (float) min / (float) max;
                scaleDirection.set((boolean) button.tag ? 1f : -1f);
                if (w < h && w < d) {
                    scaleDirection.x *= scale;
                } else if (h < w && h < d) {
                    scaleDirection.y *= scale;
                } else if (d < w && d < h) {
                    scaleDirection.z *= scale;
                }
                break;
            case VERTICAL_UNIFORM:
                // x and y are kept equal: a vertical button copies y into x and any other copies x
                // into y. For example, local up gives (1,1,0) and a z button leaves both at 0.
                boolean uniformXY = scaleDirection.isAlmostEquals(Vector3.up)
                        || scaleDirection.isAlmostEquals(Vector3.down);
                scaleDirection.x = uniformXY ? scaleDirection.y : scaleDirection.x;
                scaleDirection.y = uniformXY ? scaleDirection.y : scaleDirection.x;
                break;
            case HORIZONTAL_UNIFORM:
                // x and z are kept equal the same way: a left or right button copies x into z and
                // the others copy z into x, e.g. (0,0,-1) becomes (-1,0,-1).
                boolean uniformXZ = scaleDirection.isAlmostEquals(Vector3.left)
                        || scaleDirection.isAlmostEquals(Vector3.right);
                scaleDirection.x = uniformXZ ? scaleDirection.x : scaleDirection.z;
                scaleDirection.z = uniformXZ ? scaleDirection.x : scaleDirection.z;
                break;
        }
        NumberPicker control = toolOptionsView.findViewById(R.id.number_picker_scale_control);
        float value = control.getValue();
        Vector3 minScale = pieceView.piece.getMinScale();
        Vector3 maxScale = pieceView.piece.getMaxScale();
        // With whole-number steps the default minimum is raised to one unit per axis. The check
        // compares references to the shared default, so a piece with its own minimum keeps it.
        if (pieceView.piece.getScaleStep() >= 1 && minScale == Piece.globalMinScale) {
            minScale = Vector3.one;
        }
        // Current size in 32-unit steps plus direction times picker value, then clamped: width 64
        // (2.0), a +x click and value 1 give 3.0.
        Vector3 newSize = new Vector3(pieceView.width, pieceView.height, pieceView.depth).multiply(0.03125f);
        newSize.add(scaleDirection.multiply(value)).clamp(minScale, maxScale);
        ContentValues newConfigData = pieceView.piece instanceof BaseConfigurablePiece
                ? (ContentValues) pieceView.getAttribute("config") : null;
        // The piece's state is saved before the config is loaded, and restoreState() below is
        // called before onScaleChange, so the two calls pair up around the dimension reads.
        if (pieceView.piece instanceof ConfigurablePiece) {
            ((ConfigurablePiece) pieceView.piece).saveState().load(newConfigData);
        }
        int actualWidth = pieceView.piece.getWidth();
        int actualHeight = pieceView.piece.getHeight();
        int actualDepth = pieceView.piece.getDepth();
        // For a configured piece the dimensions come from its config, and a zero from the config
        // falls back to the piece's own value so it is not used as a divisor.
        if (pieceView.piece instanceof BaseConfigurablePiece && pieceView.hasAttribute("config")) {
            newConfigData = (ContentValues) pieceView.getAttribute("config");
            BaseConfigurablePiece configurablePiece = (BaseConfigurablePiece) pieceView.piece;
            actualWidth = configurablePiece.getWidth(newConfigData);
            actualWidth = actualWidth == 0 ? pieceView.piece.getWidth() : actualWidth;
            actualHeight = configurablePiece.getHeight(newConfigData);
            actualHeight = actualHeight == 0 ? pieceView.piece.getHeight() : actualHeight;
            actualDepth = configurablePiece.getDepth(newConfigData);
            actualDepth = actualDepth == 0 ? pieceView.piece.getDepth() : actualDepth;
        }
        // Sizes become factors of the base dimensions: 3.0 units on a piece 32 wide gives 3, and
        // on one 64 wide gives 1.5.
        newSize.x = (newSize.x * 32) / actualWidth;
        newSize.y = (newSize.y * 32) / actualHeight;
        newSize.z = (newSize.z * 32) / actualDepth;
        if (pieceView.piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceView.piece;
            newConfigData = configurablePiece.restoreState().onScaleChange(newConfigData, newSize);
        }
        Vector3 newPosition = null;
        // Only non-uniform scaling moves the piece. It shifts by half the rounded bounding box
        // along the button's world axis: by -0.5 when extendMode matches the button's role, and
        // +0.5 otherwise.
        if (scaleMode == Piece.ScaleMode.NON_UNIFORM) {
            Vector3 boxSize = pieceView.computeBoundingBox().getSize().round();
            float directionRatio = extendMode == (boolean) button.tag ? -0.5f : 0.5f;
            newPosition = direction.abs().multiply(boxSize)
                    .multiply(directionRatio).add(object.position);
        }
        PencilTool pencil = (PencilTool) activity.tools.get("pencil");
        // The pencil tool rebuilds the piece. Its new collider becomes the active object so the
        // buttons follow the replacement, and a history entry is saved afterwards.
        setActiveObject(pencil.replace(pieceView, newConfigData, newSize, newPosition).colliderMesh);
        activity.historyManager.save(R.string.scale_tool);
    }

}
