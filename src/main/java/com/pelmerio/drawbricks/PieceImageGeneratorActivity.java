/*
 * Renders a preview PNG for every piece with an ID below 10000 into the piece image directory,
 * using the GL view with edge-detection and SSAO passes. onCreate configures the view and passes.
 * onSurfaceChanged builds the camera, uploads the piece textures and adds the lights once. The
 * generate button starts an AsyncLoader loop that, for each piece, picks colors, adds its mesh to
 * the shared scene, frames it with fitCameraToObject, captures a 144x144 bitmap, saves it and
 * removes the mesh again, so each capture holds one piece. The loop posts the grid and log updates
 * with runOnUiThread.
 */
package com.pelmerio.drawbricks;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.EdgeDetectionPass;
import com.pelmerio.bricks3dengine.postprocessing.SSAOPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.BallSoccerPiece;
import com.pelmerio.drawbricks.piece.CurvedSidePiece;
import com.pelmerio.drawbricks.piece.CurvedWedgePiece;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.FlowerPiece;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.SlopeSidePiece;
import com.pelmerio.drawbricks.piece.WingPiece;
import com.pelmerio.drawbricks.widget.ImageAdapter;

import java.io.File;
import java.util.ArrayList;

public class PieceImageGeneratorActivity extends BaseActivity implements GLRenderer.OnSurfaceChangedListener {
    /**
     * Every new camera starts at this position and looks at the scene position before
     * fitCameraToObject frames each piece.
     */
    private final Vector3 cameraPosition = new Vector3(1280, 768, 1280);
    private PieceHelper pieceHelper;
    private PerspectiveCamera camera;
    private Scene scene;
    /**
     * Holds the text the posted runnable reads, so if a later call overwrites it before an earlier
     * runnable runs, both runnables show the newer text.
     */
    private String logMessage;
    private AmbientLight ambientLight;
    private HemisphereLight hemisphereLight;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.piece_image_generator_activity);

        pieceHelper = new PieceHelper(this);
        pieceHelper.setUseInstancedMesh(false);

        glView = findViewById(R.id.GLView);
        glView.setRenderContinuously(false);
        glView.setAntialias(true);
        glView.setAntialiasSamples(4);
        renderer = glView.getRenderer();
        scene = renderer.getScene();
        renderer.setClearColor(0x474747);
        // The listener is registered before glView.init, so the first surface already gets a
        // camera, textures and lights.
        renderer.setOnSurfaceChangedListener(this);

        // Edges.
        final EdgeDetectionPass edgeDetectionPass = new EdgeDetectionPass();
        edgeDetectionPass.setColor(0x333333);
        edgeDetectionPass.setLineWidth(0.25f);
        renderer.getPostProcessManager().addPass(edgeDetectionPass);

        // SSAO.
        final SSAOPass ssaoPass = new SSAOPass(32);
        ssaoPass.setDownsampleRatio(1);
        ssaoPass.setPower(0.4f);
        ssaoPass.setMinZ(0.0001f);
        renderer.getPostProcessManager().addPass(ssaoPass);

        glView.init();
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // Rebuilt on every surface change with the current aspect ratio, then placed at
        // cameraPosition and aimed at the scene position.
        camera = new PerspectiveCamera(5f, viewport.aspect(), 2, 50000);
        camera.position.copy(cameraPosition);
        camera.lookAt(scene.position);

        // Both piece textures are uploaded on each surface change, before any capture in
        // onBTGenerateClick can use them.
        GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
        GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);

        // The null check adds the two lights only on the first surface change, so later changes do
        // not stack extra lights in the shared scene.
        if (ambientLight == null) {
            ambientLight = new AmbientLight(0x606060);
            scene.addChild(ambientLight);

            hemisphereLight = new HemisphereLight(0xffffff, 0x000000, 0.8f);
            hemisphereLight.position.copy(SceneUtils.lightPosition);
            scene.addChild(hemisphereLight);
        }

        renderer.setCamera(camera);
    }

    /**
     * Chooses frame fill, pitch and yaw for a piece and hands them to camera.fitToObject. Defaults
     * are pitch 22.5 and yaw 45, with fill 0.8 when all three dimensions are at most 32, else
     * 0.95; a 32x32x16 piece gets 0.8, a 64x32x32 piece 0.95. Flower pieces use yaw 0 and pitch
     * 35, the slope, curved and wing types turn to yaw -45 when mirrored, and some model filenames
     * override fill, pitch or yaw.
     */
    private void fitCameraToObject(Piece piece, Object3D object) {
        float frameFill;

        if (piece.getWidth() <= 32 && piece.getHeight() <= 32 && piece.getDepth() <= 32) {
            // Reduce the fill for small pieces.
            frameFill = 0.8f;
        } else {
            frameFill = 0.95f;
        }

        float pitch = 22.5f;
        float yaw = 45f;

        if (piece instanceof FlowerPiece) {
            yaw = 0;
            pitch = 35;
        } else if (piece instanceof SlopeSidePiece
                || piece instanceof CurvedSidePiece
                || piece instanceof CurvedWedgePiece
                || piece instanceof WingPiece) {
            if (piece.isMirrored()) {
                yaw = -45;
            }
        } else if (piece instanceof ModelPiece mp) {
            // Matches exact filenames; a model with any other name keeps the values chosen above,
            // and socket models keep the size-based fill.
            switch (mp.getFilenameWithoutExtension()) {
                case "aerial_vehicle_engine4", "aerial_vehicle_engine5" -> {
                    frameFill = 1.4f;
                }
                case "vehicle_wheel3" ->
                        frameFill = 0.8f;
                case "palm_leaf", "aerial_vehicle_engine", "aerial_vehicle_engine2", "aerial_vehicle_engine3" -> {
                    frameFill = 1f;
                    pitch = 35f;
                }
                case "socket", "socket2", "socket3" -> {
                    pitch = 22.5f;
                    yaw = 135f;
                }
                case "tree3" ->
                        yaw = 0;
            }
        }

        camera.fitToObject(object, frameFill, pitch, yaw, true);
    }

    /**
     * Can be called from the loader loop because the TextView update is posted to the UI thread.
     */
    private void setLogMessage(String message) {
        logMessage = message;
        runOnUiThread(() -> ((TextView) findViewById(R.id.TextView)).setText(logMessage));
    }

    /**
     * Clears the output directory before the run, so images from an earlier run are gone; the grid
     * starts empty and gains one filename per saved image.
     */
    public void onBTGenerateClick(View view) {
        simplePreloaderDialog.show();

        File dir = FileManager.getPieceImageDir(this);
        FileUtils.clear(dir);

        ArrayList<String> items = new ArrayList<>();
        ImageAdapter imageAdapter = new ImageAdapter(this, items, dir);
        GridView gridView = findViewById(R.id.GridView);
        gridView.setAdapter(imageAdapter);

        new AsyncLoader<Void, Integer>() {
            @Override
            public Integer onLoad(Void... params) {
                ArrayList<Piece> pieces = pieceHelper.getPieces();
                int count = 0;

                for (int i = 0; i < pieces.size(); i++) {
                    // Uses the zero-based index, so with 50 pieces the last message reads
                    // "Processing piece 49 of 50".
                    setLogMessage("Processing piece " + i + " of " + pieces.size());

                    Piece piece = pieces.get(i);
                    int id = piece.getId();

                    // Pieces with IDs of 10000 or more are skipped and not counted. ID -1 passes
                    // this test and then aborts the whole loop with an exception naming the piece.
                    if (id < 10000) {
                        if (id == -1) {
                            throw new RuntimeException("Invalid piece ID\n\n" + piece.getName());
                        }

                        // Single default color; the checks below replace it for some filenames and
                        // piece types, and the chess board gets a two-color array.
                        int[] colors = {0xffd0d0d0};

                        String fileNameWithoutExtension = piece.getFilenameWithoutExtension();

                        if (fileNameWithoutExtension.equals("umbrella") ||
                                fileNameWithoutExtension.equals("table") ||
                                piece instanceof BallSoccerPiece) {
                            colors[0] = 0xffb0b0b0;
                        } else if (fileNameWithoutExtension.equals("chess_board")) {
                            colors = new int[]{0xffd0d0d0, 0xff474747};
                        } else if (fileNameWithoutExtension.startsWith("road")) {
                            colors[0] = 0xfff00101;
                        } else if (piece instanceof FloorPiece) {
                            colors[0] = 0xffe75351;
                        }

                        Mesh mesh = piece.createMesh(piece.createMaterial(colors));
                        // Add, frame, capture, remove must stay in this order; leaving the mesh in
                        // the scene would put it into every later capture.
                        scene.addChild(mesh);
                        fitCameraToObject(piece, mesh);

                        Bitmap bitmap = glView.generateBitmap(144, 144);

                        // Named after the piece ID, so ID 3001 gives "3001.png", and the same name
                        // is handed to the adapter.
                        String filename = (int) piece.getId() + ".png";
                        File file = new File(dir, filename);
                        ImageUtils.savePNG(bitmap, file);

                        scene.removeChild(mesh);

                        imageAdapter.addItem(filename);
                        runOnUiThread(imageAdapter::notifyDataSetChanged);

                        // Counts written images, so the result is below pieces.size() whenever
                        // some IDs are skipped.
                        count++;
                    }
                }

                return count;
            }

            @Override
            public void onPostLoad(Integer result) {
                setLogMessage("Finished, " + result + " pieces processed");
                simplePreloaderDialog.close();
            }
        }.load();
    }
}
