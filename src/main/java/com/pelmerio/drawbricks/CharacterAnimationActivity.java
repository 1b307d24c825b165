/*
 * Runs a character animation viewer: the left half of the screen holds a widget timeline, and the
 * right half holds a 3D view of a skinned character. Picking a character or an animation in the UI
 * only records a request. The GL thread's onDrawFrame applies that request by rebuilding the mesh
 * through loadCharacter and then the timeline through createUI. The shared currentTime and playing
 * fields link the timeline cells, the play button and the pose drawn each frame. onSurfaceChanged
 * must build the camera, floor and shadow before the first frame loads a character, because
 * loadCharacter positions those meshes.
 */
package com.pelmerio.drawbricks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.ImageWidget;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.contentdialog.CharacterEditorDialog;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.tool.BoneSelectTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterAnimationActivity extends BaseActivity implements View.OnTouchListener,
        GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {
    /**
     * Used by each CharacterPiece built in loadCharacter to produce geometry and material for the
     * chosen character.
     */
    private PieceHelper pieceHelper;
    private PerspectiveCamera camera;
    private OrbitControls orbitControls;
    private Scene scene;
    private SkinnedMesh skinnedMesh;
    private Animation currentAnimation;
    private GLCanvas canvas;
    /**
     * Created once in onSurfaceChanged; loadCharacter rescales and moves it under each new
     * character's feet.
     */
    private Mesh shadowMesh;
    private Mesh planeMesh;
    /**
     * Full surface size captured in the first onSurfaceChanged; the 3D viewport and the widget
     * container each take half of the width.
     */
    private short screenWidth;
    private short screenHeight;
    /**
     * Reused for every touch: onTouch refreshes it from the MotionEvent before the widget tree
     * receives it.
     */
    private final TouchEvent<FlexLayout> touchEvent = new TouchEvent<>();
    private BoxWidget container;

    /**
     * Swapped onto the play button by its click handler to show whether playback is running.
     */
    private final Texture playTexture = new Texture(this, R.drawable.icon_play);
    private final Texture pauseTexture = new Texture(this, R.drawable.icon_pause);

    /**
     * Playhead on the same scale as the timeline cells, i/frameLength, so it runs from 0 to 1; it
     * is set by cell clicks, reset on each reload and rewritten from elapsed time while playing.
     */
    private float currentTime = 0;
    private boolean playing = false;
    private String currentCharacterName = "character";
    private String currentAnimationName = "idle";

    /**
     * Pending selections, applied and then set to null in onDrawFrame; null means nothing is
     * pending. They start non-null so that the first frame loads the saved character and the idle
     * animation, and builds the UI.
     */
    private String requestCharacterName = "character";
    private String requestAnimationName = "idle";

    /**
     * Choices for the character combo box; index 0 is always the built-in "character".
     */
    private final ArrayList<String> characterNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.character_animation_activity);

        // Restores the last character picked in the combo box, which stores it under "char_name".
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        currentCharacterName = requestCharacterName =
                preferences.getString("char_name", "character");

        try {
            characterNames.add("character");

            // Adds every entry of the bricks resource whose category is "character" and that has
            // an "animation" key. A JSONException from parsing or a missing field stops the scan,
            // and the list keeps whatever was gathered so far.
            String jsonString = FileUtils.readString(this, R.raw.bricks);
            JSONArray jsonArray = new JSONArray(jsonString);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("category").equals("character") &&
                        jsonObject.has("animation")) {
                    characterNames.add(jsonObject.getString("name"));
                }
            }
        } catch (JSONException ignored) {
        }

        pieceHelper = new PieceHelper(this);

        // glView and renderer are declared outside this class; init() is called last so that both
        // listeners and the touch handler are registered first.
        glView = findViewById(R.id.glView);
        glView.setRenderContinuously(true);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);

        renderer = glView.getRenderer();
        scene = renderer.getScene();

        renderer.setClearColor(0xFF373737);
        renderer.setOnSurfaceChangedListener(this);
        renderer.setOnDrawFrameListener(this);
        glView.setOnTouchListener(this);
        glView.init();
    }

    /**
     * Builds a text widget that opens a dropdown menu and returns that text widget for the caller
     * to place. The menu is added to container rather than beside the box so it can overlay other
     * widgets, which means container must already exist. With hud false, the box gets the larger
     * bordered style used in the bottom bar.
     */
    private BoxWidget createComboBoxWidget(ArrayList<String> items, int selectedIndex, boolean hud,
                                           FlexLayout.OnClickListener listener) {
        TextWidget comboBox = new TextWidget(this, UnitUtils.dpToPx(72), "auto");
        comboBox.setPadding(UnitUtils.dpToPx(2));
        comboBox.setText(items.get(selectedIndex));
        comboBox.setTextSize(UnitUtils.dpToPx(12));

        // Example: a 480 dpi display gives 480 / 240 = 2, which is passed as the border image
        // scale.
        float scaleFactor = (float) Resources.getSystem().getDisplayMetrics().densityDpi / 240;

        if (!hud) {
            comboBox.setWidth(UnitUtils.dpToPx(190));
            comboBox.setHeight(UnitUtils.dpToPx(44));
            comboBox.setAlignContent(FlexLayout.Alignment.CENTER);
            comboBox.setPaddingLeft(UnitUtils.dpToPx(12));
            comboBox.style.setColor(0xFFFFFF);
            comboBox.setTextSize(UnitUtils.dpToPx(16));
            comboBox.style.setBorderImage(
                    new Texture(this, com.pelmerio.bricks3dengine.R.drawable.combo_box_normal),
                    new short[]{15, 17}, new short[]{15, 23, 40, 46}, scaleFactor, 0x636363);
        }

        BoxWidget menu = new BoxWidget(this, UnitUtils.dpToPx(170), "auto");
        menu.style.setBorderImage(
                new Texture(this, com.pelmerio.bricks3dengine.R.drawable.content_dialog_background),
                new short[]{16, 62}, new short[]{16, 62}, scaleFactor);
        menu.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        menu.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        menu.setAlignSelf(FlexLayout.AlignSelf.CENTER);
        menu.setBorderWidth(UnitUtils.dpToPx(2));
        menu.setPadding(UnitUtils.dpToPx(8));
        menu.setVisible(false);
        menu.setAlignSelf(FlexLayout.AlignSelf.RIGHT_BOTTOM);
        // Anchored to the combo box and shifted left by the box width, so the menu opens relative
        // to the box.
        menu.setMarginLeft(-comboBox.getWidth());
        container.addChild(menu);

        menu.setAnchor(comboBox);

        BoxWidget menuContent = new BoxWidget(this, "100%", "auto");
        menuContent.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        menuContent.setOverflow(FlexLayout.Overflow.SCROLL_Y);
        menu.addChild(menuContent);

        for (String item : items) {
            TextWidget menuItem = new TextWidget(this, "100%", "auto");
            menuItem.setMargin(UnitUtils.dpToPx(5));

            menuItem.setText(item);
            menuItem.setTextSize(UnitUtils.dpToPx(16));
            menuItem.style.setColor(0xFFFFFF);
            // Sets the box text, passes the clicked item widget to the listener so it can read the
            // text, and then hides the menu.
            menuItem.setOnClickListener(view -> {
                comboBox.setText(item);
                listener.onClick(menuItem);
                menu.setVisible(false);
            });
            menuContent.addChild(menuItem);
        }

        comboBox.setOnClickListener(view -> {
            // If the menu would reach below the screen bottom, it is realigned to open upward
            // before layout is refreshed.
            if (menu.getY() + menu.getHeight() > screenHeight)
                menu.setAlignSelf(FlexLayout.AlignSelf.RIGHT_TOP);
            container.requestLayoutUpdate();
            menu.bringToFront();
            menu.setVisible(true);
        });

        return comboBox;
    }

    /**
     * Rebuilds the whole timeline panel for the current animation and skinnedMesh, so
     * loadCharacter must run first. The container is created once, at half the screen width, and
     * is cleared on later calls.
     */
    private void createUI() {
        if (container == null) {
            container = new BoxWidget(this, screenWidth * 0.5f, screenHeight);
            container.setContentDirection(FlexLayout.ContentDirection.COLUMN);
            container.style.setBackgroundColor(0x424242);
        } else {
            container.removeAllChildren();
        }

        BoxWidget timeline = new BoxWidget(this, "100%", "100%");
        timeline.setOverflow(FlexLayout.Overflow.SCROLL_Y);
        container.addChild(timeline);

        BoxWidget timelineContent = new BoxWidget(this, "100%", "auto");
        timelineContent.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        timelineContent.setOverflow(FlexLayout.Overflow.SCROLL_X);
        timeline.addChild(timelineContent);

        float trackHeight = UnitUtils.dpToPx(24f);
        float keyframeSize = trackHeight;

        BoxWidget timeBar = new BoxWidget(this, "auto", trackHeight);
        timeBar.setAlignContent(FlexLayout.Alignment.CENTER);
        timeBar.style.setBackgroundColor(0x616161);
        timelineContent.addChild(timeBar);

        // Accepts a pick only when no character request is pending; onDrawFrame clears the request
        // once it has been applied. The pick is also saved for the next launch.
        timeBar.addChild(createComboBoxWidget(characterNames, characterNames.indexOf(currentCharacterName), true, view -> {
            if (requestCharacterName == null) {
                requestCharacterName = ((TextWidget) view).getText();

                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                preferences.edit().putString("char_name", requestCharacterName).apply();
            }
        }));

        float fps = 24;
        // Number of frame steps at 24 fps; for example, a 2.5 s animation gives 60 steps, so 61
        // cells numbered 0 to 60 are drawn.
        int frameLength = Mathf.round(currentAnimation.getDuration() * fps);

        for (int i = 0; i <= frameLength; i++) {
            // Normalised time for cell i; with 60 steps, cell 15 gives 0.25.
            final float timeFrame = i / ((float) frameLength);

            TextWidget keyframe = new TextWidget(this, trackHeight, "100%") {
                @Override
                public synchronized void draw(float deltaTime, GLCanvas canvas) {
                    // The background is cleared on every draw and then tinted red when this cell
                    // matches currentTime, so the highlight follows playback and clicks without
                    // any rebuild.
                    style.setBackgroundColor(0, 0f);

                    if (Mathf.isAlmostEquals(timeFrame, currentTime))
                        style.setBackgroundColor(0xFF0000, 0.3f);

                    super.draw(deltaTime, canvas);
                }
            };
            keyframe.setJustifyContent(FlexLayout.Alignment.CENTER);
            keyframe.setAlignContent(FlexLayout.Alignment.CENTER);
            keyframe.setTextSize(UnitUtils.dpToPx(12));
            keyframe.setText(i);
            keyframe.style.setColor(0x00000000);
            // Seeks by setting currentTime; this only persists while paused, because the playing
            // branch of onDrawFrame overwrites currentTime each frame.
            keyframe.setOnClickListener(view -> currentTime = timeFrame);
            timeBar.addChild(keyframe);
        }

        AnimationObject[] animationObjects = currentAnimation.getAnimationObjects();

        // One track row per animated bone, labelled with the bone's name and colour.
        for (AnimationObject animationObject : animationObjects) {
            Bone bone = skinnedMesh.getBoneAt(animationObject.getIndex());

            BoxWidget track = new BoxWidget(this, "auto", trackHeight);
            track.setAlignContent(FlexLayout.Alignment.CENTER);
            timelineContent.addChild(track);

            TextWidget nameText = new TextWidget(this, UnitUtils.dpToPx(72), "auto");
            nameText.setPadding(UnitUtils.dpToPx(2));
            nameText.setTextSize(UnitUtils.dpToPx(12));
            nameText.setText(bone.getName());
            nameText.style.setColor(BoneSelectTool.getBoneColor(bone.getName()));
            nameText.setOverflow(FlexLayout.Overflow.HIDDEN);
            track.addChild(nameText);

            AnimationKeyframe[] animationKeyframes = animationObject.getKeyframes();

            for (int i = 0; i <= frameLength; i++) {
                final float timeFrame = i / ((float) frameLength);

                int hasKeyframe = 0;
                for (int j = 0, m = animationKeyframes.length; j < m; j++) {
                    // Keyframe times are scaled by frameLength and rounded to a cell; for example,
                    // time 0.5 with 60 steps marks cell 30.
                    if (i == Mathf.round(animationKeyframes[j].getTime() * frameLength)) {
                        hasKeyframe = 1;
                        break;
                    }
                }

                BoxWidget keyframe = new BoxWidget(this, keyframeSize, keyframeSize) {
                    @Override
                    public synchronized void draw(float deltaTime, GLCanvas canvas) {
                        style.setBackgroundColor(0, 0f);

                        if (Mathf.isAlmostEquals(timeFrame, currentTime))
                            style.setBackgroundColor(0xFF0000, 0.3f);

                        super.draw(deltaTime, canvas);
                    }
                };
                keyframe.setJustifyContent(FlexLayout.Alignment.CENTER);
                keyframe.setAlignContent(FlexLayout.Alignment.CENTER);
                keyframe.style.setBorderColor(0x636363);
                keyframe.setBorderWidth(UnitUtils.dpToPx(1));

                track.addChild(keyframe);

                if (hasKeyframe == 1) {
                    float selectKeyframeSize = UnitUtils.dpToPx(12);
                    BoxWidget selectKeyframe = new BoxWidget(this, selectKeyframeSize, selectKeyframeSize);
                    selectKeyframe.style.setBorderRadius(selectKeyframeSize * 0.5f);
                    selectKeyframe.style.setBackgroundColor(0xB7B7B7);
                    selectKeyframe.style.setBorderColor(0x212121);
                    selectKeyframe.setBorderWidth(UnitUtils.dpToPx(2));

                    keyframe.addChild(selectKeyframe);
                }
            }
        }

        BoxWidget bottomBar = new BoxWidget(this, "100%", "auto");
        bottomBar.setPadding(UnitUtils.dpToPx(5));
        container.addChild(bottomBar);

        ArrayList<String> animationNames = new ArrayList<>();
        Animation[] animations = skinnedMesh.animationSet.getAnimations();
        for (Animation animation : animations)
            animationNames.add(animation.getName());

        // Same deferred pattern as the character box: the pick is ignored while an earlier
        // animation request is still pending.
        bottomBar.addChild(createComboBoxWidget(animationNames, animationNames.indexOf(currentAnimationName), false, textWidget -> {
            if (requestAnimationName == null) {
                requestAnimationName = ((TextWidget) textWidget).getText();
            }
        }));

        ImageWidget playImage = new ImageWidget(this, UnitUtils.dpToPx(44), UnitUtils.dpToPx(44));
        playImage.setTexture(new Texture(this, R.drawable.icon_play));
        playImage.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        playImage.setAlignSelf(FlexLayout.AlignSelf.RIGHT_CENTER);
        // Only toggles the playing flag and the icon; onDrawFrame starts the animation or holds
        // the pose according to that flag.
        playImage.setOnClickListener(view -> {
            if (playing) {
                playing = false;
                playImage.setTexture(playTexture);
            } else {
                playing = true;
                playImage.setTexture(pauseTexture);
            }
        });
        bottomBar.addChild(playImage);
    }

    /**
     * Replaces the displayed character with a new SkinnedMesh for currentCharacterName and selects
     * currentAnimationName from its animation set. It also repositions the floor and shadow and
     * fits the camera, so onSurfaceChanged must have created planeMesh, shadowMesh and camera
     * first.
     */
    private void loadCharacter() {
        CharacterPiece characterPiece = new CharacterPiece(pieceHelper);

        // The built-in "character" is assembled from fixed skin parts; any other name loads the
        // file named after it.
        if (currentCharacterName.equals("character"))
            characterPiece.setSkin(new String[]{"head-1", "body-1"});
        else
            characterPiece.setFilename(currentCharacterName + ".json");

        Geometry geometry = characterPiece.getGeometry();
        Box3 boundingBox = geometry.computeBoundingBox();
        // Puts the floor one unit below the lowest point of the model's bounding box.
        planeMesh.position.y = boundingBox.min.y - 1;

        Vector3 dimension = boundingBox.getSize();

        // The shadow is scaled by the larger horizontal extent; for example, a 2 x 4 x 3 box gives
        // a scale of 3 on x and z.
        shadowMesh.scale.x = shadowMesh.scale.z = Math.max(dimension.x, dimension.z);
        shadowMesh.position.y = boundingBox.min.y;

        // The previous mesh is destroyed and removed from the scene before the new one is created,
        // so only one character is shown.
        if (skinnedMesh != null) {
            skinnedMesh.onDestroy();
            skinnedMesh.remove();
        }

        Material material = characterPiece.createMaterial(new int[]{0xB7B7B7});
        skinnedMesh = new SkinnedMesh(geometry, material);
        currentAnimation = skinnedMesh.animationSet.get(currentAnimationName);
        scene.addChild(skinnedMesh);

        Bone[] bones = skinnedMesh.getBones();
        // Matrices are updated before bone world positions are read, so each label starts at its
        // bone.
        skinnedMesh.updateMatrix();

        for (Bone bone : bones) {
            String name = bone.getName();
            Vector3 origin = new Vector3();
            bone.getWorldPosition(origin);

            Sprite label = BoneSelectTool.createLabelSprite(name, BoneSelectTool.getBoneColor(name), origin);
            label.setWidth(24);
            label.setHeight(12);
            bone.attachObject(label);

            // The label's world position is converted into skinnedMesh local space because the
            // label becomes a child of that mesh.
            Transform.worldPointToLocal(skinnedMesh.position, skinnedMesh.quaternion, label.position);
            skinnedMesh.addChild(label);
        }

        camera.fitToObject(skinnedMesh, 0.7f, 11.25f, 45, false);
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        if (camera != null) return;

        screenWidth = viewport.width;
        screenHeight = viewport.height;
        viewport.set(screenWidth / 2, 0, screenWidth / 2, screenHeight);

        camera = new PerspectiveCamera(45f, viewport.aspect(), 1, 10000);
        camera.lookAt(scene.position);
        orbitControls = new OrbitControls(camera);

        scene.setFog(new Fog(0x373737, 250, 500));

        AmbientLight ambientLight = new AmbientLight(0x606060);
        scene.addChild(ambientLight);

        HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0, 0.8f);
        hemisphereLight.position.copy(SceneUtils.lightPosition);
        scene.addChild(hemisphereLight);

        MeshMaterial shadowMaterial = new MeshMaterial(0x575757);
        shadowMaterial.setFog(true);
        // The plane is turned a quarter turn about X to serve as the floor, and it uses fog so it
        // fades into the clear colour.
        planeMesh = new Mesh(new PlaneGeometry(1000, 1000).rotateX(-1.5707964f), shadowMaterial);
        scene.addChild(planeMesh);

        shadowMesh = CharacterEditorDialog.createShadowMesh(renderer);
        scene.addChild(shadowMesh);

        // Full-screen canvas that the widget container draws into at the end of each frame.
        canvas = new GLCanvas(screenWidth, screenHeight, false);
        canvas.clear(0x0);

        renderer.setCamera(camera);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The widget tree gets the touch first; the orbit camera only receives touches the widgets
        // did not handle, and the event is always consumed.
        touchEvent.update(event);

        boolean handledTouch = container != null && container.dispatchTouchEvent(touchEvent);
        if (orbitControls != null && !handledTouch)
            orbitControls.onTouchEvent(event);
        return true;
    }

    @Override
    public void onDrawFrame(Clock clock) {
        // Check for character/animation change
        if (requestCharacterName != null || requestAnimationName != null) {
            // Animation change
            if (requestAnimationName != null)
                currentAnimationName = requestAnimationName;
            // Character change
            if (requestCharacterName != null) {
                // A character change always resets the animation to "idle", overriding any
                // animation request made in the same frame.
                currentAnimationName = "idle";
                currentCharacterName = requestCharacterName;
            }
            // Each reload stops playback and rewinds to the start, and loadCharacter must run
            // before createUI because the UI reads the new mesh and animation.
            currentTime = 0;
            playing = false;

            // Load new character
            loadCharacter();

            // Recreate UI
            createUI();

            // Clearing both requests reopens the combo boxes to new picks.
            requestCharacterName = null;
            requestAnimationName = null;
        }

        // Restored to the right half every frame because the end-of-frame widget pass widens the
        // viewport to the full screen.
        renderer.viewport.set(screenWidth / 2, 0, screenWidth / 2, screenHeight);
        orbitControls.update();

        final float deltaTime = clock.getDeltaTime();

        // Deferred until the scene has been drawn so the timeline widgets are painted last, across
        // the whole surface.
        renderer.runOnEndDrawFrame(() -> {
            renderer.viewport.set(0, 0, screenWidth, screenHeight);
            renderer.state.viewport(renderer.viewport);
            container.update();
            container.requestDraw();
            container.draw(deltaTime, canvas);
            canvas.render(renderer);
        });

        if (!playing) {
            // When paused, the mesh is reset to its rest pose and the animation is applied at
            // currentTime with zero time step, showing a still frame.
            skinnedMesh.pose();
            currentAnimation.play(currentTime);
            skinnedMesh.animationSet.update(0);
        } else {
            if (!currentAnimation.isPlaying()) currentAnimation.play();
            float fps = 24;
            float frames = currentAnimation.getDuration() * fps;
            // Snaps the playhead to whole frame steps; for example, with 60 frames and elapsed
            // time 0.26, round(15.6) = 16 gives 16/60, which matches timeline cell 16.
            currentTime = Mathf.round(currentAnimation.getElapsedTime() * frames) / frames;
            skinnedMesh.animationSet.update(deltaTime);
        }
    }
}
