/*
 * Builds a small 3D preview scene on a GLTextureView, with a camera, grey background and fog,
 * ambient, hemisphere and camera-following lights, a floor grid and orbit controls, and draws only
 * on request. The constructor registers every listener before calling init: touches are ignored
 * until the first surface change gives the renderer the camera and sets the initialized flag, and
 * each drawn frame updates the controls. fitCameraToObject places the camera from the object's
 * scaled bounding radius, and subclasses supply update.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.PointLight;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.app.SceneUtils;

public abstract class ConfigurablePieceDisplay {
    protected final PerspectiveCamera camera;
    private final GLTextureView glTextureView;
    /**
     * Stays false until the first surface-change callback has given the renderer its camera, and
     * the touch listener checks it so the controls never act before that.
     */
    private boolean initialized = false;

    public ConfigurablePieceDisplay(GLTextureView glTextureView, int gridSize) {
        this.glTextureView = glTextureView;

        // The far plane grows with the grid, so the default 512 gives 2 to 8192.
        camera = new PerspectiveCamera(45, 1, 2, gridSize * 16);

        // view
        glTextureView.setAntialias(true);
        glTextureView.setAntialiasSamples(2);
        // With continuous rendering off, a frame is drawn only after requestRender, so every
        // change below asks for one.
        glTextureView.setRenderContinuously(false);

        // renderer
        GLRenderer renderer = glTextureView.getRenderer();
        renderer.setClearColor(0xff575757);
        Scene scene = renderer.getScene();
        // fog
        Fog fog = new Fog(0x575757, gridSize * 0.75f, gridSize * 1f);
        // The fog has the same grey as the clear colour and runs from 0.75 to 1 grid size (384 to
        // 512 for the default), so distant grid lines fade into the background.
        scene.setFog(fog);
        // lights
        scene.addChild(new AmbientLight(0x606060));
        HemisphereLight hemisphereLight = new HemisphereLight(0xffffff, 0, 0.8f);
        hemisphereLight.position.copy(SceneUtils.lightPosition);
        scene.addChild(hemisphereLight);
        // Overriding updateMatrix copies the camera position in each time the light's matrix is
        // updated, so the light moves with the viewer.
        PointLight pointLight = new PointLight(0xffffff, 0.2f) {
            @Override
            public void updateMatrix() {
                position.copy(camera.position);
                super.updateMatrix();
            }
        };
        pointLight.setDistance(1e6f);
        scene.addChild(pointLight);
        // grid
        GridHelper.Options gridOptions = new GridHelper.Options();
        gridOptions.lineColor = 0x878787;
        gridOptions.centerLineColor = 0x373737;
        // gridSize / 512 is integer division, so 512 gives 32, 1024 gives 64 and any size below
        // 512 gives 0.
        Object3D grid = GridHelper.create(gridSize, gridSize / 512 * 32, gridOptions);
        scene.addChild(grid);
        // Fog is turned on for each material in the grid hierarchy, and objects without a material
        // are skipped.
        grid.forEach(object -> {
            Material material = object.getMaterial();
            if (material != null) {
                material.setFog(true);
            }
            return true;
        });

        // controls
        OrbitControls controls = new OrbitControls(camera);
        // With zoom off, the camera distance changes only through fitCameraToObject.
        controls.setEnableZoom(false);

        glTextureView.setOnTouchListener((v, event) -> {
            // Events that arrive before initialization are consumed but not passed to the
            // controls.
            if (!initialized) return true;

            controls.onTouchEvent(event);
            glTextureView.requestRender();
            return true;
        });

        // Only the first surface change assigns the camera and sets the flag, and later ones just
        // redraw.
        renderer.setOnSurfaceChangedListener(viewport -> {
            if (initialized) {
                glTextureView.requestRender();
                return;
            }
            renderer.setCamera(camera);
            glTextureView.requestRender();
            initialized = true;
        });

        renderer.setOnDrawFrameListener(clock -> controls.update());

        glTextureView.init();
    }

    public ConfigurablePieceDisplay(GLTextureView glTextureView) {
        this(glTextureView, 512);
    }

    /**
     * The radius is the geometry's bounding radius times the largest scale in the object's matrix,
     * so radius 10 at scale 2 gives 20 and position.set receives 40. The matrix must already be
     * current for the scale to be right.
     */
    public void fitCameraToObject(Object3D object) {
        Vector3 center = object.getWorldPosition();
        float radius = object.getGeometry().getBoundingRadius() * Matrix4.getMaxScale(object.matrix);

        camera.position.set(radius * 2);
        camera.lookAt(center);

        glTextureView.requestRender();
    }

    public abstract void update();
}
