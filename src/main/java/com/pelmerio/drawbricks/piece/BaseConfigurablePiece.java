/*
 * Defines the contract for pieces configured through a dialog over ContentValues: build the
 * dialog, react to a changed configuration and load saved values. The defaults give no hash key,
 * enable the settings tool and scaling, and report zero for every size-from-values query.
 */
package com.pelmerio.drawbricks.piece;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

public interface BaseConfigurablePiece {

    /**
     * Returning null means the piece has no key for caching its geometry by configuration.
     * BallPiece overrides this to key its cache.
     */
    @Nullable
    default String hashValue(@NonNull ContentValues content) {
        return null;
    }

    @Nullable
    ContentDialog createContentDialog(@NonNull MainActivity activity, @NonNull PieceView pieceView, Runnable onConfirmAction);

    default boolean isUseSettingsTool() {
        return true;
    }

    default short getWidth(ContentValues values) {
        return 0;
    }

    default short getHeight(ContentValues values) {
        return 0;
    }

    default short getDepth(ContentValues values) {
        return 0;
    }

    default boolean canScale(ContentValues values) {
        return true;
    }

    void onConfigChanged(@NonNull PieceView pieceView);

    void load(ContentValues values);

}
