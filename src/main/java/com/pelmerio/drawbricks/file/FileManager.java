/*
 * Turns the 3D scene into JSON brick files and back, and exports it as OBJ, JSON or character
 * files. The public async methods wrap each job in a FileActionTask; its background onLoad calls
 * the private open, save, exportCharacter or exportScene and passes a boolean to the listener.
 * Loading goes through open(JSONObject), which rebuilds pieces, vehicles, terrain, theme and
 * metadata. Saving goes through generateJSONObject, which walks activity.objects and writes the
 * same keys back. The instance fields currentFile, predecessorId, openFailed and
 * savingAllBuildings carry state between these calls, so a batch job and a single load or save act
 * on the same fields.
 */
package com.pelmerio.drawbricks.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.BZip2Utils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.building.BuildingUtils;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
    /**
     * Format version written into every generated metadata block; open never compares against it.
     */
    public static final byte VERSION = 7;

    protected final MainActivity activity;
    /**
     * Target of save(); null makes save() create a new timestamped file in the gallery, and a
     * non-asset open that loads without error sets it to the opened file.
     */
    protected File currentFile;

    /**
     * True while a batch job runs; generateJSONObject then leaves out each piece's buildingID.
     */
    private boolean savingAllBuildings = false;
    /**
     * Id of the build this scene came from, written as metadata "predecessorID" on save; cleared
     * by setCurrentFile and set by download or by a loaded file's metadata.
     */
    private String predecessorId = null;

    /**
     * Shared failure flag: the private open resets it, either open sets it on an exception, and
     * the OPEN task returns its negation.
     */
    private boolean openFailed = false;

    /**
     * Selects which work FileActionTask.onLoad performs.
     */
    private enum FileAction {
        SAVE, OPEN, EXPORT_CHARACTER, EXPORT_SCENE
    }

    public FileManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Download a direct link file and load.
     * @param url Direct link url.
     */
    public void download(final String url) {
        // The preloader is closed here only on failure; the success path hands over to
        // activity.openFile.
        activity.preloaderDialog.show();

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] binaryData) {
                // One fixed cache path, so each download overwrites the previous temporary file.
                File file = new File(activity.getCacheDir(), "temp_building.brk");

                // The body is bzip2-compressed; it is decompressed to the JSON text a .brk file
                // holds before being written.
                FileUtils.writeString(file, BZip2Utils.decompress(binaryData));

                if (file.isFile()) {
                    ContentValues fileInfo = FileInfo.getMetadata(file);
                    // The metadata "type" decides whether the file opens as a vehicle or a
                    // building.
                    boolean isVehicle = fileInfo.getString("type").equals("vehicle");

                    // This callback runs once activity.openFile has finished with the file.
                    activity.openFile(file.getPath(), isVehicle, () -> {
                        // The URL's basename becomes the predecessor id, so a later save records
                        // which download the scene came from.
                        predecessorId = FileUtils.getBasename(url);
                        // Clearing currentFile makes the next save() create a new gallery file
                        // instead of writing to the temporary path, which is deleted on the next
                        // line.
                        currentFile = null;
                        FileUtils.delete(file);
                    });
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] binaryData, Throwable e) {
                ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.something_went_wrong);
                activity.preloaderDialog.close();
            }
        });
    }

    public File getCurrentFile() {
        return currentFile;
    }

    /**
     * Choosing a file breaks the link to any downloaded predecessor.
     */
    public void setCurrentFile(File file) {
        predecessorId = null;
        this.currentFile = file;
    }

    /**
     * Read a file's JSON content and load this information in the scene.
     * @param json File JSON content.
     */
    public void open(JSONObject json) {
        // Every failure below, including a bad JSON key or a non-numeric buildingID, lands in the
        // catch, which sets openFailed; pieces added before the failure stay in the scene.
        try {
            PieceHelper pieceHelper = activity.getPieceHelper();
            // A single Vector3 and Quaternion are refilled from each piece's "pos" and "rot"
            // arrays before being passed to its PieceView.
            Vector3 position = new Vector3();
            Quaternion quaternion = new Quaternion();

            FileOpenHelper openHelper = new FileOpenHelper(json, pieceHelper);
            JSONArray pieceArr = openHelper.getPieceList();
            // Starts at 1, so a scene with no buildingID attributes gives a next building id of 1.
            int maxBuildingID = 1;

            openHelper.getVersion();

            JSONArray vehiclesArr = null;
            if (json.has("vehicles")) {
                vehiclesArr = json.getJSONArray("vehicles");
                for (int i = 0; i < vehiclesArr.length(); i++) {
                    JSONObject vehicleObj = vehiclesArr.getJSONObject(i);

                    // Vehicles already registered under the same id are reused and updated, so
                    // loading the same id twice doesn't add a duplicate.
                    ControllableVehicle controllableVehicle = activity.getControllableVehicleById(vehicleObj.getString("id"));

                    if (controllableVehicle == null) {
                        controllableVehicle = new ControllableVehicle(vehicleObj.getString("id"));
                        activity.controllableVehicles.add(controllableVehicle);
                    }

                    String className = vehicleObj.optString("class", null);
                    controllableVehicle.setVehicleClass(FileOpenHelper.parseVehicleClass(className));
                    // A missing "buoyancy_factor" means 1; generateJSONObject writes the key only
                    // when the factor differs from 1, so the two sides agree.
                    controllableVehicle.setBuoyancyFactor((float)vehicleObj.optDouble("buoyancy_factor", 1));
                }
            }


            JSONObject pieceObj;
            Piece piece;

            for (int i = 0, n = pieceArr.length(); i < n; i++) {
                pieceObj = pieceArr.getJSONObject(i);

                // Pieces that the helper cannot resolve come back as null and are skipped.
                piece = openHelper.getPiece(pieceObj);

                if (piece == null) {
                    continue;
                }

                // Premium pieces load only if the pack is bought or the vehicle creator is open;
                // otherwise they are dropped and do not reach the scene.
                if (BillingConstants.premiumPackPieceIds.contains((int) piece.getId())) {
                    if (!activity.billingProvider.isPremiumPackPurchased() && !activity.isVehicleCreatorMode()) {
                        continue;
                    }
                }

                ContentValues config = null;
                // opt plus instanceof covers both a missing "config" key and a value that isn't an
                // object, leaving config null in both cases.
                if (pieceObj.opt("config") instanceof JSONObject) {
                    config = JSONUtils.jsonObjectToContentValues(pieceObj.getJSONObject("config"));
                }

                position.fromJSONArray(pieceObj.getJSONArray("pos"));
                quaternion.fromJSONArray(pieceObj.getJSONArray("rot"));

                Vector3 scale = null;
                if (pieceObj.has("scl")) {
                    scale = new Vector3().fromJSONArray(pieceObj.getJSONArray("scl"));
                }

                // One or two colors: "color2" is present only when the saved piece had a second
                // color, matching the write side.
                int[] colors;
                if (pieceObj.has("color2")) {
                    colors = new int[]{pieceObj.getInt("color"), pieceObj.getInt("color2")};
                } else {
                    colors = new int[]{pieceObj.getInt("color")};
                }

                PieceView pieceView = new PieceView(piece, colors, position, quaternion, scale, config);

                if (pieceObj.has("decals")) {
                    DecalUtils.fromJSONArray(pieceView, pieceObj.getJSONArray("decals"));
                }

                if (pieceObj.has("bone")) {
                    pieceView.setAttribute("bone", pieceObj.getString("bone"));
                }

                if (pieceObj.has("generated")) {
                    pieceView.setAttribute("generated", pieceObj.getBoolean("generated"));
                }

                if (pieceObj.has("uid")) {
                    pieceView.setAttribute("uid", pieceObj.getString("uid"));
                }

                // Animation transforms are restored only outside the vehicle creator, mirroring
                // saveAnimationObjectTransform on save.
                if (!activity.isVehicleCreatorMode()) {
                    pieceView.restoreAnimationObjectTransform(pieceObj);
                }

                // The view is added to the scene before piece.onCreate runs, and both happen
                // before the buildingID and origin attributes are set.
                pieceHelper.addToScene(pieceView, true);

                piece.onCreate(pieceView);

                if (pieceObj.has("buildingID")) {
                    String buildingID = pieceObj.getString("buildingID");

                    pieceView.setAttribute("buildingID", buildingID);

                    // The id is split on hyphens and the last part is read as a number, e.g.
                    // "house-12" gives 12, which raises maxBuildingID to 13 unless it is already
                    // higher.
                    String[] buildingIDParts = buildingID.split("\\-");

                    int buildingIDNumber = Integer.parseInt(buildingIDParts[buildingIDParts.length - 1]);
                    if (buildingIDNumber >= maxBuildingID) {
                        maxBuildingID = buildingIDNumber + 1;
                    }
                }

                if (pieceObj.has("origin_pos")) {
                    Vector3 originPosition = new Vector3().fromJSONArray(pieceObj.getJSONArray("origin_pos"));
                    pieceView.setAttribute("originPos", originPosition);
                }

                if (pieceObj.has("origin_rot")) {
                    Quaternion originRotation = new Quaternion().fromJSONArray(pieceObj.getJSONArray("origin_rot"));
                    pieceView.setAttribute("originRot", originRotation);
                }

                piece.reset();

                // The collider mesh is what goes into activity.objects; generateJSONObject later
                // finds the piece again through this mesh's tag.
                activity.objects.add(pieceView.colliderMesh);
            }

            // Meshes queued by the addToScene calls above are added in one step after the loop.
            pieceHelper.addPendingMeshesToScene();

            // The next building id is one above the highest number found, so new buildings don't
            // reuse a loaded id.
            activity.setNextBuildingID(maxBuildingID);

            if (json.has("terrain")) {
                // The last TerrainManager argument is true unless the JSON has "__history__" set
                // to true.
                boolean saved = json.optBoolean("__history__", false);
                JSONObject terrainObj = json.getJSONObject("terrain");
                int[] colors = JSONUtils.jsonArrayToIntArray(terrainObj.getJSONArray("colors"));
                int[] heightMap = JSONUtils.jsonArrayToIntArray(terrainObj.getJSONArray("height_map"));
                // Defaults used when older terrain blocks lack these keys: element size 512, max
                // height 12000, water shown.
                int elementSize = terrainObj.optInt("element_size", 512);
                int maxHeight = terrainObj.optInt("max_height", 12000);
                boolean useWater = terrainObj.optBoolean("show_water", true);

                activity.setTerrainManager(new TerrainManager(activity, heightMap, colors, elementSize, maxHeight, useWater, !saved));
            }

            if (json.has("scene_theme")) {
                SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();

                sceneThemeHelper.setCurrentSceneTheme(json.getString("scene_theme"));
                sceneThemeHelper.requestUpdate();
            }

            // Files older than the metadata block have none; they load as if it were empty.
            JSONObject metadataObj = json.optJSONObject("metadata");
            if (metadataObj == null) metadataObj = new JSONObject();

            // Kept so that re-saving this scene writes the same predecessorID back.
            if (metadataObj.has("predecessorID")) {
                predecessorId = metadataObj.getString("predecessorID");
            }

            // Open specific data from vehicle creator.
            if (activity.isVehicleCreatorMode()) {
                if (metadataObj.has("vehicle_class")) {
                    String vehicleClassName = metadataObj.getString("vehicle_class");
                    VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();

                    vehicleCreatorManager.setCurrentVehicleClass(FileOpenHelper.parseVehicleClass(vehicleClassName));
                    // The vehicle creator's buoyancy is read from the top level of the JSON, where
                    // generateJSONObject puts it in that mode, and is applied only when a
                    // vehicle_class is present.
                    vehicleCreatorManager.setBuoyancyFactor((float)json.optDouble("buoyancy_factor", 1));
                }
            }

            // Grid expansion and rendering run only after a load without exceptions; the catch
            // skips them.
            activity.getVisualGrid().expand();
            activity.render();
        } catch (Exception e) {
            openFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Asset paths are read through the context. A non-asset path that is not a regular file
     * returns without clearing the scene. currentFile is set only for non-asset files whose
     * content loads without error.
     */
    private void open(String path, boolean isAssetFile) {
        // Reset first so the OPEN task's result reflects only this call.
        openFailed = false;
        try {
            // Asset paths are read through the activity context and never become currentFile.
            if (isAssetFile) {
                activity.clear();
                open(new JSONObject(FileUtils.readString(activity, path)));
            } else {
                File file = new File(path);
                if (!file.isFile()) {
                    return;
                }
                activity.clear();
                open(new JSONObject(FileUtils.readString(file)));
                // The inner open swallows its own exceptions, so success is learned from
                // openFailed rather than from a throw.
                if (!openFailed) {
                    currentFile = file;
                }
            }
        } catch (JSONException e) {
            openFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Opens a regular file path, not an asset.
     */
    public void openAsync(String path, OnFileActionTaskListener onFileActionTaskListener) {
        new FileActionTask(FileAction.OPEN, onFileActionTaskListener).load(path);
    }

    public void openAsync(String path, boolean isAssetFile, OnFileActionTaskListener onFileActionTaskListener) {
        new FileActionTask(FileAction.OPEN, isAssetFile, onFileActionTaskListener).load(path);
    }

    public void saveAsync(OnFileActionTaskListener onFileActionTaskListener) {
        new FileActionTask(FileAction.SAVE, onFileActionTaskListener).load();
    }

    public void exportCharacterAsync(OnFileActionTaskListener onFileActionTaskListener) {
        new FileActionTask(FileAction.EXPORT_CHARACTER, onFileActionTaskListener).load();
    }

    /**
     * The format is checked on the calling thread, case-insensitively; anything other than OBJ or
     * JSON throws before any task starts.
     */
    public void exportSceneAsync(String name, String format, OnFileActionTaskListener onFileActionTaskListener) {
        if (format == null || (!format.equalsIgnoreCase("OBJ") && !format.equalsIgnoreCase("JSON"))) {
            throw new UnsupportedOperationException("Invalid file format! The file format must be OBJ or JSON");
        }

        new FileActionTask(FileAction.EXPORT_SCENE, format, onFileActionTaskListener).load(name);
    }

    /**
     * Runs one FileAction in the background: onPreLoad shows the preloader, onLoad does the work
     * and onPostLoad passes the result to the listener.
     */
    private class FileActionTask extends AsyncLoader<String, Boolean> {
        private final FileAction fileAction;
        private final boolean isAssetFile;
        private final String format;
        private final OnFileActionTaskListener onFileActionTaskListener;

        private FileActionTask(FileAction fileAction, OnFileActionTaskListener onFileActionTaskListener) {
            this(fileAction, false, onFileActionTaskListener);
        }

        private FileActionTask(FileAction fileAction, boolean isAssetFile, OnFileActionTaskListener onFileActionTaskListener) {
            this(fileAction, isAssetFile, null, onFileActionTaskListener);
        }

        private FileActionTask(FileAction fileAction, String format, OnFileActionTaskListener onFileActionTaskListener) {
            this(fileAction, false, format, onFileActionTaskListener);
        }

        private FileActionTask(FileAction fileAction, boolean isAssetFile, String format, OnFileActionTaskListener onFileActionTaskListener) {
            this.fileAction = fileAction;
            this.isAssetFile = isAssetFile;
            this.format = format;
            this.onFileActionTaskListener = onFileActionTaskListener;
        }

        /**
         * Arguments given to load() arrive here; OPEN and EXPORT_SCENE read the first one, a path
         * or a scene name.
         */
        @Override
        public Boolean onLoad(String... strings) {
            try {
                switch (fileAction) {
                    case SAVE:
                        return save();
                    case OPEN:
                        open(strings[0], isAssetFile);
                        // The private open returns nothing, so the result is read from the shared
                        // openFailed flag it sets.
                        return !openFailed;
                    case EXPORT_CHARACTER:
                        return exportCharacter();
                    case EXPORT_SCENE:
                        return exportScene(strings[0], format);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after an exception; every switch case returns before this.
            return false;
        }

        @Override
        public void onPreLoad() {
            // The preloader may already be showing, for example after download showed it.
            if (!activity.preloaderDialog.isShowing()) {
                activity.preloaderDialog.show();
            }
        }

        @Override
        public void onPostLoad(Boolean result) {
            if (onFileActionTaskListener != null) {
                onFileActionTaskListener.onPostExecute(result);
            }
        }
    }

    /**
     * Renders a thumbnail of the current view and returns it as base64-encoded WEBP at quality
     * 100, or null if capturing fails.
     */
    private String generateAttachedImage() {
        try {
            activity.getVisualGrid();
            activity.getScene();
            activity.getCamera();

            Bitmap bitmap = activity.getGLView().generateBitmap(320, 0);
            return ImageUtils.base64Encode(bitmap, Bitmap.CompressFormat.WEBP, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generate the complete JSON object for export the current scene.
     * @param file if true, file metadata and the scene theme are included.
     * @return complete JSON object to save or export.
     */
    public JSONObject generateJSONObject(boolean file) {
        try {
            JSONObject json = new JSONObject();
            JSONObject metadata = new JSONObject();
            metadata.put("version", VERSION);

            if (file) {
                String vehicleClassName = null;

                if (activity.isVehicleCreatorMode()) {
                    vehicleClassName = activity.getVehicleCreatorManager().getCurrentVehicleClass().className;
                }

                // The type is "vehicle" only in vehicle creator mode; download and FileInfo
                // metadata use this value to choose how to open the file.
                metadata.put("type", vehicleClassName == null ? "building" : "vehicle");
                metadata.put("modified", System.currentTimeMillis());
                metadata.put("piece_count", activity.getPieceCount());

                if (activity.hasTerrain()) {
                    metadata.put("has_terrain", true);
                }

                if (vehicleClassName != null) {
                    metadata.put("vehicle_class", vehicleClassName);
                }

                if (predecessorId != null) {
                    metadata.put("predecessorID", predecessorId);
                }
            }

            json.put("metadata", metadata);

            if (file && !activity.isVehicleCreatorMode()) {
                json.put("scene_theme", activity.getSceneThemeHelper().getCurrentSceneTheme().id);
            }

            if (activity.hasTerrain()) {
                TerrainManager terrainManager = activity.getTerrainManager();
                JSONObject terrainObj = new JSONObject();

                terrainObj.put("height_map", terrainManager.getHeightMapAsJSONArray());
                terrainObj.put("colors", JSONUtils.objectArrayToJSONArray(terrainManager.getColors()));
                terrainObj.put("element_size", terrainManager.getElementSize());
                terrainObj.put("max_height", terrainManager.getMaxHeight());
                // Water is recorded as shown when a water mesh exists, which open passes back as
                // show_water.
                terrainObj.put("show_water", terrainManager.getWaterMesh() != null);

                json.put("terrain", terrainObj);
            }

            JSONObject pieceObj;
            JSONArray pieces = new JSONArray();

            PieceView pieceView;

            for (Object3D piece : activity.objects) {
                // activity.objects also holds non-piece objects; only those accepted by isPiece
                // are written.
                if (!PieceHelper.isPiece(piece)) {
                    continue;
                }

                pieceObj = new JSONObject();
                // The PieceView is reached through the collider mesh's tag, the mesh that open
                // added to activity.objects.
                pieceView = ((PieceView) piece.getTag());

                pieceObj.put("id", pieceView.piece.getId());

                if (pieceView.hasAttribute("uid")) {
                    pieceObj.put("uid", pieceView.getAttribute("uid"));
                }

                pieceObj.put("color", pieceView.colors[0]);

                if (pieceView.colors.length > 1) {
                    pieceObj.put("color2", pieceView.colors[1]);
                }

                pieceObj.put("pos", pieceView.colliderMesh.position.toJSONArray());
                pieceObj.put("rot", pieceView.colliderMesh.quaternion.toJSONArray());

                // A config is saved only for configurable pieces that carry one; open restores it
                // from the "config" object.
                if (pieceView.piece instanceof BaseConfigurablePiece && pieceView.hasAttribute("config")) {
                    pieceObj.put("config", JSONUtils.contentValuesToJSONObject(
                            (ContentValues) pieceView.getAttribute("config")));
                }

                if (pieceView.hasAttribute("decals")) {
                    pieceObj.put("decals", DecalUtils.toJSONArray(pieceView));
                }

                if (pieceView.hasAttribute("bone")) {
                    pieceObj.put("bone", pieceView.getAttribute("bone").toString());
                }

                if (pieceView.hasAttribute("generated")) {
                    pieceObj.put("generated", pieceView.getAttribute("generated"));
                }

                if (pieceView.hasAttribute("scale")) {
                    pieceObj.put("scl", ((Vector3) pieceView.getAttribute("scale")).toJSONArray());
                }

                // Batch jobs drop building ids so the re-saved files carry none.
                if (!savingAllBuildings && pieceView.hasAttribute("buildingID")) {
                    pieceObj.put("buildingID", pieceView.getAttribute("buildingID").toString());
                }

                // Skipped in the vehicle creator, matching the restore condition in open.
                if (!activity.isVehicleCreatorMode()) {
                    pieceView.saveAnimationObjectTransform(pieceObj);
                }

                if (pieceView.hasAttribute("originPos")) {
                    Vector3 originPos = (Vector3) pieceView.getAttribute("originPos");
                    pieceObj.put("origin_pos", originPos.toJSONArray());
                }

                if (pieceView.hasAttribute("originRot")) {
                    Quaternion originRot = (Quaternion) pieceView.getAttribute("originRot");
                    pieceObj.put("origin_rot", originRot.toJSONArray());
                }

                pieces.put(pieceObj);
            }

            json.put("pieces", pieces);

            if (!activity.controllableVehicles.isEmpty()) {
                JSONArray vehicles = new JSONArray();

                for (ControllableVehicle controllableVehicle : activity.controllableVehicles) {
                    JSONObject vehicleObj = new JSONObject();

                    vehicleObj.put("id", controllableVehicle.uniqueId);
                    vehicleObj.put("class", controllableVehicle.getVehicleClass().className);

                    float buoyancyFactor = controllableVehicle.getBuoyancyFactor();

                    // Only values other than 1 are stored; open treats a missing key as 1.
                    if (buoyancyFactor != 1) {
                        vehicleObj.put("buoyancy_factor", buoyancyFactor);
                    }

                    vehicles.put(vehicleObj);
                }

                json.put("vehicles", vehicles);
            }

            // Put specific data from vehicle creator.
            if (activity.isVehicleCreatorMode()) {
                float buoyancyFactor = activity.getVehicleCreatorManager().getBuoyancyFactor();

                if (buoyancyFactor != 1) {
                    json.put("buoyancy_factor", buoyancyFactor);
                }
            }

            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Save the scene objects to a brick (.brk) file.
     * @return true if the save was successful.
     */
    private boolean save() {
        boolean success = false;

        try {
            if (!activity.hasObjects()) {
                return false;
            }

            if (currentFile == null) {
                // Locale.ENGLISH keeps the digits of the year-month-day_hour-minute-second name
                // independent of the device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
                currentFile = new File(getGalleryDir(activity), dateFormat.format(new Date()) + ".brk");
            }

            JSONObject json = generateJSONObject(true);
            // If the thumbnail fails and returns null, Android's JSONObject.put with a null value
            // leaves the "image" key out.
            json.put("image", generateAttachedImage());

            // The result of the write is the method's result; the render after it runs either way.
            success = FileUtils.writeString(currentFile, json.toString());

            activity.render();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Get the root directory used to save application files.
     * @param context Context.
     * @return root directory.
     */
    public static File getRootDir(Context context) {
        File dir;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = context.getExternalFilesDir(null);
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "DrawBricks");
        }

        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Get the directory where the saved brick (.brk) files are located.
     * @param context Context.
     * @return gallery directory.
     */
    public static File getGalleryDir(Context context) {
        File dir = new File(getRootDir(context), "gallery");

        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Get the directory where the generated piece images are located.
     * @param context Context.
     * @return directory where the piece images are located.
     */
    public static File getPieceImageDir(Context context) {
        File dir = new File(getRootDir(context), "piece_image");

        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Get the directory where the temporary files are located.
     * @param context Context.
     * @return directory where the temporary files are located.
     */
    public static File getTempDir(Context context) {
        File dir = new File(getRootDir(context), "temp");

        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Saves the bitmap to a temporary PNG file and opens a chooser to share it.
     */
    public static void shareImage(Activity activity, Bitmap bitmap) {
        File dir = getTempDir(activity);
        FileUtils.clear(dir);

        // A millisecond timestamp keeps each shared file name distinct.
        File file = new File(dir, "shared-" + System.currentTimeMillis() + ".png");

        if (file.isFile()) {
            file.delete();
        }

        ImageUtils.savePNG(bitmap, file);

        // The authority string has to match the FileProvider declared in the app manifest or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, "com.pelmerio.drawbricks.fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // The grant flag lets the receiving app read the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_image_using)));
    }

    /**
     * @return true if the all buildings saving is running.
     */
    public boolean isSavingAllBuildings() {
        return savingAllBuildings;
    }

    /**
     * Save all the buildings present in the application gallery.
     */
    public void saveAllBuildings() {
        savingAllBuildings = true;

        // Keeps the screen on during the batch; the flag is cleared when it completes.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.preloaderDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String message = "";
            int savedBuildings = 0;

            try {
                File dir = new File(getGalleryDir(activity), "buildings");
                File[] files = dir.listFiles();

                // listFiles returns null when the source folder is missing; then nothing is
                // processed and the message holds only the count line.
                if (files != null) {
                    dir = new File(getRootDir(activity), "buildings");

                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }

                    // The output folder is emptied so it holds only this run's results.
                    FileUtils.clear(dir);

                    for (File file : files) {
                        String fileName = file.getName();
                        // Files with no matching entry from BuildingUtils are skipped and not
                        // counted.
                        JSONObject buildingObj = BuildingUtils.getBuildingJSONObject(activity, fileName);

                        if (buildingObj != null) {
                            open(file.getPath(), false);

                            // open set currentFile to the source file, so it is pointed at the
                            // output folder before save() writes.
                            currentFile = new File(dir, fileName);
                            save();

                            savedBuildings++;
                        }
                    }

                    message = activity.getString(R.string.successfully_saved_file);
                }
            } catch (Exception e) {
                message = e.getMessage();
            } finally {
                // Always runs, so the flag is cleared and the scene emptied even after an
                // exception.
                savingAllBuildings = false;

                activity.clear();

                // The message is the success text or exception message, a line break, the
                // processed-files label and the count.
                message += "\n" + activity.getString(R.string.processed_files) + ": " + savedBuildings;

                final String finalMessage = message;

                // Window flags and dialogs must be changed on the UI thread, not on the executor
                // thread.
                activity.runOnUiThread(() -> {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activity.preloaderDialog.close();
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, finalMessage);
                });
            }
        });
        // Lets the queued task finish and then ends the executor's thread.
        executor.shutdown();
    }


    /**
     * Export all the characters present in the character collection.
     */
    public void exportAllCharacters() {
        // Reuses the batch flag, so generated JSON leaves out building ids during this run too.
        savingAllBuildings = true;

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.preloaderDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String message = "";
            int exportedFiles = 0;

            try {
                FileUtils.clear(getTempDir(activity));

                File buildingsDir = new File(getGalleryDir(activity), "buildings");
                if (!buildingsDir.isDirectory()) {
                    buildingsDir.mkdirs();
                }

                JSONArray buildingList = new JSONArray(FileUtils.readString(
                        activity, com.anythink.sdk.core.R.style.AnythinkAppTheme));

                for (int i = 0; i < buildingList.length(); i++) {
                    JSONObject buildingObj = buildingList.getJSONObject(i);

                    if (buildingObj.getString("category").equals("character") && buildingObj.has("name")) {
                        // Character files are named "character-" plus the entry's id with a .brk
                        // extension.
                        File buildingFile = new File(buildingsDir, "character-" + buildingObj.getString("id") + ".brk");
                        open(buildingFile.getPath(), false);
                        exportCharacter();
                        exportedFiles++;
                    }
                }

                message = activity.getString(R.string.successfully_saved_file);
            } catch (Exception e) {
                message = e.getMessage();
            } finally {
                savingAllBuildings = false;

                activity.clear();

                message += "\n" + activity.getString(R.string.processed_files) + ": " + exportedFiles;

                final String finalMessage = message;

                activity.runOnUiThread(() -> {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activity.preloaderDialog.close();
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, finalMessage);
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Export of the current character using the application character format.
     * @return true if the export is successful.
     */
    private boolean exportCharacter() {
        // Export works on the scene currently loaded, through this manager.
        CharacterExporter characterExporter = new CharacterExporter(this);
        return characterExporter.export();
    }

    /**
     * Export the current scene to an OBJ or JSON model.
     * @param name Name of the exported scene.
     * @param format Format of the export JSON or OBJ.
     * @return true if the export is successful.
     */
    private boolean exportScene(String name, String format) {
        // Clears the temp directory, then writes into a subfolder named after the scene's
        // basename; e.g. basename "Castle" with format "OBJ" gives temp/Castle/Castle.obj.
        SceneExporter sceneExporter = new SceneExporter(activity);

        File tempDir = FileManager.getTempDir(activity);
        FileUtils.clear(tempDir);

        name = FileUtils.getBasename(name);

        File dir = new File(tempDir, name);
        if (!dir.isDirectory()) {
            dir.mkdir();
        }

        File file = new File(dir, name + "." + format.toLowerCase(Locale.ENGLISH));

        return sceneExporter.export(format, file);
    }

    /**
     * Receives the task result on completion; the OPEN result is false whenever openFailed was
     * set.
     */
    public interface OnFileActionTaskListener {
        void onPostExecute(boolean success);
    }
}
