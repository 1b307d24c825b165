/*
 * Base for pieces whose geometry comes from a loaded model file. It turns stored color entries
 * into a plain, palette-textured or reflective material, uses a skinned mesh when the geometry has
 * bone indices, and builds the matching piece subclass for a model's JSON entry. getGeometry loads
 * the model through PieceHelper and returns the cached geometry; createMaterial and createMesh
 * call it first. Colors and material flags are set through setters or copy and read when a
 * material is created, and onDestroy releases palette materials on the GL thread.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelPiece extends Piece implements BaseModelPiece {
    /**
     * When false, created materials turn off face culling so both sides of each face are drawn.
     */
    private boolean backfaceCulling = true;
    /**
     * Entries combined with the caller's color ids by PieceHelper.parseColors. When null, only the
     * first caller id is used.
     */
    protected Object[] colors;
    /**
     * When true, the parsed colors go into a DataTexture instead of setColors, and onDestroy frees
     * that material.
     */
    protected boolean usePaletteTexture = false;
    protected boolean useReflectionMaterial = false;

    public ModelPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        PieceHelper.loadModelGeometry(this);
        return cachedGeometry;
    }

    public Material createReflectionMaterial(int... colorIds) {
        // Starts from Piece's material, which must be a MeshGouraudMaterial, then adds the cube
        // reflection texture with reflectivity 0.2.
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial(colorIds);
        material.setEnvironmentTexture(helper.getCubeReflectionTexture());
        material.setReflectivity(0.2f);

        // A single id is doubled into a pair, so id 7 becomes setColors(7, 7); several ids are
        // passed unchanged.
        if (colorIds.length > 1) {
            material.setColors(colorIds);
        } else {
            material.setColors(colorIds[0], colorIds[0]);
        }

        return material;
    }

    @Override
    public Material createMaterial(int... colorIds) {
        // Loading the geometry first means the model is in place before colors and the material
        // flags are read.
        getGeometry();

        Material material;
        if (colors != null) {
            // Parsed colors feed one of three paths: the reflection material, a DataTexture built
            // with 16 as its first argument, or a plain setColors.
            int[] colors = PieceHelper.parseColors(this.colors, colorIds);
            if (useReflectionMaterial) {
                material = createReflectionMaterial(colors);
            } else {
                material = super.createMaterial();
                if (usePaletteTexture) {
                    ((MeshMaterial) material).setTexture(DataTexture.fromColors(16, colors));
                } else {
                    material.setColors(colors);
                }
            }
        } else {
            // With no stored colors, only colorIds[0] is used and any further ids are ignored.
            material = useReflectionMaterial ? createReflectionMaterial(colorIds[0]) : super.createMaterial(colorIds[0]);
        }

        if (!backfaceCulling) {
            material.setFaceCulling(Material.FaceCulling.NONE);
        }

        return material;
    }

    @Override
    public Mesh createMesh(Material material) {
        Geometry geometry = getGeometry();
        // A geometry with bone indices gets a SkinnedMesh with cull distance index 1; otherwise
        // Piece's mesh is used.
        if (!geometry.boneIndices.isEmpty()) {
            SkinnedMesh mesh = new SkinnedMesh(geometry, material);
            mesh.setCullDistanceIndex(1);
            return mesh;
        }
        return super.createMesh(material);
    }

    /**
     * Picks a subclass from the JSON "filename" prefix, checked in the order listed, and the first
     * match wins. A name that matches no prefix, or any JSONException, yields a plain ModelPiece.
     */
    protected static ModelPiece getInstance(PieceHelper helper, JSONObject json) {
        try {
            String filename = json.getString("filename");
            if (filename.startsWith("continuous_track")) {
                ContinuousTrackPiece continuousTrackPiece = new ContinuousTrackPiece(helper);
                // "elementCount" is required. If it is missing, getInt throws and the entry falls
                // back to a plain ModelPiece.
                continuousTrackPiece.setElementCount((byte) json.getInt("elementCount"));

                if (json.has("power")) {
                    continuousTrackPiece.setPower((byte) json.getInt("power"));
                }

                return continuousTrackPiece;
            } else if (filename.startsWith("vehicle_gun")) {
                VehicleGunPiece vehicleGunPiece = new VehicleGunPiece(helper);
                // "category" must name a VehicleGunPiece.Category constant.
                vehicleGunPiece.setCategory(VehicleGunPiece.Category.valueOf(json.getString("category")));
                return vehicleGunPiece;
            } else if (filename.startsWith("vehicle_wheel")) {
                VehicleWheelPiece vehicleWheelPiece = new VehicleWheelPiece(helper);

                if (json.has("power")) {
                    vehicleWheelPiece.setPower((byte) json.getInt("power"));
                }

                // An "engineForce" without "power" sets power to 10; an explicit "power" is kept.
                if (json.has("engineForce")) {
                    vehicleWheelPiece.setEngineForce((short) json.getInt("engineForce"));
                    if (!json.has("power")) {
                        vehicleWheelPiece.setPower((byte) 10);
                    }
                }

                return vehicleWheelPiece;
            } else if (filename.startsWith("land_vehicle_engine") || filename.startsWith("aerial_vehicle_engine") || filename.startsWith("sea_vehicle_engine")) {
                // VehicleEnginePiece.getInstance chooses the engine type, and power and
                // engineForce then follow the same rules as for wheels.
                VehicleEnginePiece vehicleEnginePiece = VehicleEnginePiece.getInstance(helper, json);

                if (json.has("power")) {
                    vehicleEnginePiece.setPower((byte) json.getInt("power"));
                }
                if (json.has("engineForce")) {
                    vehicleEnginePiece.setEngineForce((short) json.getInt("engineForce"));
                    if (!json.has("power")) {
                        vehicleEnginePiece.setPower((byte) 10);
                    }
                }

                return vehicleEnginePiece;
            } else if (filename.startsWith("motorcycle")) {
                return new VehiclePiece(helper);
            } else if (filename.startsWith("windshield")) {
                Windshield windshield = new Windshield(helper);
                // "perforated" is optional and defaults to false.
                windshield.setPerforated(json.optBoolean("perforated", false));

                return windshield;
            } else if (filename.startsWith("pinball_machine")) {
                return new PinballMachinePiece(helper);
            } else if (filename.startsWith("socket")) {
                return new SocketPiece(helper);
            } else if (filename.startsWith("chess_board")) {
                return new ChessBoardPiece(helper);
            } else if (filename.startsWith("horn")) {
                return new HornPiece(helper);
            } else if (filename.startsWith("foosball_table")) {
                return new FoosballTablePiece(helper);
            } else if (filename.startsWith("rotator")) {
                return new RotatorPiece(helper);
            } else if (filename.startsWith("hinge")) {
                return new HingePiece(helper);
            } else if (filename.startsWith("shock_absorber")) {
                return new ShockAbsorberPiece(helper);
            } else if (filename.startsWith("piston")) {
                return new PistonPiece(helper);
            } else if (filename.startsWith("semaphore")) {
                return new SemaphorePiece(helper);
            } else if (filename.startsWith("thruster")) {
                return new ThrusterPiece(helper);
            } else if (filename.startsWith("radio")) {
                return new RadioPiece(helper);
            }
        } catch (JSONException e) {
            // Parse errors are printed and the method falls through to a plain ModelPiece.
            e.printStackTrace();
        }

        return new ModelPiece(helper);
    }

    public void setBackfaceCulling(boolean enabled) {
        backfaceCulling = enabled;
    }

    public boolean isBackfaceCulling() {
        return backfaceCulling;
    }

    @Override
    public Piece copy(Piece piece) {
        super.copy(piece);

        ModelPiece modelPiece = (ModelPiece) piece;
        // The array is cloned, so changing a slot in one piece's array does not show in the other;
        // the entries themselves are shared.
        colors = modelPiece.colors != null ? modelPiece.colors.clone() : null;
        backfaceCulling = modelPiece.backfaceCulling;
        useReflectionMaterial = modelPiece.useReflectionMaterial;

        return this;
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        if (usePaletteTexture) {
            GLView glView = helper.getGLView();
            if (glView != null) {
                // The method reference calls getMaterial() now and only queues onDestroy for the
                // GL thread. Without a GLView nothing is queued.
                glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
            }
        }
    }

    @Override
    public void setColors(Object[] colors) {
        this.colors = colors;
    }

    @Override
    public void setUseReflectionMaterial(boolean useReflectionMaterial) {
        this.useReflectionMaterial = useReflectionMaterial;
    }

    @Override
    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    @Override
    public boolean isUseInstancedMesh() {
        String filename = getFilenameWithoutExtension();
        // Instancing needs the helper flag and one of eight exact names. For example "tree3"
        // qualifies, but "tree" or "rock3" do not.
        return helper.isUseInstancedMesh() && (filename.equals("tree3")
                || filename.equals("tree4")
                || filename.equals("tree5")
                || filename.equals("tree6")
                || filename.equals("cactus")
                || filename.equals("grass")
                || filename.equals("rock")
                || filename.equals("rock2"));
    }

    @Override
    public boolean isCanConvertToDynamic() {
        String filename = getFilenameWithoutExtension();
        // Prefix matching is broader than the instancing list: every name beginning with tree,
        // cactus or rock can convert, including "tree" and "rock3".
        return filename.startsWith("tree") || filename.startsWith("cactus") || filename.startsWith("rock");
    }
}
