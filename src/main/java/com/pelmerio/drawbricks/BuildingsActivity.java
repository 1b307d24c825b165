/*
 * Shows a building browser over an animated, tiled brick background drawn with GL, split into two
 * tabs that share this activity. onCreate reads the purchase flags and cached data from the
 * intent, sets up the GL view, chooses between an ad banner and the tab bar, and picks the
 * starting tab. The camera and lights are created on the first surface change, and touches are
 * ignored until then. Each frame updates the current tab, and on finish every tab may fill the
 * cached data that is returned to the caller.
 */
package com.pelmerio.drawbricks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.myg.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BuildingsActivity extends BaseActivity implements View.OnTouchListener,
        GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {

    /**
     * Holds the incoming cached data only during onCreate, so the first tab's init can still read
     * it; finish resets it and lets the tabs refill it for the result.
     */
    protected Bundle cachedData;
    protected Scene scene;
    protected PerspectiveCamera camera;
    /**
     * Set by the first onSurfaceChanged; until then camera is null and touches are dropped.
     */
    protected boolean initialized = false;
    protected boolean noAdsPurchased = false;
    protected boolean premiumPackPurchased = false;

    /**
     * Result intent that finish returns with RESULT_OK.
     */
    public final Intent result = new Intent("NONE");

    private BuildingsTab currentTab;
    /**
     * Positions matter: index 0 is the general tab and 1 the community tab, the getters cast by
     * these positions, and the layout tags 'tab-0' and 'tab-1' select them.
     */
    private final BuildingsTab[] tabs = {
            new GeneralBuildingsTab(this),
            new CommunityBuildingsTab(this)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buildings_activity);
        AppUtils.registerActivityResultLaunchers(this, "LOGIN");

        Intent intent = getIntent();
        boolean uploadedBuilding = false;
        noAdsPurchased = intent.getBooleanExtra("no_ads_purchased", false);
        premiumPackPurchased = intent.getBooleanExtra("premium_pack_purchased", false);
        cachedData = intent.getBundleExtra("cached_data");

        glView = findViewById(R.id.gl_view);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);

        renderer = glView.getRenderer();
        renderer.setClearColor(0xFFFFFFFF);

        scene = renderer.getScene();

        Texture texture = new Texture(this, R.drawable.brick_background);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.scale.set(12.0f);

        TextureBackground background = new TextureBackground(texture);
        background.setAnimate(true);

        scene.setBackground(background);

        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);

        glView.init();

        // Load banner if the premium pack or ads pack has not been purchased
        if (premiumPackPurchased || noAdsPurchased) {
            findViewById(R.id.tabs_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sorry_uploaded_label).setVisibility(View.VISIBLE);
            AdView mAdView = findViewById(R.id.banner_adView);
            mAdView.loadAd(new AdRequest.Builder().build());
        }

        // Uploaded-buildings mode can start only for buyers, because the tab bar it hides is shown
        // only to them.
        if (premiumPackPurchased || noAdsPurchased) {
            uploadedBuilding = intent.getBooleanExtra("uploaded_buildings", false);
        }

        setupTabs();

        // In uploaded-buildings mode the tab bar is hidden and the community tab opens with the
        // passed ID token. Otherwise, cached data returns the user to the community tab, and
        // without it the general tab opens.
        if (uploadedBuilding) {
            ((TextView) findViewById(R.id.title_label)).setText(R.string.uploaded_buildings);
            findViewById(R.id.tabs_layout).setVisibility(View.GONE);
            getCommunityBuildingsTab().idToken = intent.getStringExtra("id_token");
            setCurrentTab(1);
        } else {
            setCurrentTab(cachedData != null ? 1 : 0);
        }
        // Cleared only after setCurrentTab, so the tab initialized above could still read it.
        cachedData = null;
    }

    /**
     * Binds each tab button by its tag, so a tag of 'tab-1' gives index 1. Any tag starting with
     * 'tab' must be 'tab-' followed by an integer, or parseInt throws.
     */
    private void setupTabs() {
        LinearLayout layout = findViewById(R.id.tabs_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag.toString().startsWith("tab")) {
                int index = Integer.parseInt(tag.toString().replace("tab-", ""));
                child.setOnClickListener(v -> setCurrentTab(index));
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is consumed, but it is forwarded to the current tab only once the camera
        // exists.
        if (!initialized) return true;
        currentTab.onTouchEvent(event);
        return true;
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // Later surface changes only refit the aspect ratio. The first one creates a 45-degree
        // camera with near 1 and far 10000, adds the lights and installs the camera.
        if (initialized) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        } else {
            camera = new PerspectiveCamera(45f, viewport.aspect(), 1f, 10000f);
            SceneUtils.createLights(scene);
            renderer.setCamera(camera);
            initialized = true;
        }
    }

    @Override
    protected void onDestroy() {
        AppUtils.unregisterActivityResultLaunchers(this, "LOGIN");
        super.onDestroy();
    }

    @Override
    public void onDrawFrame(Clock clock) {
        if (currentTab.initialized) {
            currentTab.update(clock.getDeltaTime());
        }
    }

    public void onBTBackClick(View v) {
        finish();
    }

    public GeneralBuildingsTab getGeneralBuildingsTab() {
        return (GeneralBuildingsTab) tabs[0];
    }

    public CommunityBuildingsTab getCommunityBuildingsTab() {
        return (CommunityBuildingsTab) tabs[1];
    }

    @Override
    public void finish() {
        cachedData = null;
        for (BuildingsTab tab : tabs) {
            tab.onFinish(currentTab);
        }
        result.putExtra("cached_data", cachedData);
        setResult(Activity.RESULT_OK, result);
        super.finish();
    }

    /**
     * Index must be 0 or 1, and choosing the tab already shown does nothing. A tab's init runs
     * only the first time it is chosen; then the old tab is told it is hidden before the new one
     * is told it is shown.
     */
    public void setCurrentTab(int index) {
        BuildingsTab previousTab = currentTab;
        if (previousTab == tabs[index]) return;

        currentTab = tabs[index];

        if (!currentTab.initialized) {
            currentTab.init();
            currentTab.initialized = true;
        }

        if (previousTab != null) {
            previousTab.onVisibilityChange(false);
        }

        currentTab.onVisibilityChange(true);

        // Content panels tagged 'tab-N' are shown only when N equals index; the rest are removed
        // from layout.
        LinearLayout layout1 = findViewById(R.id.tabs_content);
        for (int i = 0; i < layout1.getChildCount(); i++) {
            View child = layout1.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag.toString().startsWith("tab")) {
                int tabIndex = Integer.parseInt(tag.toString().replace("tab-", ""));
                child.setVisibility(tabIndex == index ? View.VISIBLE : View.GONE);
            }
        }

        // The chosen tab button gets a translucent grey background and the others a fully
        // transparent one.
        LinearLayout layout2 = findViewById(R.id.tabs_layout);
        for (int i = 0; i < layout2.getChildCount(); i++) {
            View child = layout2.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag.toString().startsWith("tab")) {
                int tabIndex = Integer.parseInt(tag.toString().replace("tab-", ""));
                child.setBackgroundColor(tabIndex == index ? 0xCCB7B7B7 : 0x00000000);
            }
        }
    }
}
