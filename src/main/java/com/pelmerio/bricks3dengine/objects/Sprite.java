package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A width x height rectangle centred on its position that faces the camera. With a direction it
 * only turns about that axis (a streak along a bullet's flight); with fixed size, width and
 * height are in pixels instead of world units.
 */
public class Sprite extends Object3D {
    private SpriteMaterial material;
    private float width = 1, height = 1;
    private Vector3 direction;
    private boolean fixedSize;

    public Sprite() {
    }

    public Sprite(SpriteMaterial material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    public void setMaterial(SpriteMaterial material) {
        this.material = material;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * The axis the sprite is stretched along, or null for a plain billboard. The vector is kept,
     * so callers may change it in place.
     */
    public Vector3 getDirection() {
        return direction;
    }

    public void setDirection(Vector3 direction) {
        this.direction = direction;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    @Override
    public Object3D copy(Object3D object) {
        super.copy(object);
        if (!(object instanceof Sprite)) return this;
        Sprite sprite = (Sprite) object;
        width = sprite.width;
        height = sprite.height;
        direction = sprite.direction != null ? sprite.direction.clone() : null;
        fixedSize = sprite.fixedSize;
        return this;
    }

    @Override
    public Sprite clone() {
        return (Sprite) new Sprite(material).copy(this);
    }
}
