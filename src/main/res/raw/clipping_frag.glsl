#ifdef CLIPPING_PLANE_COUNT
for (int i = 0; i < CLIPPING_PLANE_COUNT; i++) {
    if (dot(vClipPosition, clippingPlanes[i].xyz) + clippingPlanes[i].w < 0.0) discard;
}
#endif
