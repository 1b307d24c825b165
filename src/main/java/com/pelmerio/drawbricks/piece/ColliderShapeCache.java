/*
 * An LRU cache of up to 100 colliders keyed by string. On a miss it builds a collider for the view
 * given earlier through setPieceView, using the piece's own CreateColliderShapeListener result
 * when that is not null and ColliderShape(PieceView) otherwise.
 */
package com.pelmerio.drawbricks.piece;

import android.util.LruCache;

class ColliderShapeCache extends LruCache<String, ColliderShape> {

	private PieceView pieceView;

	protected ColliderShapeCache() {
		super(100);
	}

	protected void setPieceView(PieceView pieceView) {
		this.pieceView = pieceView;
	}

	@Override
	protected ColliderShape create(String key) {
		ColliderShape colliderShape = null;

		if (pieceView.piece instanceof CreateColliderShapeListener) {
			colliderShape = ((CreateColliderShapeListener) pieceView.piece).createColliderShape(pieceView);
		}

		return colliderShape != null ? colliderShape : new ColliderShape(pieceView);
	}
}
