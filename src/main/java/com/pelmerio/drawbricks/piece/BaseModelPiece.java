/*
 * Declares setters for a model piece's markers, its colours and whether it uses a reflection
 * material.
 */
package com.pelmerio.drawbricks.piece;

import java.util.ArrayList;

public interface BaseModelPiece {

    void setMarkers(ArrayList<Marker> markers);

    void setColors(Object[] colors);

    void setUseReflectionMaterial(boolean useReflectionMaterial);

}
