package com.pelmerio.bricks3dengine.scene;

/**
 * What the renderer draws behind the scene.
 */
public abstract class Background {
}
