/*
 * Builds an aerial engine piece whose body and blades come from an OBJ model, with blade count and
 * length overridable per piece through the "blade_count" and "blade_size" keys. getGeometry loads
 * the model once, splitting its objects into markers, a blade mesh and a body mesh, then serves
 * one combined geometry per count/size pair from an LRU cache keyed by hashValue and filled by
 * createGeometry. The same blade rules drive the colliders, the reported width, height and depth,
 * and the engine force. Jet engines skip all blade handling and instead register with one jet
 * animation shared per control.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.animation.JetEnginePieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

import java.util.ArrayList;

public class AerialVehicleEnginePiece extends VehicleEnginePiece implements PieceAnimationListener, CreateColliderShapeListener {

    public enum Category {
        /**
         * Engine with rotating propellers.
         */
        PROPELLER_ENGINE,
        /**
         * Engine with rotating main rotor.
         */
        MAIN_ROTOR,
        /**
         * Jet engines
         */
        JET_ENGINE
    }

    /**
     * Null means the category default: getBladeCount falls back to 3 for propellers, 4 for main
     * rotors and 0 otherwise, and bladeSize is derived from the Blade marker when getGeometry
     * first loads the model.
     */
    private Byte bladeCount;
    private Byte bladeSize;
    /**
     * Mesh built from the model objects named Blade*, filled by getGeometry and cloned once per
     * blade in createGeometry.
     */
    private Geometry bladeGeometry;

    protected Category category = Category.PROPELLER_ENGINE;

    public AerialVehicleEnginePiece(PieceHelper helper) {
        super(helper);
    }

    public byte getBladeCount() {
        return bladeCount != null ? bladeCount :
                category == Category.PROPELLER_ENGINE ? (byte) 3 :
                        category == Category.MAIN_ROTOR ? (byte) 4 :
                                (byte) 0;
    }

    public void setBladeCount(byte bladeCount) {
        this.bladeCount = bladeCount;
    }

    /**
     * Stays 0 until a size is set or derived from the model; a size of 0 turns off blade resizing
     * in createGeometry and createColliderShape.
     */
    public byte getBladeSize() {
        return bladeSize != null ? bladeSize : 0;
    }

    public void setBladeSize(byte bladeSize) {
        this.bladeSize = bladeSize;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, final PieceView pieceView, final Runnable callback) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.aerial_vehicle_engine_piece_dialog);

        final SeekBar seekBar = dialog.findViewById(com.jbstudio.dndroid.R.drawable.notification_bg_low_pressed);
        final CheckBox invertBox = dialog.findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_bg_feedback_textview_color);
        final NumberPicker bladeSizePicker = dialog.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_detection_left_extend_bg);
        final NumberPicker bladeCountPicker = dialog.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_dark_common_retry);

        // The slider works in tenths: a power of 1.5 shows as 15 and is stored back as 15 / 10f.
        seekBar.setValue(values.getFloat("power") * 10);
        invertBox.setChecked(values.getBoolean("invert"));

        final LinearLayout bladePropertiesLayout = dialog.findViewById(com.anythink.sdk.core.R.drawable.anythink_video_common_full_while_star);
        // Blade controls stay hidden for jet engines, which have no blades.
        bladePropertiesLayout.setVisibility(View.GONE);

        if (category == Category.PROPELLER_ENGINE || category == Category.MAIN_ROTOR) {
            bladePropertiesLayout.setVisibility(View.VISIBLE);

            // Propeller blade lengths range over 2..4 size steps, main rotor blades over 6..12.
            if (category == Category.PROPELLER_ENGINE) {
                bladeSizePicker.setMinValue(2);
                bladeSizePicker.setMaxValue(4);
            } else if (category == Category.MAIN_ROTOR) {
                bladeSizePicker.setMinValue(6);
                bladeSizePicker.setMaxValue(12);
            }

            // A missing key shows the piece's default count or size.
            bladeCountPicker.setValue(values.getInt("blade_count", getBladeCount()));
            bladeSizePicker.setValue(values.getInt("blade_size", getBladeSize()));
        }

        dialog.setOnConfirmListener(dialog1 -> {
            values.put("power", seekBar.getValue() / 10f);
            values.put("invert", invertBox.isChecked());

            // Blade data
            if (category == Category.PROPELLER_ENGINE || category == Category.MAIN_ROTOR) {
                // Blade count
                values.remove("blade_count");
                // Blade keys are removed and written back only when they differ from the defaults.
                // hashValue and createGeometry resolve a missing key to the same default, so a
                // default choice and no override share one cache entry.
                int bladeCount = (int) bladeCountPicker.getValue();
                if (bladeCount != this.getBladeCount()) {
                    values.put("blade_count", bladeCount);
                }
                // Blade size
                values.remove("blade_size");
                int bladeSize = (int) bladeSizePicker.getValue();
                if (bladeSize != this.getBladeSize()) {
                    values.put("blade_size", bladeSize);
                }
            }

            // The callback runs only after the new values are stored.
            if (callback != null) {
                callback.run();
            }

            return true;
        });

        return dialog;
    }

    @Override
    public Vector3 getForwardAxis(PieceView pieceView) {
        // The config attribute is optional; without it the axis is never inverted.
        ContentValues config = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;

        // Main rotors push along the up axis and the other categories along forward; the invert
        // flag flips the direction.
        Vector3 forwardAxis = category == Category.MAIN_ROTOR ? Vector3.up.clone() : Vector3.forward.clone();
        if (config != null && config.getBoolean("invert")) {
            forwardAxis.negate();
        }

        return forwardAxis;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Re-places the piece through the pencil tool with the edited values and its current scale
        // before the base class handles the change.
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, values, (Vector3) pieceView.getAttribute("scale"));
        super.onConfigChanged(pieceView);
    }

    @Override
    public int calculateEngineForce(PieceView pieceView) {
        int engineForce = super.calculateEngineForce(pieceView);

        ContentValues config = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
        if (config != null && config.containsKey("blade_size")) {
            // Longer blades raise the force and shorter ones never lower it: with default size 3,
            // a configured 4 gives 4 / 3 * 0.85 ≈ 1.13, while 2 gives 0.57 and max keeps 1. The
            // compound assignment truncates the product back to int.
            engineForce *= Math.max(1f, (float) config.getInt("blade_size") / getBladeSize() * 0.85f);
        }

        return engineForce;
    }

    @Override
    public Geometry createGeometry() {
        int bladeCount = values != null && values.containsKey("blade_count") ? values.getInt("blade_count") : getBladeCount();
        int bladeSize = values != null && values.containsKey("blade_size") ? values.getInt("blade_size") : getBladeSize();

        // getGeometry must already have filled cachedGeometry and bladeGeometry, which holds when
        // this runs through geometryCache.
        Geometry geometry = cachedGeometry.clone();
        geometry.setGroups(new float[]{0});

        for (int i = 0; i < bladeCount; i++) {
            // Blades are spaced evenly around the hub: 3 blades sit at 0, 2π/3 and 4π/3 radians.
            float angle = i / (float) bladeCount * 2 * (float) Math.PI;
            Geometry blade = bladeGeometry.clone();

            if (bladeSize > 0) {
                // Each clone is stretched along the unrotated blade axis before it is turned into
                // place.
                resizeBladeVertices(blade.vertices.array(), blade.groups.array(), bladeSize);
            }

            // Propeller blades turn around Z, in the XY plane; main rotor blades turn around Y, in
            // the XZ plane.
            if (category == Category.PROPELLER_ENGINE) blade.rotateZ(angle);
            else if (category == Category.MAIN_ROTOR) blade.rotateY(angle);

            // Add the blade
            geometry.merge(blade);
        }

        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        // Jet engines use the base geometry unchanged.
        if (category != Category.PROPELLER_ENGINE && category != Category.MAIN_ROTOR) {
            return super.getGeometry();
        }

        // The model is parsed only once per piece; later calls reuse the body, blade mesh and
        // markers.
        if (cachedGeometry == null) {
            markers = new ArrayList<>();

            final Geometry modelGeometry = new Geometry();
            bladeGeometry = new Geometry();

            OBJLoader.load(helper.context, "models/model/" + filename, new OBJLoader.OnObjectCreationListener() {
                @Override
                public Object3D onFinalizeObject(OBJParserState state, RawObject object) {
                    // Marker* objects are kept as vertex markers, Blade* objects fill the blade
                    // mesh, and the object named Model becomes the body.
                    if (object.name.startsWith("Marker")) {
                        markers.add(new Marker(object.name, object.vertices));
                    } else if (object.name.startsWith("Blade")) {
                        object.createGeometry(bladeGeometry);
                    } else if (object.name.equals("Model")) {
                        object.createGeometry(modelGeometry);
                    }
                    return null;
                }
            });

            if (category == Category.PROPELLER_ENGINE || category == Category.MAIN_ROTOR) {
                // Without an explicit size, the default comes from the Blade marker's bounding
                // box: the largest side divided by the 32-unit step, so a 96-unit marker gives
                // size 3.
                if (bladeSize == null) {
                    Marker marker = getMarkerByName("Blade");
                    Box3 bounding = new Box3().setFromArray(marker.vertices);
                    Vector3 size = bounding.getSize();
                    bladeSize = (byte) ((int) Mathf.max(size.x, size.y, size.z) / 32);
                }
            }

            cachedGeometry = modelGeometry;
        }

        // Returns one geometry per count/size key, such as "3-2", built on a cache miss.
        return geometryCache.get(hashValue(values));
    }

    /**
     * Holds up to 100 blade variants. create builds a missing entry from the piece's current
     * values, the same values getGeometry used to compute the key.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @Override
        protected Geometry create(String key) {
            return createGeometry();
        }
    };

    @Override
    public String hashValue(ContentValues values) {
        if (category != Category.PROPELLER_ENGINE && category != Category.MAIN_ROTOR) {
            return null;
        }
        int bladeCount = values != null && values.containsKey("blade_count") ? values.getInt("blade_count") : getBladeCount();
        int bladeSize = values != null && values.containsKey("blade_size") ? values.getInt("blade_size") : getBladeSize();

        // Count and size fully decide the blade geometry, so they form the key.
        return bladeCount + "-" + bladeSize;
    }

    private void resizeBladeVertices(float[] vertices, float[] groups, float size) {
        // Each blade size step adds 32 units of length.
        final float NUB_GAP = 32f;

        // prevSize is the blade length at the default size and nextSize the requested length; when
        // they are equal the vertices are left as they are.
        int prevSize = getBladeSize() * (int) NUB_GAP;
        float nextSize = size * NUB_GAP;

        if ((float) prevSize == nextSize) {
            return;
        }

        float head = 0;

        // For propellers, the Y extent of the group-0 vertices is measured as the head height;
        // groups holds one id per vertex. The collider path passes null, so it measures no head.
        if (this.category == Category.PROPELLER_ENGINE && groups != null) {
            Box3 box = new Box3();
            Vector3 vector = new Vector3();

            for (int i = 0; i < groups.length; i++) {
                if (groups[i] == 0) {
                    box.expand(vector.fromArray(vertices, i * 3));
                }
            }

            Vector3 size2 = box.getSize();

            head = size2.y;
        }

        Vector3 center = new Vector3();
        Box3.getCenter(vertices, center);

        // Only Y (propellers) or Z (main rotors) changes; X is kept.
        for (int i = 0; i < vertices.length; i += 3) {
            float y = vertices[i + 1];
            float z = vertices[i + 2];

            if (this.category == Category.PROPELLER_ENGINE) {
                // The head band at the tip, from prevSize - head with 1 unit of slack, moves out
                // by the length difference, and everything below is stretched to meet it. With
                // prevSize 96, head 16 and nextSize 128, startY is 80 and the scale 1.4, so y 90
                // becomes 122 and y 40 becomes 56.
                if (head > 0) {
                    float startY = (float) prevSize - head;
                    float scaleY = (nextSize - head) / startY;
                    if (y >= startY - 1) y += nextSize - (float) prevSize;
                    else y *= scaleY;
                } else {
                    // Without a head, each vertex at or past the center Y is shifted out by the
                    // length difference, which stretches the middle.
                    if (y >= center.y) {
                        y += nextSize - (float) prevSize;
                    }
                }
            } else if (this.category == Category.MAIN_ROTOR) {
                // Main rotor blades lie along Z, so their outer half is pushed out along Z.
                if (z >= center.z) {
                    z += nextSize - (float) prevSize;
                }
            }

            vertices[i + 1] = y;
            vertices[i + 2] = z;
        }
    }

    @Override
    public void onCreateAnimation(VehicleControlManager vehicleControlManager, VehicleControl control, PieceView pieceView) {
        // Configure the animation for the jet engine
        if (category == Category.JET_ENGINE) {
            // All jet pieces on a control share one JetEnginePieceAnimation, which is created and
            // initialised only when the control has none yet.
            JetEnginePieceAnimation animation = null;

            for (PieceAnimation availableAnimation : control.pieceAnimations) {
                if (availableAnimation instanceof JetEnginePieceAnimation) {
                    animation = (JetEnginePieceAnimation) availableAnimation;
                    break;
                }
            }

            if (animation == null) {
                animation = new JetEnginePieceAnimation(control);
                animation.setActivity(helper.getActivity());

                control.pieceAnimations.add(animation.init());
            }

            animation.add(pieceView);
        }
    }

    @Override
    public void onRemoveAnimation(VehicleControlManager vehicleControlManager, VehicleControl control, PieceView pieceView) {
        // The piece is removed from each jet animation on the control.
        if (category == Category.JET_ENGINE) {
            for (PieceAnimation animation : control.pieceAnimations) {
                if (animation instanceof JetEnginePieceAnimation) {
                    ((JetEnginePieceAnimation) animation).remove(pieceView);
                }
            }
        }
    }

    @Override
    public ColliderShape createColliderShape(PieceView pieceView) {
        // Jet engines return no collider from here.
        if (category != Category.PROPELLER_ENGINE && category != Category.MAIN_ROTOR) {
            return null;
        }

        // Per-piece config overrides win over the defaults.
        ContentValues config = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
        int bladeCount = getBladeCount();
        int bladeSize = getBladeSize();

        // Blade count and size overrides
        if (config != null) {
            if (config.containsKey("blade_count")) {
                bladeCount = config.getInt("blade_count");
            }
            if (config.containsKey("blade_size")) {
                bladeSize = config.getInt("blade_size");
            }
        }

        Geometry geometry = new Geometry();
        QuickHull quickHull = new QuickHull();
        Marker marker = getMarkerByName("Blade");

        // Holds one convex shape per blade; any shapes built from the markers are appended later.
        Shape[] shapes = new Shape[bladeCount];
        // The matrix is reused: it is first set to the piece scale, then overwritten by the blade
        // rotation.
        float[] matrix = Matrix4.getInstance();

        Vector3 scale2 = pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale") : null;

        for (int i = 0; i < bladeCount; i++) {
            float angle = i / (float) bladeCount * 2 * (float) Math.PI;
            // Each blade starts from a copy of the Blade marker, so the marker's own vertices stay
            // unchanged.
            float[] vertice = marker.vertices.clone();

            // Blade size
            if (bladeSize > 0) {
                // Resizing runs before scaling because size steps are measured in unscaled model
                // units; the null groups select the headless stretch.
                resizeBladeVertices(vertice, null, bladeSize);
            }

            if (scale2 != null) {
                Matrix4.makeScale(matrix, scale2.x, scale2.y, scale2.z);
                Matrix4.applyToVector3Array(matrix, vertice, 0, vertice.length);
            }

            if (category == Category.PROPELLER_ENGINE) {
                Matrix4.makeRotationZ(matrix, angle);
            } else if (category == Category.MAIN_ROTOR) {
                Matrix4.makeRotationY(matrix, angle);
            }

            // Turns the blade into its slot using the same angles as createGeometry.
            Matrix4.applyToVector3Array(matrix, vertice, 0, vertice.length);

            // Computes the convex hull of the blade vertices.
            quickHull.compute(vertice);

            // The hull becomes the blade's physics shape, and its mesh is merged into the collider
            // geometry.
            shapes[i] = new PolyhedronShape(quickHull.getVertices(), quickHull.getFaces(false));

            geometry.merge(quickHull.getGeometry(false));
        }

        // Shapes from the piece's markers follow the blade hulls when there are any.
        Shape[] shapes2 = ColliderShape.createColliderShapesFromMarkers(pieceView, geometry);
        if (shapes2 != null) {
            shapes = ArrayUtils.addAll(shapes, shapes2);
        }

        return new ColliderShape(colliderType, geometry, shapes);
    }

    @Override
    public short getWidth(ContentValues values) {
        if (category != Category.PROPELLER_ENGINE && category != Category.MAIN_ROTOR) {
            return 0;
        }
        // Blades reach both ways from the hub, so the span is twice the blade length: blade_size 3
        // gives 3 * 2 * 32 = 192. Without the key, or for jets, the width is 0.
        return (short) (values.getInt("blade_size", 0) * 2 * 32);
    }

    @Override
    public short getHeight(ContentValues values) {
        // Propellers spin in the XY plane, so they span height as well as width; main rotors span
        // depth instead.
        return category == Category.PROPELLER_ENGINE ? (short) (values.getInt("blade_size", 0) * 2 * 32) : 0;
    }

    @Override
    public short getDepth(ContentValues values) {
        return category == Category.MAIN_ROTOR ? (short) (values.getInt("blade_size", 0) * 2 * 32) : 0;
    }

    @Override
    public boolean canScale(ContentValues values) {
        // A piece with an explicit blade size cannot be scaled.
        return !values.containsKey("blade_size");
    }

    @Override
    public String getAllowedVehicleClass() {
        return "AerialVehicle";
    }

}
