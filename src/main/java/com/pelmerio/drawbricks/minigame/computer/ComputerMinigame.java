/*
 * Turns the screen face of a piece into a working desktop drawn on an offscreen GLCanvas. onLoad
 * splits the screen faces into their own mesh textured with the canvas render target, creates the
 * programs and builds the widget tree; exit releases textures and canvas and restores the original
 * geometry. Touches are raycast onto the screen mesh in onTouchEvent and queued as desktop pixel
 * coordinates, and update drains that queue under the same lock, applies deferred program start
 * and close requests, and redraws wallpaper and widgets into the canvas each frame.
 */
package com.pelmerio.drawbricks.minigame.computer;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.Noise;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.ClockWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.ImageWidget;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.PieceView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Locale;

public class ComputerMinigame extends Minigame {
    /**
     * Receives the faces split off in onLoad; used as the screen mesh's geometry and as the
     * bounding box for mapping touches to pixels.
     */
    private final Geometry screenGeometry = new Geometry();
    /**
     * Textures cached by file basename; all are destroyed in exit.
     */
    private final ArrayAssoc<Texture> textures = new ArrayAssoc<>();
    private final TouchEvent<FlexLayout> touchEvent = new TouchEvent<>();
    protected BoxWidget desktopLayout;
    protected VirtualKeyboard virtualKeyboard;
    /**
     * Each entry is {action, x, y} in desktop pixels; onTouchEvent adds and update removes, both
     * inside synchronized blocks on this queue.
     */
    private final ArrayDeque<Float[]> eventQueue = new ArrayDeque<>();
    private Mesh screenMesh;
    /**
     * The view mesh's geometry from before onLoad, put back on exit.
     */
    private Geometry originGeometry;
    private GLCanvas canvas;
    private Program[] programs;
    private Texture wallpaperTexture;
    /**
     * Close and start requests from click listeners, carried out in the next update after touch
     * dispatch has finished; only the first request per frame is kept.
     */
    private Program requestFinishProgram;
    private Program requestRunProgram;

    public ComputerMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    /**
     * Parents the camera to the view mesh, places it at the screen mesh position, moves it 85% of
     * the piece depth along its local Z and aims back at the screen; it reads screenMesh, so
     * onLoad must have created it.
     */
    @Override
    protected void setupCamera() {
        camera.setParent(pieceView.viewMesh);
        camera.position.copy(screenMesh.position);
        camera.translateZ(pieceView.depth * .85f);
        camera.lookAt(screenMesh.position);
    }

    @Override
    public void onLoad() {
        originGeometry = pieceView.viewMesh.getGeometry();
        // The local result becomes the view mesh's geometry, and the field is the one used for the
        // screen mesh below; the local name shadows the field, hence this.
        Geometry screenGeometry = originGeometry.remove(this.screenGeometry, 1);

        // The first vertex normal gives the projection direction for the screen's planar UV
        // mapping.
        Vector3 screenNormal = new Vector3().fromArrayBuffer(this.screenGeometry.normals, 0);
        UVMapping.projectFromView(this.screenGeometry, screenNormal, new UVMapping.Options());

        pieceView.viewMesh.setGeometry(screenGeometry);

        // Array order is the order of the dock icons.
        programs = new Program[]{
                new NotepadProgram(this),
                new PaintProgram(this),
                new CalculatorProgram(this),
                new CalendarProgram(this)
        };

        virtualKeyboard = new VirtualKeyboard(this);

        // Desktop pixel space is 1024 by 640; desktopLayout takes this size and touch coordinates
        // are scaled into it.
        canvas = new GLCanvas(1024, 640);
        canvas.setFont(FontUtils.getFont(activity, "RobotoRegular.ttf"));

        RenderTarget target = canvas.getRenderTarget();
        target.setFormat(Format.RGB8);

        MeshLambertMaterial material = new MeshLambertMaterial(target);

        // Must run after programs and canvas exist, since the desktop reads both.
        createDesktopLayout();

        screenMesh = new Mesh(this.screenGeometry, material);
        this.screenGeometry.center(screenMesh.position);
        // A child of the view mesh, so it moves with the piece.
        pieceView.viewMesh.addChild(screenMesh);

        super.onLoad();
    }

    /**
     * Programs get onExit first; the view mesh's current geometry, the one installed in onLoad, is
     * destroyed before the original is put back.
     */
    @Override
    public void exit() {
        for (Program program : programs) {
            program.onExit();
        }
        wallpaperTexture.onDestroy();

        for (int i = 0; i < textures.size(); i++) {
            Texture texture = textures.valueAt(i);
            texture.onDestroy();
        }

        pieceView.viewMesh.removeChild(screenMesh);
        pieceView.viewMesh.getGeometry().onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);
        screenGeometry.onDestroy();
        canvas.onDestroy();

        super.exit();
    }

    /**
     * Loads from the asset directory once per basename, so "a/x.png" and "b/x.png" share whichever
     * entry was created first.
     */
    public Texture getTexture(String name) {
        String basename = FileUtils.getBasename(name);
        Texture texture = textures.get(basename);
        if (texture == null) {
            textures.put(basename, texture = new Texture(
                    activity, getAssetDir() + "/" + name)
            );
        }
        return texture;
    }

    /**
     * Root sized to the canvas, holding the dock with one icon per program at the bottom and the
     * clock and date near the top.
     */
    private void createDesktopLayout() {
        desktopLayout = new BoxWidget(activity, canvas.getWidth(), canvas.getHeight());
        desktopLayout.setAlignContent(FlexLayout.Alignment.CENTER);
        desktopLayout.setJustifyContent(FlexLayout.Alignment.CENTER);

        Texture dockBackgroundTexture = this.getTexture("dock_background.png");

        BoxWidget dockLayout = new BoxWidget(activity, 640f, 100f);
        dockLayout.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        dockLayout.setAlignSelf(FlexLayout.AlignSelf.CENTER_BOTTOM);
        dockLayout.setAlignContent(FlexLayout.Alignment.CENTER);
        dockLayout.setJustifyContent(FlexLayout.Alignment.CENTER);
        dockLayout.style.setBorderImage(dockBackgroundTexture, new short[]{48, 144}, null);
        dockLayout.setMarginBottom(20);
        desktopLayout.addChild(dockLayout);

        FlexLayout hotbar = new FlexLayout();
        hotbar.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        hotbar.setAlignSelf(FlexLayout.AlignSelf.CENTER_BOTTOM);
        dockLayout.addChild(hotbar);

        for (Program program : programs) {
            BoxWidget buttonLayout = new BoxWidget(activity, 100f, 150f);
            buttonLayout.setMarginLeft(10);
            buttonLayout.setMarginRight(10);
            buttonLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);
            buttonLayout.setOverflow(FlexLayout.Overflow.HIDDEN);
            hotbar.addChild(buttonLayout);

            Texture programIconTexture = program.getIconTexture();

            ImageWidget iconWidget = new ImageWidget(activity, 100f, 100f);
            iconWidget.setTexture(programIconTexture);
            iconWidget.setTag("program", program);
            iconWidget.setPadding(8);
            iconWidget.setOnClickListener(v -> {
                // A second click before the next update is ignored.
                if (requestRunProgram == null) {
                    requestRunProgram = program;
                }
            });
            buttonLayout.addChild(iconWidget);

            // Mirrored, faded copy of the icon drawn below it as a reflection
            ImageWidget iconReflectionWidget = new ImageWidget(activity, 100f, 100f);
            iconReflectionWidget.setTexture(programIconTexture);
            iconReflectionWidget.setPadding(8);
            // The button box is 150 high with hidden overflow, so the flipped copy starting 90
            // down shows only 60 of its 100 pixels.
            iconReflectionWidget.setMarginTop(90);
            iconReflectionWidget.setPositionType(FlexLayout.PositionType.ABSOLUTE);
            iconReflectionWidget.style.setScale(1, -1);
            iconReflectionWidget.style.setOpacity(.4f);
            buttonLayout.addChild(iconReflectionWidget);
        }

        FlexLayout todayLayout = new FlexLayout("100%", "auto");
        todayLayout.setAlignContent(FlexLayout.Alignment.CENTER);
        todayLayout.setMarginTop(100);
        todayLayout.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        todayLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        desktopLayout.addChild(todayLayout);

        ClockWidget clockWidget = new ClockWidget(activity, 140f, 140f);
        clockWidget.setMarginBottom(10);
        todayLayout.addChild(clockWidget);

        TextWidget dateWidget = new TextWidget(activity);
        // The date text is set once when the layout is built, using the device locale.
        dateWidget.setText(new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
                .format(System.currentTimeMillis()));
        dateWidget.setTextSize(30);
        dateWidget.style.setColor(0xffffff);
        todayLayout.addChild(dateWidget);
    }

    /**
     * Draws a grid of 64-pixel tiles (16 by 10 on the 1024 by 640 canvas) into a texture once:
     * each tile is filled white with opacity half the absolute Perlin noise value, then outlined
     * faintly; antialiasing is off while drawing and restored afterwards.
     */
    private void createWallpaper() {
        int backgroundColor = 0xff01579b;
        canvas.clear(backgroundColor);

        int cols = canvas.getWidth() / 64;
        int rows = canvas.getHeight() / 64;
        float size = 4;
        float hsize = size / 2;
        canvas.setStrokeWidth(size);
        canvas.setAntialias(false);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                canvas.setColor(0xffffff, Math.abs(Noise.perlinNoise((float) x / rows, (float) y / cols)) * .5f);
                canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
                // The fill is inset by half the stroke width: tile column 1 starts at 66 and is 60
                // wide.
                canvas.drawRect(x * 64 + hsize, y * 64 + hsize, 64 - size, 64 - size);
                canvas.setColor(0xffffff, .1f);
                canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
                // The outline is inset by a full stroke width: column 1 starts at 68 and is 56
                // wide.
                canvas.drawRect(x * 64 + size, y * 64 + size, 64 - size * 2, 64 - size * 2);
            }
        }
        canvas.setAntialias(true);
        wallpaperTexture = canvas.generateTexture(activity.getRenderer());
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only down, move and up are mapped; other actions are dropped.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Refreshes the piece's matrix so the ray test uses its current transform.
                pieceView.viewMesh.updateMatrix();

                activity.raycaster.setFromMotionEventAndCamera(event, camera);
                RaycastHit intersection = activity.raycaster.intersectObject(screenMesh);

                if (intersection.hasHit) {
                    // Convert the hit point into screen-local coordinates, then into desktop pixels
                    Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, intersection.point);
                    Transform.worldPointToLocal(screenMesh.position, screenMesh.quaternion, intersection.point);
                    Box3 box3 = screenGeometry.getBoundingBox();
                    Vector3 size = box3.getSize();
                    // Treats the box as centred on the local origin: with x from -0.5 to 0.5, a
                    // hit at 0.25 gives 0.75, or 768 of 1024 pixels. y is flipped because canvas
                    // rows grow downward, so the top edge maps to 0.
                    float x = (intersection.point.x + box3.max.x) / size.x;
                    float y = 1 - ((intersection.point.y + box3.max.y) / size.y);

                    synchronized (eventQueue) {
                        eventQueue.add(new Float[]{
                                (float) event.getAction(),
                                x * desktopLayout.getWidth(),
                                y * desktopLayout.getHeight()
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void update(float deltaTime) {
        // The wallpaper is made on the first frame, from the render loop.
        if (wallpaperTexture == null) {
            createWallpaper();
        }
        synchronized (eventQueue) {
            while (!eventQueue.isEmpty()) {
                Float[] objects = eventQueue.poll();
                // The shared touchEvent object is refilled for each queued entry, so events reach
                // the widgets in arrival order.
                touchEvent.update(objects[0].intValue(), objects[1], objects[2]);
                desktopLayout.dispatchTouchEvent(touchEvent);
            }
        }
        // A close runs before a start in the same frame.
        if (requestFinishProgram != null) {
            finishProgram(requestFinishProgram);
            requestFinishProgram = null;
        }
        if (requestRunProgram != null) {
            runProgram(requestRunProgram);
            requestRunProgram = null;
        }
        // Background and wallpaper are repainted only when the layout reports it can draw.
        if (desktopLayout.isCanDraw()) {
            canvas.clear(0xff01579b);
            if (wallpaperTexture != null) {
                canvas.drawImage(wallpaperTexture, 0, 0);
            }
        }
        if (virtualKeyboard.isVisible()) {
            virtualKeyboard.update();
        }
        for (Program program : programs) {
            if (program.running) {
                program.update();
            }
        }
        desktopLayout.update();
        desktopLayout.draw(deltaTime, canvas);
    }

    private void runProgram(Program program) {
        // The running flag keeps a second icon click from opening a duplicate window.
        if (!program.running) {
            program.running = true;
            createWindowLayout(program);
        }
    }

    private void finishProgram(Program program) {
        if (program.running) {
            // Finds the window by its "Window" name and the program tag set in createWindowLayout,
            // and removes the first match before calling finish.
            for (int i = 0; i < desktopLayout.getChildCount(); i++) {
                FlexLayout window = desktopLayout.getChildAt(i);
                if (window.getName().equals("Window")) {
                    if (window.getTag("program") == program) {
                        desktopLayout.removeChild(window);
                        break;
                    }
                }
            }
            program.finish();
            program.running = false;
        }
    }

    private void createWindowLayout(Program program) {
        // Requested sizes are clamped to the canvas: a 700-high request becomes 640, while the
        // calculator's 340 by 500 passes unchanged.
        int width = Math.min(program.getWindowWidth(), canvas.getWidth());
        int height = Math.min(program.getWindowHeight(), canvas.getHeight());
        FlexLayout.AlignSelf alignSelf = program.getWindowAlignSelf();
        BoxWidget windowLayout = new BoxWidget(activity, width, height);
        windowLayout.setName("Window");
        windowLayout.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        windowLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        // Centred by default; a non-null getWindowAlignSelf from the program overrides this.
        windowLayout.setAlignSelf(FlexLayout.AlignSelf.CENTER);
        windowLayout.style.setBackgroundColor(0xcfd8dc);
        windowLayout.style.setBoxShadow(0, 0, 20, 0, .6f);
        windowLayout.setBorderWidth(2);
        windowLayout.style.setBorderColor(0x455a64);
        if (alignSelf != null) {
            windowLayout.setAlignSelf(alignSelf);
        }
        windowLayout.setTag("program", program);

        BoxWidget headerLayout = new BoxWidget(activity, "100%", 64f);
        headerLayout.setAlignContent(FlexLayout.Alignment.CENTER);
        headerLayout.setPaddingLeft(10);
        headerLayout.setPaddingRight(10);
        headerLayout.style.setBackgroundLinearGradient(90, 0xeceff1, 0xcfd8dc);
        windowLayout.addChild(headerLayout);

        TextWidget titleWidget = new TextWidget(activity, "100%", "auto");
        titleWidget.setTextSize(30);
        titleWidget.setText(program.getTitle());
        headerLayout.addChild(titleWidget);

        if (program.isUseShareButton()) {
            ImageWidget shareButton = new ImageWidget(activity, 54f, 54f);
            shareButton.setTexture(this.getTexture("share_button.png"));
            shareButton.setMarginRight(10);
            shareButton.setOnClickListener(v -> {
                program.onShare();
            });
            headerLayout.addChild(shareButton);
        }

        ImageWidget closeButton = new ImageWidget(activity, 54f, 54f);
        closeButton.setTexture(this.getTexture("close_button.png"));
        closeButton.setOnClickListener(v -> {
            // Closing is deferred to update, like starting.
            if (requestFinishProgram == null) {
                requestFinishProgram = program;
            }
        });
        headerLayout.addChild(closeButton);

        BoxWidget mainLayout = new BoxWidget(activity, "100%", "100%");
        mainLayout.setMargin(0, 10, 10, 10);
        mainLayout.style.setBackgroundColor(0xffffff);
        mainLayout.setBorderWidth(1);
        mainLayout.style.setBorderColor(0x455a64);
        // The program fills the content area before the window joins the desktop.
        program.init(mainLayout);
        windowLayout.addChild(mainLayout);
        desktopLayout.addChild(windowLayout);
    }
}
