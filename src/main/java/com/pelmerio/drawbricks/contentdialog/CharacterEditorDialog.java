/*
 * Runs a character editor dialog. It edits the skin ids (slot 0 head, slot 1 body) and the
 * equipment list held by a CharacterPiece, and shows a live 3D preview of the result. create()
 * builds the GL view, lights, camera and orbit controls, and the scene itself is built on the
 * first surface change. UI-thread handlers change the piece and set requestUpdate, and the
 * per-frame draw listener on the GL thread then rebuilds the skin texture and skinned mesh and
 * cross-fades between the idle and walk animations. Tab contents are built on first click and
 * cached. Equipping an item runs a triangle intersection check on the GL thread before the list
 * changes, and equipment thumbnails are rendered off-screen on a worker thread.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.pelmerio.bricks3dengine.GLPixelBuffer;
import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.PointLight;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog whose results are read back through getSkin(), getEquipments() and isEnemy() once the
 * confirm listener runs.
 */
public class CharacterEditorDialog extends CustomContentDialog {
    private final MainActivity activity;
    private final CharacterPiece characterPiece;
    private Scene scene;
    /**
     * Tint passed to createMaterial in createScene, so it must be set before the first surface
     * change to have any effect.
     */
    private int color;
    /**
     * Set on the GL thread once the scene exists; it gates touch input and keeps later surface
     * changes from building a second scene.
     */
    private boolean initialized = false;
    /**
     * Volatile because UI-thread click handlers set it and the GL-thread draw listener reads and
     * clears it.
     */
    private volatile boolean requestUpdate = false;

    public CharacterEditorDialog(MainActivity activity) {
        super(activity, R.layout.character_editor_dialog);

        this.activity = activity;

        // Starts with a default head and body so the tab builders can read skin[0] and skin[1]
        // even if setSkin is never called.
        characterPiece = new CharacterPiece(activity.getPieceHelper());
        characterPiece.setSkin(new String[]{"head-1", "body-1"});
    }

    public boolean isEnemy() {
        return characterPiece.isEnemy();
    }

    public void setEnemy(boolean isEnemy) {
        characterPiece.setEnemy(isEnemy);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Stores a copy, so the selections made in the tabs never write into the caller's array. The
     * array needs at least two entries because the tabs index slots 0 and 1.
     */
    public void setSkin(String[] skin) {
        characterPiece.setSkin(skin.clone());
    }

    public void setEquipments(int[] equipments) {
        // A null argument becomes an empty list, so later contains/indexOf calls always get an
        // array.
        characterPiece.setEquipments(equipments != null ? equipments.clone() : new int[0]);
    }

    /**
     * Returns a copy, so callers cannot change the piece through the result.
     */
    public String[] getSkin() {
        return characterPiece.getSkin().clone();
    }

    public int[] getEquipments() {
        return characterPiece.getEquipments().clone();
    }

    /**
     * Registers every view and renderer listener before glview.init(), then builds the tabs and
     * the play, enemy and save controls.
     */
    @Override
    public void create() {
        GLTextureView glview = findViewById(R.id.glView);
        glview.setAntialias(true);
        glview.setAntialiasSamples(2);
        glview.setRenderContinuously(true);

        GLRenderer renderer = glview.getRenderer();
        // The clear colour matches the fog colour, so the ground fades into the background between
        // 250 and 500 units.
        renderer.setClearColor(0xFF373737);

        scene = renderer.getScene();
        scene.setFog(new Fog(0x373737, 250, 500));

        PerspectiveCamera camera = new PerspectiveCamera(45, 1f, 2f, 1000f);
        // The camera is placed above and in front of the origin and aimed at the scene position,
        // which orbiting then turns around.
        camera.position.set(150, 100, 200);
        camera.lookAt(scene.position);

        scene.addChild(new AmbientLight(0x606060));

        HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0, 0.8f);
        hemisphereLight.position.copy(SceneUtils.lightPosition);
        scene.addChild(hemisphereLight);

        // A headlight that copies the camera position each time its matrix updates, so the lit
        // side always faces the viewer. The large distance keeps it reaching across the 1000-unit
        // ground.
        PointLight pointLight = new PointLight(0xFFFFFF, 0.2f) {
            @Override
            public void updateMatrix() {
                position.copy(camera.position);
                super.updateMatrix();
            }
        };
        pointLight.setDistance(1000000);
        scene.addChild(pointLight);

        OrbitControls orbitControls = new OrbitControls(camera);
        // Zoom is disabled, so touches only orbit the camera at its fixed distance.
        orbitControls.setEnableZoom(false);

        // Every touch is consumed; before the scene exists, events are dropped so the camera is
        // not moved before the renderer uses it.
        glview.setOnTouchListener((view, event) -> {
            if (!initialized) {
                return true;
            }
            orbitControls.onTouchEvent(event);
            return true;
        });
        // Surface changes can repeat, for example on resize. The flag limits scene creation to the
        // first one, and the camera is attached only after the scene is built.
        renderer.setOnSurfaceChangedListener(viewport -> {
            if (initialized) {
                return;
            }
            createScene(renderer);
            renderer.setCamera(camera);

            initialized = true;
        });

        // Shared between the play button's click handler on the UI thread and the draw listener on
        // the GL thread.
        AtomicBoolean isPlaying = new AtomicBoolean(false);

        ImageButton ibPlay = findViewById(R.id.ibPlaySeq);

        // Runs on the GL thread every frame because rendering is continuous. The character mesh is
        // looked up by name and stays null until createScene has run.
        renderer.setOnDrawFrameListener(clock -> {
            orbitControls.update();

            SkinnedMesh characterMesh = (SkinnedMesh) scene.getChildByName("CharacterMesh");
            if (characterMesh != null) {
                // Clears the flag first, then destroys the old skin texture before replacing it so
                // its GL resources are released. The mesh is then updated from the piece's current
                // skin and equipment.
                if (requestUpdate) {
                    requestUpdate = false;
                    MeshMaterial meshMaterial = (MeshMaterial) characterMesh.getMaterial();
                    meshMaterial.getTexture().onDestroy();
                    meshMaterial.setTexture(CharacterPiece.createSkinTexture(activity, characterPiece.getSkin()));

                    characterPiece.updateSkinnedMesh(characterMesh);

                    // After any change, if the walk is playing, a click on the play button is
                    // posted to the UI thread. That click sets isPlaying to false and the icon to
                    // play, so the preview falls back to idle.
                    if (isPlaying.get()) {
                        activity.runOnUiThread(ibPlay::callOnClick);
                    }
                }

                Animation idleAnim = characterMesh.animationSet.get("idle");
                Animation walkAnim = characterMesh.animationSet.get("walk");

                // Calls crossFade every frame toward walk while playing and toward idle otherwise,
                // with a 0.3 fade. It then advances the animation set by the frame's delta time.
                if (isPlaying.get()) {
                    characterMesh.animationSet.crossFade(idleAnim, walkAnim, 0.3f);
                } else {
                    characterMesh.animationSet.crossFade(walkAnim, idleAnim, 0.3f);
                }
                characterMesh.animationSet.update(clock.getDeltaTime());
            }
        });
        glview.init();

        // Building the tabs clicks the first tab, so its content is created here on the UI thread.
        setupTabs();

        // Flips the flag and the icon together; the draw listener sees the new state on its next
        // frame.
        ibPlay.setOnClickListener(view -> {
            if (isPlaying.get()) {
                ibPlay.setImageResource(R.drawable.icon_play);
                isPlaying.set(false);
            } else {
                ibPlay.setImageResource(R.drawable.icon_pause);
                isPlaying.set(true);
            }
        });

        ToggleButton btnEnemy = findViewById(R.id.btnEnemy);
        // The toggle only shows the current value; the piece is updated from it when Save is
        // pressed.
        btnEnemy.setChecked(characterPiece.isEnemy());

        findViewById(R.id.btnSave).setOnClickListener(view -> {
            // Written before the confirm listener runs so the listener reads the new value. A
            // listener that returns false keeps the dialog open, and with no listener the dialog
            // simply closes.
            characterPiece.setEnemy(btnEnemy.isChecked());

            if (onConfirmListener != null && !onConfirmListener.onConfirm(null)) {
                return;
            }

            dismiss();
        });
    }

    /**
     * Turns each child of the tab strip whose tag starts with "tab" into a tab button. Its id is
     * the text after the first '-', e.g. "tab-equipment" gives "equipment".
     */
    private void setupTabs() {
        ViewGroup linearLayoutTab = findViewById(R.id.linearLayoutTab);
        ViewGroup tabContentLayout = findViewById(R.id.tabContentLayout);

        ArrayList<View> buttonList = new ArrayList<>();
        ArrayAssoc<View> cachedTabContent = new ArrayAssoc<>();

        for (int j = 0; j < linearLayoutTab.getChildCount(); j++) {
            View tabButton = linearLayoutTab.getChildAt(j);
            Object tag = tabButton.getTag();
            if (tag != null && tag.toString().startsWith("tab")) {
                String tabID = tag.toString().split("\\-")[1];
                buttonList.add(tabButton);

                tabButton.setClickable(true);
                tabButton.setFocusable(true);
                // Resets every tab background, highlights the clicked one, then shows its content.
                // Content is built on first use and cached by id, so selections and loaded
                // thumbnails survive switching tabs.
                tabButton.setOnClickListener(v -> {
                    for (View aButton : buttonList) {
                        aButton.setBackgroundResource(R.drawable.tab_normal);
                    }
                    v.setBackgroundResource(R.drawable.tab_selected);

                    View tabContent = cachedTabContent.get(tabID);
                    if (tabContent == null) {
                        try {
                            // An id not handled by the switch leaves the content null. A
                            // JSONException skips the put, so the next click on that tab tries to
                            // build it again.
                            switch (tabID) {
                                case "head":
                                    tabContent = createHeadTab();
                                    break;
                                case "body":
                                    tabContent = createBodyTab();
                                    break;
                                case "equipment":
                                    tabContent = createEquipmentTab();
                                    break;
                            }
                            // Store on cache.
                            cachedTabContent.put(tabID, tabContent);
                        } catch (JSONException e) {
                        }
                    }

                    // Only one tab's content is attached at a time; cached views are removed and
                    // re-added without being rebuilt.
                    tabContentLayout.removeAllViews();
                    tabContentLayout.addView(tabContent);
                });
            }
        }

        // Opens the first tab found in child order. This needs at least one child tagged "tab".
        buttonList.get(0).performClick();
    }

    /**
     * Builds a grid, three per row, of every skin-manifest entry whose id contains "head".
     * Clicking an entry writes its id into slot 0 of the piece's skin array and requests a
     * rebuild.
     */
    private View createHeadTab() throws JSONException {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(activity);
        JSONArray skinManifest = new JSONArray(FileUtils.readString(activity, R.raw.skin_list));

        int idx = 0;
        LinearLayout linearLayoutLine = null;
        ArrayList<View> buttonList = new ArrayList<>();

        String[] skin = characterPiece.getSkin();
        for (int j = 0; j < skinManifest.length(); j++) {
            JSONObject jo = skinManifest.getJSONObject(j);
            String skinId = jo.getString("id");
            if (skinId.contains("head")) {
                // Items 0, 3, 6 and so on start a new horizontal row, so the first matching entry
                // always creates a row before anything is added to it.
                if (idx++ % 3 == 0) {
                    linearLayoutLine = new LinearLayout(activity);
                    linearLayoutLine.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(linearLayoutLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Each thumbnail is a square, height by height, region of the entry's texture
                // asset. Textures shorter than 128 px abort the build with an exception, and the
                // source bitmap is recycled once the square copy is made.
                Bitmap preview = ImageUtils.getBitmapFromAsset(activity, "textures/character/" + skinId + ".png");
                int height = preview.getHeight();
                if (height < 128) {
                    throw new RuntimeException();
                }
                Bitmap bitmap = ImageUtils.copy(Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888), preview, height, 0, 0, 0, height, height);

                preview.recycle();

                View item = inflater.inflate(R.layout.character_editor_list_item, linearLayoutLine, false);

                ImageView imageView = item.findViewById(R.id.imageView);
                imageView.setImageBitmap(bitmap);

                Button selectButton = item.findViewById(R.id.button);
                // Enables every button and clears every marker, then disables and marks this item,
                // so within the tab only the current head is marked and it cannot be picked again.
                selectButton.setOnClickListener(view -> {
                    for (View button : buttonList) {
                        button.findViewById(R.id.button).setEnabled(true);
                        button.findViewById(R.id.ivSelected).setSelected(false);
                    }
                    item.findViewById(R.id.button).setEnabled(false);
                    item.findViewById(R.id.ivSelected).setSelected(true);

                    skin[0] = skinId;
                    requestUpdate = true;
                });
                // Preselects the head already in use by running the same handler. This also sets
                // requestUpdate, so the first frame after the tab opens rebuilds the texture once.
                if (skin[0].equals(skinId)) {
                    selectButton.callOnClick();
                }
                buttonList.add(item);

                linearLayoutLine.addView(item);
            }
        }

        return linearLayout;
    }

    private boolean showHeadToast(String name, View anchorView) {
        AppUtils.showToast(activity, name);
        return true;
    }

    /**
     * Same grid as the head tab, but for ids containing "body", filling slot 1. Premium-pack
     * entries are skipped unless the pack is purchased.
     */
    private View createBodyTab() throws JSONException {
        boolean premiumPurchased = activity.billingProvider.isPremiumPackPurchased();

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(activity);
        JSONArray skinManifest = new JSONArray(FileUtils.readString(activity, R.raw.skin_list));

        int idx = 0;
        LinearLayout linearLayoutLine = null;
        ArrayList<View> buttonList = new ArrayList<>();

        String[] skin = characterPiece.getSkin();
        for (int j = 0; j < skinManifest.length(); j++) {
            JSONObject jo = skinManifest.getJSONObject(j);
            // The premium check runs before the id is read, so hidden entries never create rows or
            // use up a grid position.
            if (jo.optBoolean("premiumPack", false) && !premiumPurchased) {
                continue;
            }
            String skinId = jo.getString("id");
            if (skinId.contains("body")) {
                if (idx++ % 3 == 0) {
                    linearLayoutLine = new LinearLayout(activity);
                    linearLayoutLine.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(linearLayoutLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                Bitmap preview = ImageUtils.getBitmapFromAsset(activity, "textures/character/" + skinId + ".png");
                int height = preview.getHeight();
                if (height < 128) {
                    throw new RuntimeException();
                }
                // The square is first filled with the colour picker's current colour, so
                // transparent parts of the body texture show that tint in the thumbnail. The
                // source offset differs from the head tab.
                Bitmap bitmap = ImageUtils.copy(ImageUtils.clear(Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888), activity.getColorPicker().getCurrentColor()), preview, height * 3, 0, 0, 0, height, height);

                preview.recycle();

                View item = inflater.inflate(R.layout.character_editor_list_item, linearLayoutLine, false);

                ImageView imageView = item.findViewById(R.id.imageView);
                imageView.setImageBitmap(bitmap);

                Button selectButton = item.findViewById(R.id.button);
                selectButton.setOnClickListener(view -> {
                    for (View button : buttonList) {
                        button.findViewById(R.id.button).setEnabled(true);
                        button.findViewById(R.id.ivSelected).setSelected(false);
                    }
                    item.findViewById(R.id.button).setEnabled(false);
                    item.findViewById(R.id.ivSelected).setSelected(true);

                    skin[1] = skinId;
                    requestUpdate = true;
                });
                if (skin[1].equals(skinId)) {
                    selectButton.callOnClick();
                }
                buttonList.add(item);

                linearLayoutLine.addView(item);
            }
        }

        return linearLayout;
    }

    private boolean showBodyToast(String name, View anchorView) {
        AppUtils.showToast(activity, name);
        return true;
    }

    /**
     * Builds a three-per-row grid of equipment-manifest entries, each tagged with its Equipment
     * from the piece helper. Items show a placeholder until generateEquipmentImages fills in
     * rendered thumbnails.
     */
    private View createEquipmentTab() throws JSONException {
        boolean premiumPurchased = activity.billingProvider.isPremiumPackPurchased();
        GLTextureView glView = findViewById(R.id.glView);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(activity);
        JSONArray equipmentManifest = new JSONArray(FileUtils.readString(activity, R.raw.equipment_list));

        int idx = 0;
        LinearLayout linearLayoutLine = null;
        ArrayList<View> items = new ArrayList<>();
        ArrayList<Button> buttons = new ArrayList<>();
        ArrayList<WeakReference<ImageView>> previewsWeakRef = new ArrayList<>();

        PieceHelper pieceHelper = activity.getPieceHelper();

        // Brings every item's selected state and button label into line with the piece's current
        // equipment list. Items and buttons are matched by index because they are appended
        // together in the loop.
        Runnable itemRefresher = () -> {
            int[] equipments = characterPiece.getEquipments();
            for (int j = 0; j < items.size(); j++) {
                View view = items.get(j);
                Button button = buttons.get(j);

                Equipment equipment = (Equipment) view.getTag();
                boolean isEquipped = ArrayUtils.contains(equipments, equipment.id);
                if (isEquipped) {
                    view.setSelected(true);
                    button.setText(R.string.remove);
                } else {
                    view.setSelected(false);
                    button.setText(R.string.equip);
                }
            }
        };

        for (int j = 0; j < equipmentManifest.length(); j++) {
            JSONObject jo = equipmentManifest.getJSONObject(j);
            if (jo.optBoolean("premiumPack", false) && !premiumPurchased) {
                continue;
            }
            if (idx++ % 3 == 0) {
                linearLayoutLine = new LinearLayout(activity);
                linearLayoutLine.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.addView(linearLayoutLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            Equipment equipment = pieceHelper.getEquipmentById(jo.getInt("id"));
            View item = inflater.inflate(R.layout.character_editor_list_item, linearLayoutLine, false);
            item.setTag(equipment);

            ImageView imageView = item.findViewById(R.id.imageView);
            imageView.setTag(equipment);
            imageView.setImageResource(R.drawable.unknown);

            previewsWeakRef.add(new WeakReference<>(imageView));

            Button selectButton = item.findViewById(R.id.button);
            selectButton.setOnClickListener(view -> {
                // A selected item means the item is equipped, so the click removes that one id
                // from the list on the UI thread and refreshes at once.
                if (item.isSelected()) {
                    int index;
                    int[] equipments;

                    equipments = characterPiece.getEquipments();
                    index = ArrayUtils.indexOf(equipments, equipment.id);

                    characterPiece.setEquipments(ArrayUtils.remove(equipments, index, 1));
                    itemRefresher.run();

                    requestUpdate = true;

                } else {
                    // Equipping blocks the UI with the preloader and does the work on the GL
                    // thread at the start of the next frame, because the intersection check reads
                    // the live scene meshes.
                    activity.simplePreloaderDialog.show();
                    glView.getRenderer().runOnBeginDrawFrame(() -> {
                        ArrayList<Short> trimList = checkEquipmentIntersections(equipment);
                        // Each same-section item whose triangles meet the new one is removed.
                        // Example: list {3, 7}, equipping 9 intersects 7, giving {3}, then {3, 9}.
                        if (!trimList.isEmpty()) {
                            int[] equipments = characterPiece.getEquipments();
                            for (Short equipId : trimList) {
                                int index = ArrayUtils.indexOf(equipments, equipId);
                                equipments = ArrayUtils.remove(equipments, index, 1);
                            }
                            characterPiece.setEquipments(equipments);
                        }

                        int[] equipments = characterPiece.getEquipments();
                        // The id is appended only if absent, so repeated clicks never duplicate
                        // it.
                        if (!ArrayUtils.contains(equipments, equipment.id)) {
                            characterPiece.setEquipments(ArrayUtils.addAll(equipments, equipment.id));
                        }

                        // Back on the UI thread the labels are refreshed and the preloader is
                        // closed. requestUpdate is set here, so the mesh rebuild happens on a
                        // later GL frame.
                        activity.runOnUiThread(() -> {
                            itemRefresher.run();
                            activity.simplePreloaderDialog.close();

                            requestUpdate = true;
                        });
                    });
                }
            });
            items.add(item);
            buttons.add(selectButton);

            linearLayoutLine.addView(item);
        }

        // Marks the items already equipped. Thumbnails are rendered only when at least one item
        // was added.
        itemRefresher.run();
        if (!previewsWeakRef.isEmpty()) {
            generateEquipmentImages(previewsWeakRef);
        }
        return linearLayout;
    }

    private boolean showEquipmentToast(Equipment equipment, View anchorView) {
        AppUtils.showToast(activity, String.valueOf(equipment.id));
        return true;
    }

    /**
     * Finds already-equipped items in the same section whose geometry intersects the candidate's
     * and returns their ids in child order, one entry per intersecting child.
     */
    private ArrayList<Short> checkEquipmentIntersections(Equipment equipment) {
        SkinnedMesh characterMesh = (SkinnedMesh) scene.getChildByName("CharacterMesh");
        ArrayList<Short> trimList = new ArrayList<>();

        if (characterMesh != null) {
            // A temporary mesh is built for the candidate against the character mesh. Matrices are
            // updated so the transformed triangles reflect current positions.
            Mesh mesh = equipment.createMesh(characterMesh);
            characterMesh.updateMatrix();
            Geometry geometry1 = mesh.getGeometry();
            Triangle triangle1 = new Triangle();
            Triangle triangle2 = new Triangle();

            for (int i = 0; i < characterMesh.getChildCount(); i++) {
                Object3D equipmentMesh = characterMesh.getChildAt(i);
                Equipment otherEquipment = (Equipment) equipmentMesh.getTag();
                // Only children tagged with a different Equipment object in the same section are
                // tested; untagged children are ignored.
                if (otherEquipment != null && equipment != otherEquipment && otherEquipment.section == equipment.section) {
                    equipmentMesh.updateMatrix();
                    Geometry geometry2 = equipmentMesh.getGeometry();

                    outer:
                    for (Integer idx1 : geometry1) {
                        geometry1.getVerticesAt(idx1, triangle1.vA, triangle1.vB, triangle1.vC);
                        triangle1.applyMatrix4(mesh.matrix);

                        for (Integer idx2 : geometry2) {
                            geometry2.getVerticesAt(idx2, triangle2.vA, triangle2.vB, triangle2.vC);
                            triangle2.applyMatrix4(equipmentMesh.matrix);

                            if (triangle1.intersects(triangle2)) {
                                trimList.add(otherEquipment.id);
                                break outer;
                            }
                        }
                    }
                }
            }

            // Detach the temporary equipment mesh from the skeleton bones.
            Bone[] bones = characterMesh.getBones();
            // Removes the temporary mesh from every bone's attached-object list, so it does not
            // stay on the skeleton after the check.
            for (Bone bone : bones) {
                ArrayList<Object3D> attachedObjs = bone.getAttachedObjects();
                if (attachedObjs != null) {
                    attachedObjs.remove(mesh);
                }
            }
        }

        return trimList;
    }

    /**
     * Builds the static preview content on the GL thread: a flat ground, a soft shadow under the
     * character, and the named skinned character mesh.
     */
    private void createScene(GLRenderer renderer) {
        Scene scene = renderer.getScene();

        Box3 boundingBox = characterPiece.getGeometry().computeBoundingBox();

        MeshMaterial groundMaterial = new MeshMaterial(0x575757);
        groundMaterial.setFog(true);
        // The 1000 by 1000 plane is rotated a quarter turn about X to lie flat. It sits one unit
        // below the character's lowest point so the shadow at min.y stays visible above it.
        Mesh ground = new Mesh(new PlaneGeometry(1000, 1000).rotateX(-1.5707964f), groundMaterial);
        ground.position.y = boundingBox.min.y - 1;
        scene.addChild(ground);

        Mesh shadow = createShadowMesh(renderer);
        Vector3 size = boundingBox.getSize();
        // The shadow is scaled to the larger of the footprint's x and z sizes. Example: x 40 and z
        // 20 give scale 40, so the 1.25-unit plane becomes 50 units wide.
        shadow.scale.x = shadow.scale.z = Math.max(size.x, size.z);
        shadow.position.y = boundingBox.min.y;
        scene.addChild(shadow);

        Material characterMaterial = characterPiece.createMaterial(color);
        SkinnedMesh characterMesh = new SkinnedMesh(characterPiece.getGeometry(), characterMaterial) {
            // Every child is assumed to be a Mesh with a MeshMaterial. Giving each child its own
            // texture and geometry copies means the onDestroy in removeChild frees only that
            // child's copies.
            @Override
            public void addChild(Object3D object) {
                // Give each equipment its own copy of the texture and geometry before adding it.
                Mesh equipment = (Mesh) object;

                MeshMaterial material = (MeshMaterial) equipment.getMaterial();
                material.setTexture(material.getTexture().clone(false));
                equipment.setGeometry(equipment.getGeometry().clone());
                equipment.setMaterial(material);

                super.addChild(equipment);
            }

            @Override
            public void removeChild(Object3D object) {
                // Release the resources of the child before removing it.
                object.onDestroy();

                super.removeChild(object);
            }
        };
        // The draw listener and the intersection check both find this mesh by this name.
        characterMesh.setName("CharacterMesh");
        characterPiece.updateSkinnedMesh(characterMesh);
        scene.addChild(characterMesh);
    }

    /**
     * Create a circular transparent shadow.
     *
     * @param renderer OpenGL renderer.
     * @return Shadow mesh.
     */
    public static Mesh createShadowMesh(GLRenderer renderer) {
        // The gradient is drawn into a 128 by 128 canvas and turned into a texture, then the
        // canvas is destroyed. The transparent material lets the soft edge blend over the ground.
        GLCanvas canvas = new GLCanvas(128, 128);

        canvas.clear(0);
        canvas.setRadialGradient(64, 64, 48, 64, 0, 0, 0.2f, 0);
        canvas.drawRect(0, 0, 128, 128);

        Texture texture = canvas.generateTexture(renderer);
        canvas.onDestroy();

        Material material = new MeshMaterial(texture);
        material.setTransparent(true);

        return new Mesh(new PlaneGeometry(1.25f, 1.25f).rotateX(-1.5707964f), material);
    }

    /**
     * Renders each equipment item's thumbnail off-screen on a single worker thread with its own
     * renderer and 128 by 128 pixel buffer, then posts each bitmap to its ImageView.
     */
    private void generateEquipmentImages(ArrayList<WeakReference<ImageView>> weakRefList) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            GLPixelBuffer pixelBuffer = new GLPixelBuffer(128, 128);
            GLRenderer renderer = new GLRenderer(activity);
            renderer.setClearColor(0xFF535353);

            Scene scene = renderer.getScene();
            scene.addChild(new AmbientLight(0x606060));

            HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0, 0.8f);
            hemisphereLight.position.copy(SceneUtils.lightPosition);
            scene.addChild(hemisphereLight);

            // A narrow 5-degree field of view is used; fitToObject then places the camera for each
            // item in turn.
            PerspectiveCamera camera = new PerspectiveCamera(5, 1f, 2f, 1000f);
            renderer.setCamera(camera);

            pixelBuffer.setRenderer(renderer);

            try {
                for (WeakReference<ImageView> weakReference : weakRefList) {
                    // Views already collected are skipped, so closing the dialog does not keep
                    // them alive or draw into them.
                    ImageView imageView = weakReference.get();
                    if (imageView == null) {
                        continue;
                    }
                    Equipment equipment = (Equipment) imageView.getTag();
                    // Fresh geometry and material copies are made per item, so the mirroring and
                    // rotation below and the destroys after rendering touch only this thumbnail's
                    // data.
                    Geometry geometry = equipment.createGeometry().clone();
                    MeshMaterial material = (MeshMaterial) equipment.createMaterial();
                    material.setTexture(material.getTexture().clone(false));

                    // Mirror right-hand equipment
                    if (equipment.section == Equipment.Section.HAND_R) {
                        geometry.mirrorX();
                    }
                    if (equipment.category == Equipment.Category.MELEE_WEAPON) {
                        geometry.rotateX(Mathf.toRadians(45));
                    }
                    Mesh mesh = new Mesh(geometry, material);
                    scene.addChild(mesh);
                    camera.fitToObject(mesh, 0.95f, 22.5f, 45f, true);

                    // The mesh is removed and its resources destroyed right after the render, so
                    // the next item is drawn alone.
                    Bitmap bitmap = pixelBuffer.generateBitmap();

                    mesh.remove();
                    material.onDestroy();
                    geometry.onDestroy();

                    // Views can only be changed on the UI thread, so the bitmap is set through
                    // post.
                    imageView.post(() -> imageView.setImageBitmap(bitmap));
                }
            } finally {
                renderer.onDestroy();
                pixelBuffer.onDestroy();
            }
        });
        // Shutdown lets the already-queued job finish, then ends the thread without waiting for it
        // here.
        executor.shutdown();
    }
}
