/*
 * Radio piece whose material carries a 64x64 canvas texture. The top half and bottom-right quarter
 * are gray, and the bottom-left quarter takes the first color parameter. The canvas is kept as the
 * material's tag so clearTexture can repaint the top half, and onDestroy frees the material on the
 * GL view's queue.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

public class RadioPiece extends ModelPiece {

    public RadioPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Material createMaterial(int... parameters) {
        // The base material gets white instead of the parameters. parameters[0] must exist, or the
        // call throws.
        MeshMaterial material = (MeshMaterial) super.createMaterial(0xffffff);
        GLCanvas canvas = new GLCanvas(64, 64);
        canvas.setAntialias(false);
        canvas.setColor(0x474747);
        canvas.drawRect(0, 0, 64, 32);
        canvas.setColor(parameters[0]);
        canvas.drawRect(0, 32, 32, 32);
        canvas.setColor(0x474747);
        canvas.drawRect(32, 32, 32, 32);
        material.setTexture(canvas.getRenderTarget());
        material.setTag(canvas);
        return material;
    }

    public void clearTexture(PieceView piece) {
        Material material = piece.viewMesh.getMaterial();
        // Relies on the tag set in createMaterial.
        GLCanvas canvas = (GLCanvas) material.getTag();
        canvas.setColor(0x474747);
        canvas.drawRect(0, 0, 64, 32);
    }

    @Override
    public void onDestroy(PieceView piece) {
        GLView glView = helper.getGLView();
        if (glView == null) return;
        Material material = piece.viewMesh.getMaterial();
        // Queued through the GL view, and skipped when there is no GL view.
        glView.queueEvent(material::onDestroy);
    }
}
