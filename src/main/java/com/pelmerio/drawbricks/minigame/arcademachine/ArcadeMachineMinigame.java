package com.pelmerio.drawbricks.minigame.arcademachine;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.minigame.arcademachine.arcadegame1.ArcadeGame1;
import com.pelmerio.drawbricks.minigame.arcademachine.arcadegame2.ArcadeGame2;
import com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3.ArcadeGame3;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.Arrays;
import java.util.List;

/**
 * Makes an arcade-machine piece playable on a screen in the 3D scene. onLoad cuts the screen out
 * of the piece mesh and replaces it with a mesh textured by an offscreen GLCanvas, and games and
 * the selection dialog draw on that canvas. update shows the dialog until a row is clicked, then
 * sets up the chosen BaseGame and steps it at a fixed rate. Touches are raycast onto the screen
 * mesh, turned into canvas coordinates and sent to the FlexLayout tree. exit puts the original
 * geometry back and frees the canvas and the screen geometry.
 */
public class ArcadeMachineMinigame extends Minigame implements FlexLayout.OnClickListener {

    /**
     * Passed to each game through setFPS. The step interval in update is fixed separately and does
     * not read this field.
     */
    private final byte FPS = 30;
    private final Geometry screenGeometry = new Geometry();
    private final TouchEvent touchEvent = new TouchEvent();
    private Geometry originGeometry;
    private GLCanvas canvas;
    private BaseGame game;
    private List<BaseGame> games;
    private FlexLayout container;
    private Mesh screenMesh;
    /**
     * Accumulated frame time and the time of the last game step, used to throttle game.update.
     */
    private float elapsedTime = 0;
    private float lastTime = 0;
    /**
     * Set by onClick and read in update, which hands the picked game over to the game loop.
     */
    private boolean requestStartGame = false;
    /**
     * Guards the one-time build and draw of the dialog, because update calls showGameSelectDialog
     * every frame until a game is picked.
     */
    private boolean gameSelectDialogVisible = false;
    private boolean selectingGame = true;

    public ArcadeMachineMinigame(@NonNull CharacterControl characterControl,
                                 @NonNull PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    public void update(float delta) {
        // The setup below runs once per chosen game. It sets the container, FPS and D-pad first
        // and clears the canvas, and only then calls init, so the game starts with its inputs
        // connected and a blank screen.
        if (selectingGame) {
            if (!requestStartGame) {
                showGameSelectDialog();
                return;
            }

            if (game.isUseShootButton()) {
                showShootButton();
            }

            game.container = container;
            game.setFPS(FPS);
            viewHolder.dPadControls.setOnKeyListener(game);
            game.setDPadControls(viewHolder.dPadControls);
            canvas.clear(-16777216);
            game.init(canvas);
            selectingGame = false;
            requestStartGame = false;
        }

        elapsedTime += delta;

        // Step the game at a fixed rate of 30 frames per second
        if (elapsedTime - lastTime >= 0.033333335f) {
            game.update();
            lastTime = elapsedTime;
        }
    }

    @Override
    protected void setupCamera() {
        // The camera is parented to the piece mesh, so it follows the piece. It is placed level
        // with the screen's top edge, moved back by the piece depth minus 20, and pointed at the
        // screen centre. This needs screenMesh, which onLoad creates before it calls super.onLoad.
        camera.setParent(pieceView.viewMesh);

        Box3 boundingBox = screenGeometry.getBoundingBox();
        camera.position.copy(screenMesh.position);
        camera.position.y += boundingBox.max.y;
        camera.translateZ(pieceView.depth - 20);
        camera.lookAt(screenMesh.position);
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();
        viewHolder.dPadControls.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoad() {
        // The original geometry is kept so exit can restore it. The geometry returned by remove,
        // which no longer has the screen, is shown in its place, and screenGeometry takes the part
        // that was cut out.
        originGeometry = pieceView.viewMesh.getGeometry();
        Geometry geometry = originGeometry.remove(this.screenGeometry, 2);
        pieceView.viewMesh.setGeometry(geometry);

        canvas = new GLCanvas(426, 426);
        canvas.setFont(FontUtils.getFont(activity, "PressStart2P"));

        // The material samples the canvas render target, so anything drawn on the canvas appears
        // on the screen mesh.
        MeshLambertMaterial material = new MeshLambertMaterial(canvas.getRenderTarget());
        games = Arrays.asList(
                new ArcadeGame1(activity),
                new ArcadeGame2(activity),
                new ArcadeGame3(activity)
        );

        // The root layout matches the canvas size, so layout coordinates and canvas pixels are the
        // same.
        container = new FlexLayout(canvas.getWidth(), canvas.getHeight());
        container.setJustifyContent(FlexLayout.Alignment.CENTER);
        container.setAlignContent(FlexLayout.Alignment.CENTER);

        screenMesh = new Mesh(screenGeometry, material);
        // screenMesh.position is later used as the screen centre by setupCamera and onTouchEvent.
        screenGeometry.center(screenMesh.position);
        pieceView.viewMesh.addChild(screenMesh);

        // Called last because setupCamera, which runs inside it, reads screenMesh and
        // screenGeometry.
        super.onLoad();
    }

    private void showShootButton() {
        // Resets the flag so a press left over from a previous game is not seen as held.
        game.shootButtonPressed = false;

        activity.runOnUiThread(() -> {
            viewHolder.actionButton.setBackgroundResource(R.drawable.shoot_button_2);
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            viewHolder.actionButton.setOnTouchListener((v, motionEvent) -> {
                if (game != null) {
                    int action = motionEvent.getAction();
                    // The flag is true while the finger is down or moving, and any other action,
                    // such as up or cancel, clears it. Returning true keeps the touch events for
                    // this button.
                    game.shootButtonPressed = action == MotionEvent.ACTION_DOWN
                            || action == MotionEvent.ACTION_MOVE;
                }
                return true;
            });
        });
    }

    private void showGameSelectDialog() {
        if (gameSelectDialogVisible) return;
        gameSelectDialogVisible = true;

        // The layout tree is built first, and container.update computes positions before any
        // drawing, because every draw call below reads getX and getY from the laid-out nodes.
        FlexLayout dialog = new FlexLayout();
        dialog.setWidth(350);
        dialog.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        dialog.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        dialog.setAlignSelf(FlexLayout.AlignSelf.CENTER);
        dialog.setAlignContent(FlexLayout.Alignment.CENTER);
        dialog.setPadding(15);
        container.addChild(dialog);

        String title = activity.getString(R.string.select_a_game).toUpperCase();
        canvas.setTextSize(18f);

        FlexLayout titleLayout = new FlexLayout(canvas.getTextWidth(title), canvas.getTextHeight(title));
        dialog.addChild(titleLayout);

        FlexLayout separatorLayout = new FlexLayout("100%", 2);
        separatorLayout.setMarginTop(15);
        separatorLayout.setMarginBottom(15);
        dialog.addChild(separatorLayout);

        int count = games.size();
        FlexLayout[] layouts = new FlexLayout[count];

        String format = activity.getString(R.string.game);
        float lineHeight = canvas.getTextHeight(format);

        for (int i = 0; i < count; i++) {
            FlexLayout row = new FlexLayout("100%", 50);
            // Each row carries its game as a tag, and onClick reads it back to find which game was
            // picked.
            row.setTag("game", games.get(i));
            row.setOnClickListener(this);
            if (i > 0) row.setMarginTop(15);
            row.setContentDirection(FlexLayout.ContentDirection.ROW);
            row.setAlignContent(FlexLayout.Alignment.CENTER);
            dialog.addChild(row);

            FlexLayout icon = new FlexLayout(50, 50);
            icon.setName("Icon");
            row.addChild(icon);
            icon.setMarginRight(15);

            FlexLayout text = new FlexLayout("100%", lineHeight);
            text.setName("Text");
            row.addChild(text);

            layouts[i] = row;
        }

        container.update();

        canvas.clear(-16777216);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setColor(4342338);
        // A rounded rectangle offset by 6 pixels is drawn before the panel, so it shows as a
        // shadow below the bottom-right edge.
        canvas.drawRoundRect(dialog.getX() + 6, dialog.getY() + 6, dialog.getWidth(), dialog.getHeight(), 8);
        canvas.setColor(6381921);
        canvas.drawRoundRect(dialog.getX(), dialog.getY(), dialog.getWidth(), dialog.getHeight(), 8);
        canvas.setColor(4342338);
        canvas.setStrokeWidth(2);
        canvas.drawLine(separatorLayout.getX(), separatorLayout.getY(),
                separatorLayout.getX() + separatorLayout.getWidth(), separatorLayout.getY());

        canvas.setColor(16777215);
        canvas.drawText(title, titleLayout.getX(), titleLayout.getY());
        canvas.setTextSize(18f);

        for (int i = 0; i < games.size(); i++) {
            FlexLayout row = layouts[i];
            FlexLayout icon = row.getChildByName("Icon");
            FlexLayout text = row.getChildByName("Text");

            BaseGame game = games.get(i);
            Texture iconTexture = game.getIconTexture();

            canvas.drawImage(iconTexture, icon.getX(), icon.getY(), icon.getWidth(), icon.getHeight());
            // The label is the localized R.string.game text followed by a space and the row
            // number, 1 for the first row through games.size() for the last.
            canvas.drawText(format + " " + (i + 1), text.getX(), text.getY());
        }
    }

    @Override
    public void onTouchEvent(final MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            // The mesh matrix is refreshed first, so the raycast tests the piece's current pose.
            pieceView.viewMesh.updateMatrix();
            activity.raycaster.setFromMotionEventAndCamera(event, camera);
            RaycastHit hit = activity.raycaster.intersectObject(screenMesh);

            if (hit.hasHit) {
                // The hit point is moved into piece space and then into screen space, the same
                // parent chain the screen mesh is built in.
                Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, hit.point);
                Transform.worldPointToLocal(screenMesh.position, screenMesh.quaternion, hit.point);

                Box3 boundingBox = screenGeometry.getBoundingBox();
                Vector3 size = boundingBox.getSize();

                // This maps the screen from edge to edge onto 0 to 1 when its box is symmetric
                // about zero. With a width of 10 and max.x of 5, a hit at x = 2.5 gives 0.75,
                // which is about 319.5 on a 426-pixel canvas. y is flipped because canvas y grows
                // downward.
                float x = (hit.point.x + boundingBox.max.x) / size.x;
                float y = 1 - (hit.point.y + boundingBox.max.y) / size.y;

                // A local copy is checked for null, because touches can arrive before onLoad has
                // built the layout.
                FlexLayout container = this.container;
                if (container != null) {
                    container.dispatchTouchEvent(touchEvent.update(action,
                            x * container.getWidth(), y * container.getHeight()));
                }
            }
        }
    }

    @Override
    public void exit() {
        if (game != null) {
            // Disconnects the active game from the HUD D-pad before the HUD is hidden.
            game.setDPadControls(null);
        }

        for (BaseGame game : games) {
            game.onExit();
        }

        super.exit();

        // The screen mesh is removed, and the cut geometry that is currently set is destroyed
        // before the original geometry goes back on the piece.
        pieceView.viewMesh.removeChild(screenMesh);
        pieceView.viewMesh.getGeometry().onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);

        screenGeometry.onDestroy();
        canvas.onDestroy();
    }

    @Override
    public void onClick(FlexLayout view) {
        // Clicks are ignored once a game has been picked or is running, so a second tap cannot
        // swap the game before update has started the first one.
        if (!requestStartGame && selectingGame) {
            game = (BaseGame) view.getTag("game");
            requestStartGame = true;
        }
    }
}
