package com.pelmerio.bricks3dengine.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.EdgesGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.MaterialBackground;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a scene through a camera with GLES 2. As a GLSurfaceView.Renderer it runs each frame on
 * the GL thread: the clock advances, the begin-of-frame tasks run, the draw-frame listener
 * updates the app, the scene is drawn (through the post-processing passes when there are any),
 * then the end-of-frame tasks run. Objects are drawn if visible, on a layer the camera sees, and
 * inside the frustum of their cull distance index; opaque ones first by render order, then
 * transparent ones by render order and from far to near. Materials get their GL program from a
 * cache keyed by their hash value and the light counts, so equal settings share one program.
 */
public class GLRenderer implements GLSurfaceView.Renderer, EventListeners.OnDestroyListener {
    private static final String[] LIGHT_UNIFORMS = {"ambientLightColor", "directionalLightColor", "directionalLightDirection",
            "pointLightColor", "pointLightPosition", "hemisphereLightUpperColor", "hemisphereLightLowerColor",
            "hemisphereLightDirection", "spotLightColor", "spotLightPosition", "spotLightDirection", "spotLightConePenumbra"};

    public final Viewport viewport = new Viewport();
    public final Clock clock = new Clock();
    public final GLTextures textures = new GLTextures();
    public final GLLights lights = new GLLights();
    public final GLState state = new GLState();

    private final Context context;
    private final Scene scene = new Scene();
    private final PostProcessManager postProcessManager;
    private final ArrayList<CullingFrustum> frustums = new ArrayList<>();
    private final HashMap<String, GLProgram> programs = new HashMap<>();
    private final ArrayList<RenderItem> opaqueItems = new ArrayList<>();
    private final ArrayList<RenderItem> transparentItems = new ArrayList<>();
    private final ArrayList<RenderItem> itemPool = new ArrayList<>();
    private final Viewport targetViewport = new Viewport();
    private ArrayList<Runnable> beginDrawFrameTasks = new ArrayList<>();
    private ArrayList<Runnable> endDrawFrameTasks = new ArrayList<>();
    private ArrayList<Runnable> runningTasks = new ArrayList<>();
    private Camera camera;
    private int clearColor = 0xFF000000;
    private boolean backgroundEnabled = true;
    private OnDrawFrameListener onDrawFrameListener;
    private OnSurfaceChangedListener onSurfaceChangedListener;
    private volatile Thread glThread;
    private Scene renderScene;
    private Camera renderCamera;
    private GLProgram currentProgram;
    private int itemCount;
    private Geometry spriteGeometry;
    private Quad backgroundQuad;
    private OrthographicCamera backgroundCamera;
    private ShaderMaterial screenBackgroundMaterial;
    private Mesh backgroundCube;
    private Texture backgroundCubeTexture;
    private Mesh backgroundSphere;
    private Line backgroundFrame;

    public interface OnDrawFrameListener {
        void onDrawFrame(Clock clock);
    }

    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(Viewport viewport);
    }

    /**
     * A camera frustum with a cull distance: objects farther from the camera than it (less their
     * bounding radius) are dropped too. 0 means no limit.
     */
    public static class CullingFrustum extends Frustum {
        private int cullDistance;

        public int getCullDistance() {
            return cullDistance;
        }

        public void setCullDistance(int cullDistance) {
            this.cullDistance = cullDistance;
        }
    }

    private static class RenderItem {
        private Object3D object;
        private Material material;
        private float z;
    }

    public GLRenderer(Context context) {
        this.context = context;
        frustums.add(new CullingFrustum());
        postProcessManager = new PostProcessManager(this);
    }

    public Context getContext() {
        return context;
    }

    public Scene getScene() {
        return scene;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public PostProcessManager getPostProcessManager() {
        return postProcessManager;
    }

    public int getClearColor() {
        return clearColor;
    }

    /**
     * An RGB colour without alpha is opaque.
     */
    public void setClearColor(int clearColor) {
        this.clearColor = (clearColor & 0xFF000000) == 0 ? clearColor | 0xFF000000 : clearColor;
    }

    /**
     * With the background off, frames are cleared to the clear colour and the scene's background
     * is not drawn.
     */
    public void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    public void setOnDrawFrameListener(OnDrawFrameListener onDrawFrameListener) {
        this.onDrawFrameListener = onDrawFrameListener;
    }

    public void setOnSurfaceChangedListener(OnSurfaceChangedListener onSurfaceChangedListener) {
        this.onSurfaceChangedListener = onSurfaceChangedListener;
    }

    /**
     * Runs the task on the GL thread at the start of the next frame, before the draw-frame listener.
     */
    public void runOnBeginDrawFrame(Runnable task) {
        synchronized (this) {
            beginDrawFrameTasks.add(task);
        }
    }

    /**
     * Runs the task on the GL thread once the frame being drawn (or the next) is drawn.
     */
    public void runOnEndDrawFrame(Runnable task) {
        synchronized (this) {
            endDrawFrameTasks.add(task);
        }
    }

    /**
     * Adds a frustum with the given cull distance; its index follows the last one added, frustum 0
     * being the camera's whole view.
     */
    public void addCullDistance(int distance) {
        CullingFrustum frustum = new CullingFrustum();
        frustum.setCullDistance(distance);
        frustums.add(frustum);
    }

    public CullingFrustum getFrustumAt(int index) {
        return frustums.get(index);
    }

    /**
     * Shadow mapping is off in this renderer, as no material asks for it.
     */
    public ShadowMapRenderer getShadowMapRenderer() {
        return null;
    }

    /**
     * The thread that last created the surface, on which GL calls are valid.
     */
    public boolean isGLThread() {
        return Thread.currentThread() == glThread;
    }

    /**
     * The scene and camera of the draw in progress.
     */
    public Scene getRenderScene() {
        return renderScene;
    }

    public Camera getRenderCamera() {
        return renderCamera;
    }

    /**
     * The size of what is being drawn to: the render target or the viewport.
     */
    public int getTargetWidth() {
        return targetViewport.width;
    }

    public int getTargetHeight() {
        return targetViewport.height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        glThread = Thread.currentThread();
        GLCapabilities.init();
        // A new surface may come with a new context, where the old programs are gone.
        programs.clear();
        state.reset();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewport.set(0, 0, width, height);
        if (onSurfaceChangedListener != null) onSurfaceChangedListener.onSurfaceChanged(viewport);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        clock.update();
        runTasks(true);
        if (onDrawFrameListener != null) onDrawFrameListener.onDrawFrame(clock);
        if (camera != null) {
            camera.viewport.copy(viewport);
            if (postProcessManager.hasPasses()) {
                postProcessManager.process(scene, camera);
            } else {
                drawFrame(scene, camera);
            }
        }
        runTasks(false);
    }

    private void runTasks(boolean begin) {
        ArrayList<Runnable> tasks;
        synchronized (this) {
            tasks = begin ? beginDrawFrameTasks : endDrawFrameTasks;
            if (tasks.isEmpty()) return;
            // Swapped out, so tasks added while these run wait for the next frame.
            if (begin) beginDrawFrameTasks = runningTasks;
            else endDrawFrameTasks = runningTasks;
        }
        for (int i = 0; i < tasks.size(); i++) tasks.get(i).run();
        tasks.clear();
        runningTasks = tasks;
    }

    /**
     * Binds the target for drawing (null is the screen) and sets the viewport to it.
     */
    public void setRenderTarget(RenderTarget renderTarget) {
        if (renderTarget != null) {
            renderTarget.bind();
            targetViewport.set(0, 0, renderTarget.getWidth(), renderTarget.getHeight());
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            targetViewport.copy(viewport);
        }
        state.viewport(targetViewport);
    }

    public void drawFrame(Scene scene, Camera camera) {
        drawFrame(scene, camera, null, true);
    }

    public void drawFrame(Scene scene, Camera camera, RenderTarget renderTarget) {
        drawFrame(scene, camera, renderTarget, true);
    }

    /**
     * Draws the scene into the target (null is the screen). With clear, colour and depth are
     * cleared first and the background is drawn; without, the scene goes over what is there.
     */
    public void drawFrame(Scene scene, Camera camera, RenderTarget renderTarget, boolean clear) {
        setRenderTarget(renderTarget);
        renderScene = scene;
        renderCamera = camera;
        currentProgram = null;
        scene.updateMatrix();
        // A camera in the scene's tree was just updated with it; one only linked to a parent
        // (setParent) or to none is not, so it is updated here.
        if (camera.getParent() == null || !camera.getParent().children.contains(camera)) camera.updateMatrix();
        for (CullingFrustum frustum : frustums) frustum.setFromCamera(camera);

        lights.clear();
        itemCount = 0;
        opaqueItems.clear();
        transparentItems.clear();
        Material overrideMaterial = scene.getOverrideMaterial();
        project(scene, camera, overrideMaterial);
        lights.setup(scene, camera);

        if (clear) {
            Background background = backgroundEnabled ? scene.getBackground() : null;
            int color = background instanceof ColorBackground ? ((ColorBackground) background).getColor() | 0xFF000000 : clearColor;
            state.setScissorTest(false);
            state.setColorWrite(true);
            state.setDepthWrite(true);
            state.setClearColor(color);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            if (background != null && !(background instanceof ColorBackground)) drawBackground(background, camera);
        }

        opaqueItems.sort((a, b) -> a.object.getRenderOrder() != b.object.getRenderOrder()
                ? Integer.compare(a.object.getRenderOrder(), b.object.getRenderOrder()) : Integer.compare(a.material.id, b.material.id));
        transparentItems.sort((a, b) -> a.object.getRenderOrder() != b.object.getRenderOrder()
                ? Integer.compare(a.object.getRenderOrder(), b.object.getRenderOrder()) : Float.compare(a.z, b.z));
        for (RenderItem item : opaqueItems) drawObject(item.object, item.material, camera);
        for (RenderItem item : transparentItems) drawObject(item.object, item.material, camera);
        state.reset();
    }

    /**
     * Draws one object at once, lit by the lights of the scene, with the camera's matrices as
     * they are (they are not updated here).
     */
    public void renderObject(Scene scene, Camera camera, Object3D object, Material material) {
        renderScene = scene;
        renderCamera = camera;
        currentProgram = null;
        lights.clear();
        collectLights(scene);
        lights.setup(scene, camera);
        drawObject(object, material, camera);
        state.reset();
    }

    private void collectLights(Object3D object) {
        if (!object.isVisible()) return;
        if (object instanceof Light) lights.add((Light) object);
        synchronized (object.children) {
            for (int i = 0; i < object.children.size(); i++) collectLights(object.children.get(i));
        }
    }

    /**
     * Gathers the lights and the objects to draw, depth first.
     */
    private void project(Object3D object, Camera camera, Material overrideMaterial) {
        if (!object.isVisible()) return;
        if (object instanceof Light) {
            lights.add((Light) object);
        } else if (object.getMaterial() != null && (object.getGeometry() != null || object instanceof Sprite)
                && object.layers.test(camera.layers) && isInView(object, camera)) {
            Material material = overrideMaterial != null ? overrideMaterial : object.getMaterial();
            RenderItem item = obtainItem();
            item.object = object;
            item.material = material;
            // View-space z is negative in front of the camera, so ascending z is far to near.
            float[] view = camera.inverseMatrix, world = object.matrix;
            item.z = view[2] * world[12] + view[6] * world[13] + view[10] * world[14] + view[14];
            (material.isTransparent() ? transparentItems : opaqueItems).add(item);
        }
        // Other threads add and remove children; Object3D.updateMatrix locks the list the same way.
        synchronized (object.children) {
            for (int i = 0; i < object.children.size(); i++) project(object.children.get(i), camera, overrideMaterial);
        }
    }

    private boolean isInView(Object3D object, Camera camera) {
        CullingFrustum frustum = frustums.get(Math.min(object.getCullDistanceIndex(), frustums.size() - 1));
        if (!object.isInFrustum(frustum)) return false;
        if (frustum.cullDistance <= 0 || object.getFrustumCulling() == Object3D.FrustumCulling.DISABLED) return true;
        float dx = object.matrix[12] - camera.matrix[12], dy = object.matrix[13] - camera.matrix[13], dz = object.matrix[14] - camera.matrix[14];
        Geometry geometry = object.getGeometry();
        float radius = geometry != null ? geometry.getBoundingRadius() * Matrix4.getMaxScale(object.matrix) : 0;
        float distance = frustum.cullDistance + radius;
        return dx * dx + dy * dy + dz * dz <= distance * distance;
    }

    private RenderItem obtainItem() {
        if (itemCount == itemPool.size()) itemPool.add(new RenderItem());
        return itemPool.get(itemCount++);
    }

    private void drawObject(Object3D object, Material material, Camera camera) {
        Geometry geometry = object instanceof Sprite ? getSpriteGeometry() : object.getGeometry();
        if (geometry == null || material == null) return;
        if (material instanceof MultiMaterial) {
            for (MultiMaterial.Group group : ((MultiMaterial) material).getGroups()) {
                drawGeometry(object, group.material, geometry, group.drawStart, group.drawCount, camera);
            }
        } else {
            drawGeometry(object, material, geometry, 0, Integer.MAX_VALUE, camera);
        }
    }

    private void drawGeometry(Object3D object, Material material, Geometry geometry, int start, int count, Camera camera) {
        Material drawn = material.onPreRenderObject(object);
        byte boneCount = object instanceof SkinnedMesh ? (byte) ((SkinnedMesh) object).getBoneCount() : 0;
        boolean singleBoneIndex = boneCount > 0 && geometry.boneIndices.getItemSize() == 1;
        if (drawn._boneCount != boneCount || drawn._singleBoneIndex != singleBoneIndex) {
            drawn._boneCount = boneCount;
            drawn._singleBoneIndex = singleBoneIndex;
            drawn.setNeedsUpdate(true);
        }
        GLProgram program = getProgram(drawn);
        if (program != currentProgram) {
            program.use();
            currentProgram = program;
            program.materialUniforms.setup(this, camera, drawn);
        }
        textures.clear();
        state.setMaterial(drawn);
        drawn.onRender(this);
        program.materialUniforms.assign(this, object, drawn);
        program.materialAttributes.assign(this, object, geometry, drawn);

        boolean indexed = geometry.getIndices() != null;
        int total = indexed ? geometry.getIndices().length() : geometry.vertices.count();
        geometry.draw(this, getDrawMode(object, drawn), indexed ? start * 2 : start, Math.min(count, total - start));
        if (GLCapabilities.supportsGLES3 && (geometry instanceof InstancedGeometry || drawn instanceof ParticleMaterial)) {
            state.resetAttributesDivisor();
        }
        material.onPostRenderObject(object);
    }

    private static int getDrawMode(Object3D object, Material material) {
        if (material instanceof PointsMaterial && !(material instanceof ParticleMaterial && ((ParticleMaterial) material).isInstanced())) {
            return GLES20.GL_POINTS;
        }
        // A heightfield's indices make one triangle strip.
        if (object.getGeometry() instanceof HeightfieldGeometry) {
            return GLES20.GL_TRIANGLE_STRIP;
        }
        switch (object.getDrawMode()) {
            case LINES:
                return GLES20.GL_LINES;
            case LINE_STRIP:
                return GLES20.GL_LINE_STRIP;
            default:
                return GLES20.GL_TRIANGLES;
        }
    }

    /**
     * The material's program, compiled the first time its hash value meets these light counts.
     */
    private GLProgram getProgram(Material material) {
        String key = material.hashValue() + '|' + lights.hashValue();
        if (material._program == null || material.isNeedsUpdate() || programs.get(key) != material._program) {
            GLProgram program = programs.get(key);
            if (program == null) {
                program = new GLProgram(this, material);
                programs.put(key, program);
            }
            material._program = program;
            material.setNeedsUpdate(false);
        }
        return material._program;
    }

    private Geometry getSpriteGeometry() {
        if (spriteGeometry == null) spriteGeometry = new PlaneGeometry(1, 1);
        return spriteGeometry;
    }

    /**
     * A texture over the screen or on a cube around the camera, or a material on a sphere around
     * it; drawn without depth, so the scene covers it.
     */
    private void drawBackground(Background background, Camera camera) {
        if (background instanceof TextureBackground) {
            TextureBackground textureBackground = (TextureBackground) background;
            Texture texture = textureBackground.getTexture();
            if (texture == null) return;
            if (textureBackground.getMode() == TextureBackground.Mode.SCREEN) {
                drawScreenBackground(texture, textureBackground.isAnimate());
                return;
            }
            if (backgroundCube == null || backgroundCubeTexture != texture) {
                // Cube textures go on the faces by direction, others on every face.
                Material material = texture instanceof CubeTexture ? new CubeMaterial((CubeTexture) texture) : new MeshMaterial(texture);
                material.setFaceCulling(Material.FaceCulling.FRONT);
                material.setDepthTest(false);
                material.setDepthWrite(false);
                backgroundCube = new Mesh(new BoxGeometry(1, 1, 1), material);
                backgroundCubeTexture = texture;
            }
            float size = (camera.getNear() + camera.getFar()) * 0.5f;
            drawAroundCamera(backgroundCube, backgroundCube.getMaterial(), camera, size);
            if (textureBackground.isShowBorderFrame()) {
                if (backgroundFrame == null) {
                    LineMaterial lineMaterial = new LineMaterial(0x000000, 2);
                    lineMaterial.setDepthTest(false);
                    lineMaterial.setDepthWrite(false);
                    backgroundFrame = new Line(new EdgesGeometry(new BoxGeometry(1, 1, 1)), lineMaterial);
                }
                drawAroundCamera(backgroundFrame, backgroundFrame.getMaterial(), camera, size);
            }
        } else if (background instanceof MaterialBackground) {
            MaterialBackground materialBackground = (MaterialBackground) background;
            if (materialBackground.getMaterial() == null) return;
            if (backgroundSphere == null) backgroundSphere = new Mesh(new SphereGeometry(1, 32, 16), null);
            drawAroundCamera(backgroundSphere, materialBackground.getMaterial(), camera, materialBackground.getSize());
        }
    }

    private void drawAroundCamera(Object3D object, Material material, Camera camera, float size) {
        object.position.set(camera.matrix[12], camera.matrix[13], camera.matrix[14]);
        object.scale.set(size);
        object.updateMatrix();
        drawObject(object, material, camera);
    }

    private void drawScreenBackground(Texture texture, boolean animate) {
        if (backgroundQuad == null) {
            backgroundQuad = new Quad();
            backgroundCamera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
            backgroundCamera.updateMatrix();
            backgroundQuad.updateMatrix();
            screenBackgroundMaterial = new ShaderMaterial("ScreenBackgroundMaterial");
            screenBackgroundMaterial.setFragmentShader("uniform sampler2D map;", "uniform vec4 uvOffsetScale;", "uniform float time;",
                    "varying vec2 vUV;", "void main() {",
                    "gl_FragColor = texture2D(map, vUV * uvOffsetScale.zw + uvOffsetScale.xy + vec2(time * 0.02));", "}");
            screenBackgroundMaterial.addUniform("map", Uniform.Type.t);
            screenBackgroundMaterial.addUniform("uvOffsetScale", Uniform.Type.v4, new Vector4());
            screenBackgroundMaterial.addUniform("time", Uniform.Type.f, 0f);
            screenBackgroundMaterial.setDepthTest(false);
            screenBackgroundMaterial.setDepthWrite(false);
            screenBackgroundMaterial.setBlending(Material.Blending.NONE);
        }
        screenBackgroundMaterial.uniform("map").value = texture;
        ((Vector4) screenBackgroundMaterial.uniform("uvOffsetScale").value)
                .set(texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
        screenBackgroundMaterial.uniform("time").value = animate ? clock.getElapsedTime() : 0f;
        drawObject(backgroundQuad, screenBackgroundMaterial, backgroundCamera);
        // The scene's own camera draws next, with its own uniforms.
        currentProgram = null;
    }

    /**
     * Locations of the light uniforms in a program, for assignLightUniforms.
     */
    public static int[] getLightUniformLocations(int programId) {
        int[] locations = new int[LIGHT_UNIFORMS.length];
        for (int i = 0; i < locations.length; i++) locations[i] = GLES20.glGetUniformLocation(programId, LIGHT_UNIFORMS[i]);
        return locations;
    }

    /**
     * Uploads the lights set up for the draw in progress, as many of each type as there are.
     */
    public void assignLightUniforms(int[] locations) {
        GLES20.glUniform3fv(locations[0], 1, lights.ambientLightColor, 0);
        if (lights.directionalLightCount > 0) {
            GLES20.glUniform3fv(locations[1], lights.directionalLightCount, lights.directionalLightColor, 0);
            GLES20.glUniform3fv(locations[2], lights.directionalLightCount, lights.directionalLightDirection, 0);
        }
        if (lights.pointLightCount > 0) {
            GLES20.glUniform3fv(locations[3], lights.pointLightCount, lights.pointLightColor, 0);
            GLES20.glUniform4fv(locations[4], lights.pointLightCount, lights.pointLightPosition, 0);
        }
        if (lights.hemisphereLightCount > 0) {
            GLES20.glUniform3fv(locations[5], lights.hemisphereLightCount, lights.hemisphereLightUpperColor, 0);
            GLES20.glUniform3fv(locations[6], lights.hemisphereLightCount, lights.hemisphereLightLowerColor, 0);
            GLES20.glUniform3fv(locations[7], lights.hemisphereLightCount, lights.hemisphereLightDirection, 0);
        }
        if (lights.spotLightCount > 0) {
            GLES20.glUniform3fv(locations[8], lights.spotLightCount, lights.spotLightColor, 0);
            GLES20.glUniform4fv(locations[9], lights.spotLightCount, lights.spotLightPosition, 0);
            GLES20.glUniform3fv(locations[10], lights.spotLightCount, lights.spotLightDirection, 0);
            GLES20.glUniform2fv(locations[11], lights.spotLightCount, lights.spotLightConePenumbra, 0);
        }
    }

    /**
     * Frees the programs and the post-processing targets; runs on the GL thread.
     */
    @Override
    public void onDestroy() {
        for (GLProgram program : programs.values()) program.onDestroy();
        programs.clear();
        postProcessManager.onDestroy();
        synchronized (this) {
            beginDrawFrameTasks.clear();
            endDrawFrameTasks.clear();
        }
    }
}
