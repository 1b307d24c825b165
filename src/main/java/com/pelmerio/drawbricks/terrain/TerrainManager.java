/*
 * Builds and runs a heightfield terrain scene: a terrain mesh with a banded terrain material, a
 * flat textured ground plane beneath it, and, when requested, an animated water mesh with an
 * underwater post-process pass. The base constructor creates these scene objects, the heightmap
 * constructors fill the terrain geometry and register it with the activity, and generate() swaps
 * in procedurally generated heights. scatterMeshes places cached OBJ model geometry on suitable
 * terrain vertices under a child container named "scatterMeshes", which
 * getScatterMeshesAsJSONArray serializes and loadScatterMeshes turns back into pieces. update()
 * runs per frame and destroy() tears everything down; both are synchronized and share the
 * destroyed flag.
 */
package com.pelmerio.drawbricks.terrain;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.MapGenerator;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.TerrainMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.postprocessing.UnderwaterPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class TerrainManager {

    /**
     * Evaluates to 196608; the ground and water planes are built twice this wide.
     */
    public static final int WORLD_SIZE = 65536 * 3;
    public static final short WATER_HEIGHT = 1200;
    public static final short GROUND_HEIGHT = 530;
    /**
     * Samples per side of the square height map; flat arrays hold 129 * 129 = 16641 heights in
     * row-major order with z as the row, so index = z * 129 + x.
     */
    public static final short HEIGHT_MAP_SIZE = 129;
    public static final short ELEMENT_SIZE = 512;
    public static final short MAX_HEIGHT = 12000;
    /**
     * Number of colour layers copied back by getColors; colour arrays passed in need at least five
     * entries, with an optional sixth for the water.
     */
    public static final byte LAYER_COUNT = 5;

    private final AppCompatActivity activity;
    private final Mesh terrainMesh;
    private final Mesh groundMesh;

    private final TerrainMaterial terrainMaterial;
    private final WaterMesh waterMesh;
    private final WaterMaterial waterMaterial;
    private final Object3D waterSurface;
    private final UnderwaterPass underwaterPass;

    @Nullable
    private Body body;

    /**
     * Public so callers can configure the generator before calling generate().
     */
    public final MapGenerator mapGenerator = new MapGenerator();

    /**
     * Scratch vector reused by update() so no vector is allocated each frame.
     */
    private final Vector3 cameraPosition = new Vector3();

    private boolean destroyed = false;
    private int elementSize = 512;
    private int maxHeight = TerrainManager.MAX_HEIGHT;

    /**
     * Parsed model geometry cached by OBJ filename, filled lazily by getModelGeometry.
     */
    protected final ArrayAssoc<Geometry> modelGeometries = new ArrayAssoc<>();

    /**
     * colors must have at least five entries; with water enabled the scene must already contain a
     * Light named "PrimaryLight", because its position and colour feed the water shading.
     */
    public TerrainManager(AppCompatActivity activity, GLRenderer renderer, int[] colors, boolean water) {
        this.activity = activity;
        Scene scene = renderer.getScene();

        terrainMesh = new Mesh();
        terrainMesh.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        scene.addChild(terrainMesh);

        // Integer division, so the height modifier is 12000 / 375 = 32.
        mapGenerator.setHeightMod(TerrainManager.MAX_HEIGHT / 375);
        mapGenerator.setEasing(Easing.quartEaseOut);

        // One plane geometry instance is shared by the water surface object and the ground mesh.
        PlaneGeometry geometry = new PlaneGeometry(WORLD_SIZE * 2f, WORLD_SIZE * 2f, 8, 8);
        if (water) {
            waterMaterial = new WaterMaterial(activity, true);
            waterMaterial.setFaceCulling(Material.FaceCulling.NONE);
            waterMaterial.setColor(colors.length > 5 ? colors[5] : 0x25AEE4);
            waterMaterial.setTextureScale(32f);
            waterMaterial.setOpacity(0.9f);
            waterMaterial.setFoamStrength(0.004f);
            Light primaryLight = (Light) scene.getChildByName("PrimaryLight");
            waterMaterial.setSunDirection(primaryLight.position);
            waterMaterial.setSunColor(primaryLight.getColor());
            waterMaterial.setFog(true);

            waterMesh = new WaterMesh(WORLD_SIZE * 2f, 128, waterMaterial, renderer);
            waterMesh.setWaveHeight(96f);
            waterMesh.position.y = WATER_HEIGHT;
            waterMesh.addIslandObject(terrainMesh);
            scene.addChild(waterMesh);

            underwaterPass = new UnderwaterPass();
            // Tinted to match the water, but not added here; update() adds and removes it each
            // frame.
            underwaterPass.setColor(waterMaterial.getColor());

            // Not added to the scene; the heightmap constructor registers it in the activity's
            // object list, and destroy removes it again.
            waterSurface = new Object3D();
            waterSurface.setGeometry(geometry);
            waterSurface.position.y = WATER_HEIGHT;
        } else {
            // Without water these stay null; update() and getSubmergedFactor check waterMesh, and
            // the getters simply return null.
            waterMaterial = null;
            waterMesh = null;
            waterSurface = null;
            underwaterPass = null;
        }

        terrainMaterial = new TerrainMaterial();
        terrainMaterial.setShading(Material.Shading.GOURAUD);
        terrainMaterial.setSpecularColor(0x404040);
        terrainMaterial.setShininess(30f);
        terrainMaterial.setFlatShading(true);
        terrainMaterial.setFog(true);
        // Five bands start at normalized heights 0, 0.14, 0.22, 0.38 and 0.68, each with a blend
        // of 0.08; getColors reads layers 0 to 4, and scatterMeshes uses the start heights of
        // layers 1 and 3 as its elevation window.
        terrainMaterial.addLayer(colors[0], 0.000f, 0.08f);
        terrainMaterial.addLayer(colors[1], 0.140f, 0.08f);
        terrainMaterial.addLayer(colors[2], 0.220f, 0.08f);
        terrainMaterial.addLayer(colors[3], 0.380f, 0.08f);
        terrainMaterial.addLayer(colors[4], 0.680f, 0.08f);
        terrainMaterial.addLayer(colors[3], 36, 0.3f);
        terrainMesh.setMaterial(terrainMaterial);

        // One mask texture is shared by the terrain material and the ground material.
        Texture maskTexture = new Texture(activity, R.drawable.terrain_mask);
        maskTexture.setFormat(Format.RGB8);
        maskTexture.setWrapMode(WrapMode.REPEAT);
        terrainMaterial.setMaskTexture(maskTexture);

        MeshLambertMaterial material = new MeshLambertMaterial(colors[0]);
        material.setFog(true);
        material.setTexture(maskTexture);
        // Rotates the plane by -π/2 about X so it lies horizontal.
        geometry.rotateX(-1.5707964f);

        groundMesh = new Mesh(geometry, material);
        // Ground sits at 530, below the water level of 1200.
        groundMesh.position.y = GROUND_HEIGHT;
        scene.addChild(groundMesh);
    }

    /**
     * Delegates with resetControls set to true, then rebuilds any saved scatter pieces once the
     * terrain exists.
     */
    public TerrainManager(MainActivity activity, int[] heightMap, int[] colors, int elementSize, int maxHeight, boolean water, JSONArray scatterMeshes) {
        this(activity, heightMap, colors, elementSize, maxHeight, water, true);

        loadScatterMeshes(activity, scatterMeshes);
    }

    /**
     * heightMap needs at least 129 * 129 values in z-major order; they are transposed into
     * map[x][z] for HeightfieldGeometry.
     */
    public TerrainManager(MainActivity activity, int[] heightMap, int[] colors, int elementSize, int maxHeight, boolean water, boolean resetControls) {
        this(activity, activity.getRenderer(), colors, water);

        this.elementSize = elementSize;
        this.maxHeight = maxHeight;

        float[][] map = new float[HEIGHT_MAP_SIZE][HEIGHT_MAP_SIZE];
        for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
            for (int z = 0; z < HEIGHT_MAP_SIZE; z++) {
                map[x][z] = heightMap[z * HEIGHT_MAP_SIZE + x];
            }
        }

        // Replaces the editor grid with the terrain; destroy sets the world size back to 0 and
        // restores the grid.
        activity.getVisualGrid().removeFromScene();
        activity.setWorldSize(116608);

        if (resetControls) {
            OrbitControls orbitControls = activity.getOrbitControls();
            if (orbitControls != null) {
                orbitControls.reset();
            }
        }

        // The minimum comes from the actual data and the maximum from the argument, so the layer
        // start fractions are measured against maxHeight.
        HeightfieldGeometry geometry = new HeightfieldGeometry(map, elementSize);
        this.terrainMaterial.setMinHeight(geometry.helper.getMinHeight());
        this.terrainMaterial.setMaxHeight(maxHeight);
        this.terrainMaterial.setTextureScale(elementSize / 64f);
        this.terrainMaterial.getMaskTexture().scale.set(47.627907f);
        this.terrainMesh.setGeometry(geometry);
        // The terrain mesh and, with water, the water surface go into the activity's object list;
        // destroy removes both.
        activity.objects.add(terrainMesh);

        if (water) {
            activity.objects.add(waterSurface);
        }
        activity.render();

        // Shows the sculpt-tool view; destroy hides it again.
        setTerrainSculptToolVisibility(true);
    }

    /**
     * Uses the current maxHeight and elementSize and frees the old geometry before replacing it;
     * scatter meshes already placed are left as they are.
     */
    public void generate() {
        this.mapGenerator.setMaxHeight(maxHeight);
        float[][] map = this.mapGenerator.generateHeightMap(HEIGHT_MAP_SIZE);

        Geometry oldGeometry = this.terrainMesh.getGeometry();
        if (oldGeometry != null) {
            oldGeometry.onDestroy();
        }
        HeightfieldGeometry geometry = new HeightfieldGeometry(map, this.elementSize);

        this.terrainMaterial.setMinHeight(geometry.helper.getMinHeight());
        this.terrainMaterial.setMaxHeight(this.maxHeight);
        this.terrainMaterial.setTextureScale(this.elementSize / 64f);
        this.terrainMaterial.getMaskTexture().scale.set(47.627907f);
        this.terrainMesh.setGeometry(geometry);
    }

    public void scatterMeshes(ScatterElement[] scatterElements) {
        // Works on a copy so removing elements never alters the caller's array.
        scatterElements = scatterElements.clone();

        for (int i = scatterElements.length - 1; i >= 0; i--) {
            if (scatterElements[i].amount < 0.00001f) {
                scatterElements = ArrayUtils.remove(scatterElements, i, 1);
            }
        }
        // With no usable element the method returns before the old container is removed, so
        // earlier scatter meshes remain.
        if (scatterElements.length == 0) {
            return;
        }

        // Cast requires the terrain to already hold heightfield geometry from a constructor or
        // generate().
        HeightfieldGeometry heightfieldGeometry = (HeightfieldGeometry) this.terrainMesh.getGeometry();

        // Replaces any previous container so repeated calls do not pile meshes up.
        this.terrainMesh.removeChild(this.terrainMesh.getChildByName("scatterMeshes"));
        Object3D container = new Object3D();
        container.setName("scatterMeshes");
        this.terrainMesh.addChild(container);

        // The local maxHeight shadows the field. With a field maxHeight of 12000 the window is
        // 0.14 * 12000 = 1680 up to 0.38 * 12000 = 4560; the vertex must also lie above the water
        // and at or below maxHeight * elevation.
        float minHeight = terrainMaterial.getLayerAt(1).startHeight * maxHeight;
        float maxHeight = terrainMaterial.getLayerAt(3).startHeight * this.maxHeight;

        short[] models = new short[] { 0, 90, 180, 270 };
        // Receives the grid indices of each vertex from getIndexAt.
        short[] indexes = new short[2];

        Vector3 v = new Vector3();
        int vc = heightfieldGeometry.vertices.count();
        for (int i = 0; i < vc; i++) {
            // Each vertex draws one element uniformly, so every element is tested against roughly
            // its share of the vertices.
            ScatterElement element = scatterElements[Mathf.randomInt(0, scatterElements.length - 1)];
            // Math.random() > 1 - amount passes with probability amount; for example, amount 0.3
            // places a mesh on about 30% of qualifying vertices.
            float random = 1f - element.amount;

            float px = heightfieldGeometry.vertices.getX(i),
                    py = heightfieldGeometry.vertices.getY(i),
                    pz = heightfieldGeometry.vertices.getZ(i);

            // Slope in degrees between the vertex normal and up, so 0 is flat ground and 90 is a
            // vertical face.
            float angle = Mathf.toDegrees(v.fromArrayBuffer(heightfieldGeometry.normals, i).angleTo(Vector3.up));
            heightfieldGeometry.helper.getIndexAt(px, pz, indexes);

            boolean show = false;
            // The first use of a model parses its OBJ file; later uses read the cache.
            Geometry geometry = getModelGeometry(element.name + ".obj");
            if (geometry != null && py >= minHeight && py < maxHeight && py > WATER_HEIGHT && py <= this.maxHeight * element.elevation) {
                show = angle <= element.maxSlope;
            }
            if (show) {
                // Besides the random test, only vertices whose two grid indices are both multiples
                // of 4 are used, which keeps placements spread apart.
                if (Math.random() > random && indexes[0] % 4 == 0 && indexes[1] % 4 == 0) {
                    MeshGouraudMaterial material = new MeshGouraudMaterial();
                    material.setSpecularColor(0x606060);
                    material.setShininess(30f);
                    material.setColors(element.primaryColor, element.secondaryColor);

                    // With canScale the height grows by 0 to 9 steps of 32. For example, a rounded
                    // height of 64 plus 3 steps gives sizeY 160, a uniform scale of 2.5 and a y
                    // position of py + 80.
                    Vector3 size = geometry.getBoundingBox().getSize().round();
                    float sizeY = size.y + (element.canScale ? Mathf.floor((float) (Math.random() * 10)) * 32 : 0);
                    Mesh mesh = new Mesh(geometry, material);
                    mesh.setName(element.name);
                    mesh.scale.set(sizeY / size.y);
                    mesh.position.set(px, py + (sizeY / 2f), pz);

                    if (element.canRotate) {
                        float radians = Mathf.toRadians(models[Mathf.randomInt(0, models.length - 1)]);
                        // The radians are stored as the tag so getScatterMeshesAsJSONArray can
                        // write them as "rot".
                        mesh.setTag(radians);
                        mesh.quaternion.setFromAxisAngle(Vector3.up, radians);
                    }

                    container.addChild(mesh);
                }
            }
        }
    }

    public TerrainMaterial getTerrainMaterial() {
        return terrainMaterial;
    }

    public WaterMaterial getWaterMaterial() {
        return waterMaterial;
    }

    public Mesh getTerrainMesh() {
        return terrainMesh;
    }

    public Mesh getGroundMesh() {
        return groundMesh;
    }

    public WaterMesh getWaterMesh() {
        return waterMesh;
    }

    public Object3D getWaterSurface() {
        return waterSurface;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(@Nullable Body body) {
        this.body = body;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * The underwater pass is removed on every call and re-added only in character mode while the
     * camera is below the water surface, so it stays on only while that holds. Water animation
     * freezes outside character mode or while the character control is paused.
     */
    public synchronized void update(float deltaTime) {
        if (!destroyed && waterMesh != null && waterMesh.isVisible()) {
            if (activity instanceof MainActivity) {
                GLRenderer renderer = ((MainActivity) activity).getRenderer();
                renderer.getPostProcessManager().removePass(underwaterPass);

                MainActivity mainActive = (MainActivity) activity;
                if (mainActive.isCharacterControlMode()) {
                    CharacterControl characterControl = mainActive.getCharacterControl();

                    waterMesh.update(characterControl.isPaused() ? 0f : deltaTime);

                    renderer.getCamera().getWorldPosition(cameraPosition);
                    // The lower bound also keeps the pass off when the camera is at or below y =
                    // 0.
                    if (cameraPosition.y > 0.00001f && cameraPosition.y < waterMesh.position.y) {
                        renderer.getPostProcessManager().addPass(underwaterPass);
                    }
                } else {
                    waterMesh.update(0);
                }
            } else {
                waterMesh.update(deltaTime);
            }
        }
    }

    /**
     * Returns 1 with no water or when the box bottom is at or above the surface. Otherwise the
     * bottom is placed between surface minus box height and the surface, then clamped to 0.5..1.
     * For example, with the surface at 1200 and a box 200 tall, min.y 1150 gives 0.75 and min.y
     * 1100 gives 0.5.
     */
    public float getSubmergedFactor(Box3 box3) {
        if (waterMesh != null && box3.min.y < waterMesh.position.y) {
            float minHeight = waterMesh.position.y - (box3.max.y - box3.min.y);
            float factor = Mathf.inverseLerp(minHeight, waterMesh.position.y, box3.min.y);
            return Mathf.clamp(factor, 0.5f, 1f);
        }
        return 1f;
    }

    /**
     * Reads the y of each vertex (three floats per vertex) in the same z-major order the
     * constructor accepts, truncating to int; any exception, such as a missing geometry, yields
     * null.
     */
    public int[] getHeightMapAsIntArray() {
        try {
            float[] vertices = terrainMesh.getGeometry().vertices.array();

            int[] map = new int[HEIGHT_MAP_SIZE * HEIGHT_MAP_SIZE];
            for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
                for (int z = 0; z < HEIGHT_MAP_SIZE; z++) {
                    int index = z * HEIGHT_MAP_SIZE + x;
                    map[index] = (int) vertices[index * 3 + 1];
                }
            }

            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same ordering as the int version; put(index, ...) writes each value straight into its slot.
     */
    public JSONArray getHeightMapAsJSONArray() {
        try {
            float[] vertices = terrainMesh.getGeometry().vertices.array();

            JSONArray map = new JSONArray();
            for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
                for (int z = 0; z < HEIGHT_MAP_SIZE; z++) {
                    int index = z * HEIGHT_MAP_SIZE + x;
                    map.put(index, (int) vertices[index * 3 + 1]);
                }
            }

            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Transposes into map[x][z] to match the layout the constructor passes to HeightfieldGeometry;
     * the cast still truncates heights to whole numbers.
     */
    public float[][] getHeightMapAsFloatArray() {
        try {
            float[] vertices = terrainMesh.getGeometry().vertices.array();

            float[][] map = new float[HEIGHT_MAP_SIZE][HEIGHT_MAP_SIZE];
            for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
                for (int z = 0; z < HEIGHT_MAP_SIZE; z++) {
                    int index = z * HEIGHT_MAP_SIZE + x;
                    map[x][z] = (int) vertices[index * 3 + 1];
                }
            }

            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Five layer colours followed by the water colour, or the default water colour when there is
     * no water.
     */
    public int[] getColors() {
        int[] colors = new int[6];
        for (int i = 0; i < LAYER_COUNT; i++) {
            colors[i] = terrainMaterial.getLayerAt(i).color;
        }
        colors[5] = waterMaterial != null ? waterMaterial.getColor() : 0x25AEE4;
        return colors;
    }

    /**
     * Each entry needs "name", "pos", "scl" and "colors"; "rot" is optional radians about the up
     * axis. A JSON error stops the loop silently, leaving earlier entries in place and skipping
     * addPendingMeshesToScene.
     */
    private void loadScatterMeshes(MainActivity mainActivity, JSONArray jsonArray) {
        if (jsonArray == null) return;

        try {
            PieceHelper pieceHelper = mainActivity.getPieceHelper();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Piece names carry a "model-" prefix in front of the saved mesh name.
                Piece piece = pieceHelper.getPieceByName("model-" + jsonObject.getString("name"));
                Vector3 pos = new Vector3().fromJSONArray(jsonObject.getJSONArray("pos"));
                Vector3 scl = new Vector3().fromJSONArray(jsonObject.getJSONArray("scl"));

                Quaternion rot = null;
                if (jsonObject.has("rot")) {
                    float r = (float) jsonObject.getDouble("rot");
                    rot = new Quaternion().setFromAxisAngle(Vector3.up, r);
                }

                int[] colors = JSONUtils.jsonArrayToIntArray(jsonObject.getJSONArray("colors"));

                PieceView pieceView = new PieceView(piece, colors, pos, rot, scl, null);
                pieceView.setAttribute("generated", true);
                pieceHelper.addToScene(pieceView, true);
                // Registers the collider mesh in the activity's object list.
                mainActivity.objects.add(pieceView.colliderMesh);
            }

            pieceHelper.addPendingMeshesToScene();
        } catch (JSONException ignored) {}
    }

    /**
     * Returns null if no container exists yet; a JSON error stops the loop and returns what has
     * been collected so far.
     */
    public JSONArray getScatterMeshesAsJSONArray() {
        Object3D container = terrainMesh.getChildByName("scatterMeshes");
        if (container == null) {
            return null;
        }

        JSONArray scatterMeshes = new JSONArray();

        List<? extends Object3D> children = container.getChildren();
        try {
            for (Object3D child : children) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", child.getName());
                jsonObject.put("colors", JSONUtils.objectArrayToJSONArray(ColorUtils.toIntArray(child.getMaterial().getColors())));
                jsonObject.put("scl", child.scale.toJSONArray());
                jsonObject.put("pos", child.position.toJSONArray());

                if (child.getTag() != null) {
                    jsonObject.put("rot", child.getTag());
                }

                scatterMeshes.put(jsonObject);
            }
        } catch (JSONException ignored) {}

        return scatterMeshes;
    }

    /**
     * Runs on the UI thread so it can be called from other threads; nothing happens if the view is
     * not found.
     */
    private void setTerrainSculptToolVisibility(boolean visible) {
        this.activity.runOnUiThread(() -> {
            View view = this.activity.findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_banner_close);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public int getElementSize() {
        return elementSize;
    }

    /**
     * Only affects later calls to generate(); the current geometry is not rebuilt.
     */
    public void setElementSize(int elementSize) {
        this.elementSize = elementSize;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Only affects later calls to generate() and the layer window in scatterMeshes.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The flag is always set, but teardown only happens for a MainActivity. Scene removal happens
     * at once, while onDestroy is queued on the GL thread so resources are released where the
     * renderer runs.
     */
    public synchronized void destroy() {
        this.destroyed = true;

        AppCompatActivity activity = this.activity;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;

            body = null;

            setTerrainSculptToolVisibility(false);

            Scene scene = mainActivity.getScene();
            scene.removeChild(waterMesh);
            scene.removeChild(groundMesh);
            scene.removeChild(terrainMesh);

            GLRenderer renderer = mainActivity.getRenderer();
            renderer.getPostProcessManager().removePass(underwaterPass);

            // waterMesh is null without water; the loop skips null entries and clears each slot
            // after destroying it.
            EventListeners.OnDestroyListener[] listeners = {terrainMesh, groundMesh, waterMesh};
            mainActivity.getGLView().queueEvent(() -> {
                for (int i = 0; i < listeners.length; i++) {
                    if (listeners[i] != null) {
                        listeners[i].onDestroy();
                        listeners[i] = null;
                    }
                }
            });

            mainActivity.objects.remove(terrainMesh);
            mainActivity.objects.remove(waterSurface);

            mainActivity.setWorldSize(0);
            mainActivity.getVisualGrid().addToScene();
        }
    }

    /**
     * Returns null for a null or empty name. Each file is parsed once and its geometry cached
     * whatever the load produced; only raw objects whose names start with "Model" write into it,
     * and the listener returns null so no scene object is created.
     */
    @Nullable
    private Geometry getModelGeometry(String filename) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }

        if (modelGeometries.containsKey(filename)) {
            return modelGeometries.get(filename);
        } else {
            Geometry geometry = new Geometry();

            OBJLoader.load(activity, "models/model/" + filename, new OBJLoader.OnObjectCreationListener() {
                @Override
                public Object3D onFinalizeObject(OBJParserState ops, RawObject rawObject) {
                    if (rawObject.name.startsWith("Model")) {
                        rawObject.createGeometry(geometry);
                    }
                    return null;
                }
            });
            modelGeometries.put(filename, geometry);

            return geometry;
        }
    }
}
