package com.pelmerio.drawbricks.minigame.chess;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.contentdialog.MinigameMenu;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.ChessBoardPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

/**
 * Chess for two players on one device, on the chess_board piece. A tap on a piece of the side to
 * move selects it and marks where it may go, and a tap on one of those squares plays the move; a
 * pawn reaching the last row becomes a queen. Dragging orbits the camera, and the HUD shows whose
 * turn it is and check, with a button that takes moves back. Checkmate, stalemate and the
 * fifty-move rule end the game with the minigame menu, which starts a new one or exits.
 */
public class ChessMinigame extends Minigame {
    private static final float MOVE_DURATION = .3f;

    private final ChessGame game = new ChessGame();
    private final Object3D container = new Object3D();
    private final Raycaster raycaster = new Raycaster();
    private final Plane boardPlane = new Plane();
    /**
     * The piece meshes by square, rebuilt from the game whenever it changes.
     */
    private final Mesh[] pieceMeshes = new Mesh[64];
    private final ArrayList<Mesh> highlightMeshes = new ArrayList<>();
    /**
     * One geometry per side and piece type, index side * 6 + type - 1, colored like the board's
     * own pieces (side 0 uses group 1 and side 1 group 0).
     */
    private final Geometry[] pieceGeometries = new Geometry[12];
    private final Vector3 squareOrigin = new Vector3();
    private float squareSize;
    private Material material;
    private Geometry highlightGeometry;
    private Material selectedMaterial;
    private Material targetMaterial;
    private OrbitControls orbitControls;

    private float touchDownX, touchDownY;
    private int selected = -1;
    // Touches and the undo button arrive on the UI thread; update applies them on the GL thread.
    private int requestedSquare = -1;
    private boolean requestUndo = false;
    private boolean changed = false;
    private boolean gameOver = false;

    /**
     * The move just played, which the next rebuild animates.
     */
    private Move playedMove;
    private Mesh movingMesh;
    private final Vector3 moveFrom = new Vector3();
    private final Vector3 moveTo = new Vector3();
    private float moveTime;

    private MinigameMenu minigameMenu;
    private ImageView turnView;
    private TextView statusView;

    public ChessMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        // The camera starts behind side 0, which moves first, and orbits the board centre.
        Vector3 center = getSquarePosition(27, new Vector3()).add(squareSize / 2, 0, squareSize / 2);
        camera.position.set(0, squareSize * 8, squareSize * 7).add(center)
                .transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        center.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        camera.lookAt(center);

        orbitControls = new OrbitControls(camera);
        orbitControls.target.copy(center);
        orbitControls.setMinDistance(squareSize * 6);
        orbitControls.setMaxDistance(squareSize * 16);
        orbitControls.update(true);
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();

        viewHolder.scoreboard.setVisibility(View.VISIBLE);
        View scoreboard = LayoutInflater.from(activity).inflate(R.layout.minigame_chess_scoreboard,
                viewHolder.scoreboard, true);
        turnView = scoreboard.findViewById(R.id.chessTurn);
        statusView = scoreboard.findViewById(R.id.chessStatus);
        scoreboard.findViewById(R.id.chessUndo).setOnClickListener(v -> {
            synchronized (this) {
                requestUndo = true;
            }
        });

        minigameMenu = new MinigameMenu(activity);
        minigameMenu.setOnConfirmListener(v -> {
            start();
            return true;
        });
        minigameMenu.setOnCancelListener(characterControl::onExitButtonClick);
    }

    @Override
    public void onLoad() {
        ChessBoardPiece piece = (ChessBoardPiece) pieceView.piece;
        Marker squareMarker = piece.getMarkerByName("Square");
        squareMarker.getCenter(squareOrigin);
        squareSize = squareMarker.getSize();

        material = pieceView.viewMesh.getMaterial().clone();
        Geometry[] templates = piece.getPieceGeometries();
        for (int i = 0; i < pieceGeometries.length; i++) {
            pieceGeometries[i] = templates[i % 6].clone().setGroups(i < 6 ? 1f : 0f);
        }

        highlightGeometry = new PlaneGeometry(squareSize * .9f, squareSize * .9f).rotateX(-Mathf.PI / 2);
        selectedMaterial = new MeshLambertMaterial(0xFFEB3B).setTransparent(true).setOpacity(.6f);
        targetMaterial = new MeshLambertMaterial(0x4CAF50).setTransparent(true).setOpacity(.6f);

        // The board's own pieces all hang from one bone; shrinking it hides them while the
        // minigame draws a mesh per piece.
        pieceView.getAnimationObject().scale.set(0);

        container.position.copy(pieceView.viewMesh.position);
        container.quaternion.copy(pieceView.viewMesh.quaternion);
        activity.getScene().addChild(container);

        Vector3 normal = new Vector3(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        boardPlane.setFromNormalAndCoplanarPoint(normal, squareOrigin.clone()
                .transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));

        start();

        super.onLoad();
    }

    @Override
    public synchronized void start() {
        game.reset();
        selected = -1;
        requestedSquare = -1;
        gameOver = false;
        changed = true;
    }

    @Override
    public synchronized void onTouchEvent(MotionEvent event) {
        if (orbitControls == null) return;

        orbitControls.onTouchEvent(event);

        // A touch that ends near where it began is a tap on a square; anything longer orbits.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY)
                < ViewConfiguration.get(activity).getScaledTouchSlop()) {
            raycaster.setFromMotionEventAndCamera(event, camera);
            Vector3 point = Ray.intersectPlane(raycaster.origin, raycaster.direction, boardPlane, new Vector3());
            if (point != null) {
                Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, point);
                int x = Math.round((point.x - squareOrigin.x) / squareSize);
                int y = Math.round((point.z - squareOrigin.z) / squareSize);
                if (x >= 0 && x < 8 && y >= 0 && y < 8) requestedSquare = y * 8 + x;
            }
        }
    }

    @Override
    public synchronized void update(float delta) {
        orbitControls.update(true);

        // Once the game is over only the camera and the last move's slide go on.
        if (requestUndo && !gameOver) {
            requestUndo = false;
            selected = -1;
            changed |= game.undo();
        }
        if (requestedSquare >= 0 && !gameOver) {
            onSquareTap(requestedSquare);
            requestedSquare = -1;
        }
        if (changed) {
            changed = false;
            rebuildMeshes();
            updateHud();
        }

        if (movingMesh != null) {
            // The moved piece slides to its square with a small hop.
            moveTime = Math.min(1, moveTime + delta / MOVE_DURATION);
            movingMesh.position.copy(moveFrom).lerp(moveTo, moveTime).y +=
                    (float) Math.sin(Mathf.PI * moveTime) * squareSize / 2;
            if (moveTime == 1) movingMesh = null;
        }
    }

    private void onSquareTap(int square) {
        changed = true;
        if (selected >= 0) {
            Move move = game.move(selected, square, ChessGame.QUEEN);
            if (move != null) {
                selected = -1;
                playedMove = move;
                return;
            }
        }
        // Tapping the selected piece again, or anything but a piece of the side to move, clears
        // the selection.
        byte piece = game.getPiece(square);
        selected = square != selected && piece != 0 && piece >> 3 == game.getTurn() ? square : -1;
    }

    private void rebuildMeshes() {
        for (int i = 0; i < 64; i++) {
            if (pieceMeshes[i] != null) container.removeChild(pieceMeshes[i]);
            pieceMeshes[i] = null;
            byte piece = game.getPiece(i);
            if (piece == 0) continue;
            pieceMeshes[i] = new Mesh(pieceGeometries[(piece >> 3) * 6 + (piece & 7) - 1], material);
            getSquarePosition(i, pieceMeshes[i].position);
            container.addChild(pieceMeshes[i]);
        }
        movingMesh = null;
        if (playedMove != null) {
            movingMesh = pieceMeshes[playedMove.to];
            getSquarePosition(playedMove.from, moveFrom);
            getSquarePosition(playedMove.to, moveTo);
            moveTime = 0;
            playedMove = null;
        }

        for (Mesh mesh : highlightMeshes) container.removeChild(mesh);
        highlightMeshes.clear();
        if (selected >= 0) {
            addHighlight(selected, selectedMaterial);
            for (Move move : game.getMoves(selected)) addHighlight(move.to, targetMaterial);
        }
    }

    private void addHighlight(int square, Material material) {
        Mesh mesh = new Mesh(highlightGeometry, material);
        getSquarePosition(square, mesh.position).y += .2f;
        container.addChild(mesh);
        highlightMeshes.add(mesh);
    }

    /**
     * Shows the side to move and check on the HUD, or ends the game with the menu.
     */
    private void updateHud() {
        int message = 0;
        if (game.isCheckmate()) {
            message = R.string.chess_checkmate;
        } else if (game.isStalemate()) {
            message = R.string.chess_stalemate;
        } else if (game.isFiftyMoveDraw()) {
            message = R.string.chess_fifty_move_draw;
        }
        // After checkmate the indicator shows the winner, the side that moved last.
        int side = game.getTurn() ^ (game.isCheckmate() ? 1 : 0);
        int color = material.getColorAt(side == 0 ? 1 : 0);
        int status = message != 0 ? message : game.inCheck() ? R.string.chess_check : R.string.chess_turn;
        activity.runOnUiThread(() -> {
            turnView.setColorFilter(0xFF000000 | color);
            statusView.setText(status);
        });

        if (message != 0) {
            gameOver = true;
            minigameMenu.setMessage(message);
            minigameMenu.showOnUiThread();
        }
    }

    /**
     * Writes the centre of a square's floor, in the board's local space, into target.
     */
    private Vector3 getSquarePosition(int square, Vector3 target) {
        return target.copy(squareOrigin).add(square % 8 * squareSize, 0, square / 8 * squareSize);
    }

    @Override
    public void exit() {
        activity.getScene().removeChild(container);
        pieceView.getAnimationObject().scale.set(1);
        super.exit();
    }
}
