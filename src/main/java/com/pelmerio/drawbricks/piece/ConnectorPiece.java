/*
 * Contract for pieces that report front-piece use and accept a back-marker flag.
 */
package com.pelmerio.drawbricks.piece;

public interface ConnectorPiece {
    boolean isUseFrontPiece();

    void setUseBackMarker(boolean value);
}
