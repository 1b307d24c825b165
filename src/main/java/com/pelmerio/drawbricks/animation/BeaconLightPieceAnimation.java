/*
 * Animates a beacon piece by swapping material slot 1 of its mesh between the original material
 * and a fully saturated, full-brightness version of the same hue, and by showing or hiding an
 * additive glow sprite attached to the mesh. The blink mode comes from the piece view's "config"
 * attribute and selects the pattern that update() plays as it accumulates time. update and
 * setEnabled are synchronized, so enabling or disabling resets the timer consistently with a
 * running update. onDestroy detaches the sprite and restores the original material.
 */
package com.pelmerio.drawbricks.animation;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.piece.BeaconLightPiece;
import com.pelmerio.drawbricks.piece.PieceView;

public class BeaconLightPieceAnimation extends PieceAnimation {
    protected final PieceView pieceView;
    private final MultiMaterial multiMaterial;
    private final Material originMaterial;
    private final Material lightMaterial;
    private final Sprite sprite;
    private final BeaconLightPiece.BlinkMode blinkMode;
    private float elapsedTime;
    private boolean enabled = true;

    public BeaconLightPieceAnimation(PieceView pieceView, Texture texture) {
        this.pieceView = pieceView;
        multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
        originMaterial = multiMaterial.get(1);

        float[] hsv = new float[3];
        // Hue is kept while saturation and value are forced to 1. For example, dark red (128,0,0)
        // has S=1 and V=0.5, and it becomes pure red (255,0,0).
        Color.colorToHSV(originMaterial.getColor(), hsv);
        hsv[1] = 1;
        hsv[2] = 1;
        lightMaterial = new MeshMaterial(Color.HSVToColor(hsv));

        SpriteMaterial spriteMaterial = new SpriteMaterial(texture);
        spriteMaterial.setColor(lightMaterial.getColor());
        spriteMaterial.setTransparent(true);
        spriteMaterial.setPremultipliedAlpha(true);
        spriteMaterial.setBlending(Material.Blending.ADDITIVE);
        sprite = new Sprite(spriteMaterial);
        sprite.position.y = ((BeaconLightPiece) pieceView.piece).getLightOffsetY();
        sprite.setRenderOrder(1);
        // The glow is square and three times the larger footprint side. For example, width 2 and
        // depth 4 give 12.
        float size = Math.max(pieceView.width, pieceView.depth) * 3;
        sprite.setWidth(size);
        sprite.setHeight(size);
        sprite.setVisible(false);
        pieceView.viewMesh.addChild(sprite);

        ContentValues config = (ContentValues) pieceView.getAttribute("config");
        blinkMode = BeaconLightPiece.BlinkMode.valueOf(config.getInt("blink_mode"));
        // STEADY is lit here, and update keeps it lit while enabled.
        if (blinkMode == BeaconLightPiece.BlinkMode.STEADY) {
            sprite.setVisible(true);
            multiMaterial.set(1, lightMaterial);
        }
    }

    @Override
    public synchronized void update(float deltaTime) {
        // While disabled, the light is forced off on every frame and the timer does not advance.
        if (!enabled) {
            sprite.setVisible(false);
            multiMaterial.set(1, originMaterial);
            return;
        }
        if (blinkMode == BeaconLightPiece.BlinkMode.STEADY) {
            sprite.setVisible(true);
            multiMaterial.set(1, lightMaterial);
            return;
        }
        if (blinkMode == BeaconLightPiece.BlinkMode.SLOW_BLINK) {
            // One-second cycle: lit for 0 to 0.5 s, dark until the timer reaches 1, then reset.
            // The reset happens before deltaTime is added.
            sprite.setVisible(elapsedTime < 0.5f);
            if (elapsedTime >= 1) {
                elapsedTime = 0;
            }
        } else if (blinkMode == BeaconLightPiece.BlinkMode.FAST_BLINK) {
            // 1.5-second cycle: dark until 1.2 s, then two 0.1 s flashes at 1.2–1.3 s and 1.4–1.5
            // s.
            sprite.setVisible((elapsedTime >= 1.2f && elapsedTime <= 1.3f) || (elapsedTime >= 1.4f && elapsedTime <= 1.5f));
            if (elapsedTime >= 1.5f) {
                elapsedTime = 0;
            }
        }
        // The mesh material follows the sprite, so the body and the glow switch together.
        multiMaterial.set(1, sprite.isVisible() ? lightMaterial : originMaterial);
        elapsedTime += deltaTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The pattern restarts from its beginning: slow blink turns on at once, while fast blink
        // stays dark for 1.2 s.
        elapsedTime = 0;
    }

    @Override
    public void onDestroy() {
        pieceView.viewMesh.removeChild(sprite);
        multiMaterial.set(1, originMaterial);
    }
}
