/*
 * Places image stickers as projected decals on building pieces. A tap ray-casts against the
 * eligible pieces, moves a Transform2DControls gizmo onto the hit surface and creates or moves one
 * pending decal mesh. updateDecalMesh rebuilds that mesh from the shared state: gizmo position and
 * size, orientation, depth, maximum angle, colour and blend mode. The gizmo's buttons attach the
 * pending decal to the selected piece or discard it. When a REMOVE or FLIP mode is chosen, taps
 * act on decals already attached instead. onChange must activate the tool, which runs init, before
 * touch, tap or render calls do anything.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.controls.Transform2DControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.DecalGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.loaders.ImageLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;
import com.pelmerio.drawbricks.widget.ImageAdapter;

import java.util.ArrayList;

public class StickerTool extends Tool implements View.OnClickListener {
    /**
     * Projection box of the decal. x and y are copied from the gizmo size on each regeneration. z
     * is the projection depth: 16 at start, later set by the depth slider as a percentage of 160.
     */
    private final Vector3 size;
    /**
     * Rotation of the decal projector. Each placing tap resets it to look along the surface
     * normal, and each rotate press turns it a further quarter turn.
     */
    private final Quaternion orientation;
    /**
     * Index into the sticker list from DecalUtils. It picks the file for new decals and for the
     * preview image, and it is reset to 0 on each activation.
     */
    private int selectedPosition = 0;
    private int color;
    /**
     * Angle limit in degrees passed to DecalGeometry.generate. The slider keeps it between 5 and
     * 180 in steps of 5.
     */
    private short maxAngle = 90;
    private boolean showGrid;
    private Material.TextureCombine textureCombine;
    private PieceView selectedPiece;
    private Transform2DControls transform2DControls;
    /**
     * Surfaces a decal may be projected onto. The list is built on the first placing tap after
     * activation and reused until destroy sets it back to null.
     */
    private ArrayList<Object3D> collectedObjects;
    private ContentDialog dialog;
    /**
     * The decal still being edited. It stays null until a tap hits a piece, and it returns to null
     * once the decal is attached or discarded.
     */
    private Mesh decalMesh;
    private boolean initialized;
    private Mode mode;

    /**
     * Only sets defaults here; these match what onChange restores on every activation. Dialog and
     * gizmo are built later by init.
     */
    public StickerTool(MainActivity activity) {
        super(activity);
        this.initialized = false;
        this.size = new Vector3(0, 0, 16);
        this.color = Color.WHITE;
        this.showGrid = false;
        this.orientation = new Quaternion();
        this.textureCombine = Material.TextureCombine.MULTIPLY;
        this.mode = Mode.NONE;
        this.useToolOptions = true;
    }

    /**
     * Builds the sticker dialog and the gizmo at most once per activation. destroy clears
     * initialized, so the next activation builds them again.
     */
    private void init() {
        if (this.initialized) {
            return;
        }

        this.dialog = new ContentDialog(this.activity, R.layout.sticker_piece_dialog);
        ImageAdapter adapter = new ImageAdapter(this.activity, DecalUtils.getStickers(this.activity),
                "textures/sticker/");

        GridView view = this.dialog.findViewById(R.id.store_sticker_grid_view);
        // Choosing a sticker deselects the mode group so later taps go back to placing. It also
        // resets the gizmo to the 64 default, regenerates any pending decal and swaps its texture
        // through updateImageView.
        view.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
            SelectableButtonGroup sbgMode = this.toolOptionsView.findViewById(R.id.SBGMode);
            sbgMode.setSelectedPosition(-1);
            adapter.setSelectedPosition(position);
            this.selectedPosition = position;
            this.transform2DControls.size.set(64);
            this.updateDecalMesh();
            this.updateImageView();
            this.dialog.dismiss();
        });
        adapter.setSelectedPosition(this.selectedPosition);
        view.setAdapter(adapter);

        this.transform2DControls = new Transform2DControls(this.activity.getCamera());
        this.transform2DControls.setColor(ContextCompat.getColor(this.activity, R.color.colorPrimaryDark));
        // Sizes range from 16 to 256 and snap in steps of 16. collectObjects reuses minSize to
        // skip pieces too small to hold the smallest sticker.
        this.transform2DControls.minSize.set(16);
        this.transform2DControls.maxSize.set(256);
        this.transform2DControls.size.set(64);
        this.transform2DControls.setSnapToGrid(true);
        this.transform2DControls.setGridSize(16);
        this.transform2DControls.setHandleSize(24);
        this.transform2DControls.setButtonSize(12);
        // Buttons only act on a pending decal. Without one, every press is ignored.
        this.transform2DControls.setOnButtonClickListener(button -> {
            if (this.decalMesh == null) {
                return;
            }
            switch (button) {
                // attach the decal to the selected piece
                case 1:
                    // Moves the decal's vertices into the collider's local space so they are
                    // stored relative to the piece. Instanced pieces share one view mesh, so their
                    // decal is parented to the scene instead.
                    Transform.geometryToLocalSpace(this.selectedPiece.colliderMesh, this.decalMesh.getGeometry());
                    if (this.selectedPiece.useInstancedMesh) {
                        this.activity.getScene().addChild(this.decalMesh);
                    } else {
                        this.selectedPiece.viewMesh.addChild(this.decalMesh);
                    }
                    // This "decals" list is what the REMOVE and FLIP modes ray-cast against in
                    // onActionUp.
                    ArrayList<Object3D> decals = this.selectedPiece.getAttribute("decals", new ArrayList<>());
                    decals.add(this.decalMesh);
                    this.selectedPiece.updateViewMeshTransform();
                    this.transform2DControls.removeFromScene();
                    // Ownership passes to the piece here. The next tap must create a fresh mesh
                    // rather than reshape the attached one.
                    this.decalMesh = null;
                    break;
                // discard the decal
                case 2:
                    this.removeDecalMesh();
                    break;

                // remaining buttons change the decal, so regenerate it
                case 3:
                case 4:
                case 5:
                case 6:
                    this.updateDecalMesh();
                    break;
            }
        });

        this.initialized = true;
    }

    /**
     * Does nothing without a pending decal. Otherwise it pushes colour and blend mode into the
     * material and copies the gizmo's width and height into size while keeping the depth in z. It
     * then regenerates the geometry on collectedObjects from the gizmo position along orientation.
     * It is synchronized with removal, destroy and onRender, which touch the same mesh and gizmo.
     */
    private synchronized void updateDecalMesh() {
        if (decalMesh == null) {
            return;
        }

        MeshMaterial material = (MeshMaterial) this.decalMesh.getMaterial();
        material.setColor(this.color);
        material.setTextureCombine(this.textureCombine);

        DecalGeometry geometry = (DecalGeometry) this.decalMesh.getGeometry();
        this.size.x = this.transform2DControls.size.x;
        this.size.y = this.transform2DControls.size.y;
        geometry.generate(this.collectedObjects, this.transform2DControls.getPosition(),
                this.orientation, this.size, this.maxAngle);

        this.activity.render();
    }

    /**
     * Hides the gizmo even when no decal is pending, so a miss always clears the editing state.
     */
    private synchronized void removeDecalMesh() {
        this.transform2DControls.removeFromScene();
        if (this.decalMesh != null) {
            this.decalMesh.remove();
            this.decalMesh = null;
        }
        this.activity.render();
    }

    /**
     * Eligible surfaces exclude character and wheel pieces, and pieces narrower or shallower than
     * the smallest sticker, min(16, 16) = 16. A piece 8 wide is skipped. Instanced pieces add
     * their shared InstancedMesh once thanks to the contains check; other pieces add their own
     * view mesh.
     */
    private void collectObjects() {
        this.collectedObjects = new ArrayList<>();
        float diameter = Math.min(this.transform2DControls.minSize.x,
                this.transform2DControls.minSize.y);
        for (Object3D object : this.activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.width < diameter
                    || pieceView.depth < diameter
                    || pieceView.piece instanceof CharacterPiece
                    || pieceView.piece instanceof VehicleWheelPiece) {
                continue;
            }
            if (pieceView.instancedMesh != null) {
                if (!this.collectedObjects.contains(pieceView.instancedMesh)) {
                    this.collectedObjects.add(pieceView.instancedMesh);
                }
            } else {
                this.collectedObjects.add(pieceView.viewMesh);
            }
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only plain taps count, and only when the gizmo has not already consumed the gesture
        // through cancelActionSelection.
        if (!this.initialized || !this.activity.touchEvent.isTap() || this.cancelActionSelection) {
            return;
        }

        // In REMOVE or FLIP mode the activity's raycaster is tested against each piece's decal
        // list. Every piece with a hit is handled in turn, and the early return means no sticker
        // is placed in these modes.
        if (this.mode != Mode.NONE) {
            for (Object3D object : this.activity.objects) {
                if (!PieceHelper.isPiece(object)) {
                    continue;
                }
                PieceView pieceView = (PieceView) object.getTag();
                if (!pieceView.hasAttribute("decals")) {
                    continue;
                }
                ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
                RaycastHit hit = this.activity.raycaster.intersectObjects(decals);
                if (hit.hasHit) {
                    if (this.mode == Mode.REMOVE) {
                        ((Object3D) hit.object).remove();
                        decals.remove(hit.object);
                    } else if (this.mode == Mode.FLIP_X || this.mode == Mode.FLIP_Y) {
                        // Rewrites the UVs of the hit decal in place, mirroring the image
                        // horizontally for FLIP_X or vertically for FLIP_Y.
                        UVMapping.Options options = new UVMapping.Options();
                        options.flipX = this.mode == Mode.FLIP_X;
                        options.flipY = this.mode == Mode.FLIP_Y;
                        UVMapping.transform(((Object3D) hit.object).getGeometry(), options);
                    }
                    if (decals.isEmpty()) {
                        pieceView.removeAttribute("decals");
                    }
                    this.activity.render();
                }
            }
            return;
        }

        if (this.collectedObjects == null) {
            this.collectObjects();
        }

        RaycastHit hit = raycaster.intersectObjects(this.collectedObjects);
        if (hit.hasHit) {
            // A hit on a shared InstancedMesh only gives a sub-mesh index. The owning piece is
            // found by mapping each piece's subMeshId to its index and comparing it with
            // hit.objectIndex.
            if (hit.object instanceof InstancedMesh) {
                InstancedMesh instancedMesh = (InstancedMesh) hit.object;
                for (Object3D object : this.activity.objects) {
                    if (!PieceHelper.isPiece(object)) {
                        continue;
                    }
                    PieceView pieceView = (PieceView) object.getTag();
                    if (hit.object == instancedMesh && instancedMesh.indexOfSubMeshId(pieceView.subMeshId) == hit.objectIndex) {
                        this.selectedPiece = pieceView;
                        break;
                    }
                }
            } else {
                this.selectedPiece = (PieceView) ((Object3D) hit.object).getTag();
            }

            this.transform2DControls.addToScene(this.activity, this.activity.getScene());
            // The normal is rounded to 5 decimals, then rotated by the collider's rotation. The
            // gizmo and the projector (through lookAt) then both face straight out of the surface.
            this.transform2DControls.direction
                    .copy(hit.normal)
                    .round(5)
                    .applyQuaternion(this.selectedPiece.colliderMesh.quaternion);
            this.orientation.lookAt(this.transform2DControls.direction);

            // Snaps the hit point to a 16-unit grid in the surface plane, matching the gizmo's own
            // grid size of 16.
            GridHelper.snapToGrid(hit.point, this.transform2DControls.direction, 16);
            this.transform2DControls.setPosition(hit.point);

            // An existing pending decal is reused, so tapping elsewhere moves it. A new one takes
            // the current sticker, colour and blend mode.
            if (this.decalMesh == null) {
                String filename = DecalUtils.getStickerAt(this.activity, this.selectedPosition);
                this.decalMesh = DecalUtils.createMesh(this.activity, this.activity.getScene(),
                        filename, this.color, this.textureCombine);
            }

            this.updateDecalMesh();

            if (this.showGrid) {
                this.buildGrid();
            } else {
                this.removeGrid();
            }
        } else {
            // A tap that misses every surface discards the pending decal and hides the gizmo.
            this.removeDecalMesh();
        }

        this.cancelActionSelection = true;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (!this.initialized) {
            return;
        }

        this.transform2DControls.setNeedsUpdate(true);
        if (!this.transform2DControls.onTouchEvent(event)) {
            this.enableOrbitControls = false;
            this.cancelActionSelection = true;
            this.updateDecalMesh();
        }
    }

    /**
     * The preview and the texture both use the asset path textures/sticker/<name>.png. A pending
     * decal's texture is only reloaded and redrawn when that path actually differs.
     */
    private void updateImageView() {
        String imageName = DecalUtils.getStickerAt(this.activity, this.selectedPosition);
        String assetPath = "textures/sticker/" + imageName + ".png";

        Bitmap bitmap = ImageUtils.getBitmapFromAsset(this.activity, assetPath);
        ImageView imageView = this.toolOptionsView.findViewById(R.id.IVImage);
        imageView.setImageBitmap(bitmap);

        if (this.decalMesh != null) {
            this.decalMesh.setTag(imageName);

            MeshLambertMaterial material = (MeshLambertMaterial) this.decalMesh.getMaterial();
            Texture texture = material.getTexture();
            ImageLoader imageLoader = texture.getImageLoader();
            if (!imageLoader.getSource().toString().equals(assetPath)) {
                imageLoader.setSource(assetPath);
                texture.invalidate();
                this.activity.render();
            }
        }
    }

    /**
     * Releases everything tied to one activation: pending decal, gizmo, grid, dialog, selection
     * and surface list. Clearing initialized makes the next activation rebuild them.
     */
    private synchronized void destroy() {
        this.removeDecalMesh();
        this.removeGrid();

        this.dialog = null;
        this.selectedPiece = null;
        if (this.collectedObjects != null) {
            this.collectedObjects.clear();
            this.collectedObjects = null;
        }

        this.initialized = false;

        this.activity.render();
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            this.selectedPosition = 0;
            this.mode = Mode.NONE;
            this.color = Color.WHITE;
            this.showGrid = false;
            this.textureCombine = Material.TextureCombine.MULTIPLY;

            this.init();

            this.toolOptionsView.findViewById(R.id.IVImage).setOnClickListener(this);
            this.toolOptionsView.findViewById(R.id.IVColor).setOnClickListener(this);
            this.toolOptionsView.findViewById(R.id.IVRotate).setOnClickListener(this);
            this.toolOptionsView.findViewById(R.id.IVDepth).setOnClickListener(this);
            this.toolOptionsView.findViewById(R.id.IVMaxAngle).setOnClickListener(this);

            View viewGrid = this.toolOptionsView.findViewById(R.id.IVGrid);
            viewGrid.setSelected(this.showGrid);
            viewGrid.setOnClickListener(this);

            SelectableButtonGroup sbgMode = this.toolOptionsView.findViewById(R.id.SBGMode);
            sbgMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Mode.valueOf turns the selected button's tag into a mode, so each tag must
                    // be exactly NONE, REMOVE, FLIP_X or FLIP_Y. Any other tag throws
                    // IllegalArgumentException.
                    mode = Mode.valueOf(sbgMode.getSelectedTag());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    mode = Mode.NONE;
                }
            });
            sbgMode.deselectAll();

            this.updateImageView();
        } else if (oldTool == this) {
            this.destroy();
        }
    }

    @Override
    public synchronized void onRender() {
        if (!this.initialized) {
            return;
        }
        this.transform2DControls.update(true);
    }

    /**
     * Finds the grid by the name buildGrid gives it. Each child's geometry is destroyed before the
     * group is detached.
     */
    private void removeGrid() {
        Object3D object = this.activity.getScene().getChildByName("stickerGrid");
        if (object != null) {
            object.forEach(child -> {
                Geometry geometry = child.getGeometry();
                if (geometry != null) {
                    geometry.onDestroy();
                }
                return true;
            });
            object.remove();
        }
    }

    /**
     * Removes any old grid first so at most one "stickerGrid" exists. It then lays a 16-unit grid
     * in the gizmo plane over the collected surfaces.
     */
    private void buildGrid() {
        this.removeGrid();
        GridHelper.Options options = new GridHelper.Options();
        options.lineColor = 0xFFFFFF;
        options.centerLineColor = 0xFF0000;
        Object3D object = GridHelper.create(this.transform2DControls.getPosition(),
                this.transform2DControls.direction, 16, this.collectedObjects, options);
        object.setName("stickerGrid");
        this.activity.getScene().addChild(object);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.IVImage:
                this.dialog.show();
                break;

            case R.id.IVRotate:
                // Premultiplies a -90° turn about the surface normal. Four presses bring the decal
                // back to its starting rotation.
                this.orientation.premultiply(new Quaternion().setFromAxisAngle(this.transform2DControls.direction,
                        (float) -Math.PI / 2));
                this.updateDecalMesh();
                break;

            case R.id.IVColor:
                View viewGroup = LayoutInflater.from(this.activity)
                        .inflate(R.layout.colorize_popup_window, null);
                View VColor = viewGroup.findViewById(R.id.VColor);
                VColor.setBackgroundColor(this.color);

                // The palette opens a colour picker. Only a confirmed colour is stored, shown in
                // the swatch and applied to the pending decal.
                View IVPalette = viewGroup.findViewById(R.id.IVPalette);
                IVPalette.setOnClickListener(v -> {
                    ColorPicker colorPicker = new ColorPicker(this.activity);
                    colorPicker.setCurrentColor(this.color);
                    colorPicker.setOnConfirmListener((newColor) -> {
                        this.color = newColor;
                        VColor.setBackgroundColor(newColor);
                        this.updateDecalMesh();
                    });
                    colorPicker.show();
                });

                SelectableButtonGroup sbgBlendingMode = viewGroup.findViewById(R.id.SBGBlendingMode);
                sbgBlendingMode.selectViewWithTag(this.textureCombine.name());
                sbgBlendingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Blend-mode tags must match TextureCombine names. Each change is applied
                        // to the pending decal at once.
                        textureCombine = Material.TextureCombine.valueOf(sbgBlendingMode.getSelectedTag());
                        updateDecalMesh();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                AppUtils.showPopupWindow(view, viewGroup, 0, 64);
                break;

            case R.id.IVDepth:
                viewGroup = LayoutInflater.from(this.activity)
                        .inflate(R.layout.seekbar_popup_window, null);
                TextView textView = viewGroup.findViewById(R.id.TextView);
                textView.setText(R.string.depth);

                SeekBar seekBar = viewGroup.findViewById(R.id.SeekBar);
                seekBar.setMinValue(5);
                seekBar.setMaxValue(100);
                seekBar.setStep(5);
                seekBar.setSuffix("%");
                // The slider shows depth as a percentage of 160 units. The starting 16 shows as
                // 10%, and 50% gives 80. The new depth is only used at the next regeneration.
                seekBar.setOnValueChangeListener((sb, value) -> this.size.z = value / 100 * 160);
                seekBar.setValue(this.size.z / 160 * 100);

                AppUtils.showPopupWindow(view, viewGroup);
                break;

            case R.id.IVMaxAngle:
                viewGroup = LayoutInflater.from(this.activity)
                        .inflate(R.layout.seekbar_popup_window, null);
                textView = viewGroup.findViewById(R.id.TextView);
                textView.setText(R.string.maximum_angle);

                seekBar = viewGroup.findViewById(R.id.SeekBar);
                seekBar.setMinValue(5);
                seekBar.setMaxValue(180);
                seekBar.setStep(5);
                seekBar.setSuffix("\u00ba");
                // Slider values from 5 to 180 are stored as whole degrees. The starting value is
                // 90.
                seekBar.setOnValueChangeListener((sb, value) -> this.maxAngle = (short) (int) value);
                seekBar.setValue(this.maxAngle);

                AppUtils.showPopupWindow(view, viewGroup);
                break;

            case R.id.IVGrid:
                // Toggles the stored flag from the button state. Grid removal and rebuilding are
                // deferred to the start of the next drawn frame, and a grid is only built while a
                // decal is pending.
                view.setSelected(!this.showGrid);
                this.showGrid = view.isSelected();
                this.activity.getRenderer().runOnBeginDrawFrame(() -> {
                    this.removeGrid();
                    if (this.showGrid && this.decalMesh != null) {
                        this.buildGrid();
                    }
                });
                this.activity.render();
                break;
        }
    }

    /**
     * NONE places stickers; the other values edit attached decals. Their names double as the mode
     * button tags.
     */
    private enum Mode {
        NONE, REMOVE, FLIP_X, FLIP_Y
    }
}
