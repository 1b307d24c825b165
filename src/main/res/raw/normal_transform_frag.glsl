#ifdef FLAT_SHADING
vec3 normal = normalize(cross(dFdx(vViewPosition), dFdy(vViewPosition)));
#else
vec3 normal = normalize(vNormal);
#ifdef FACE_CULLING_NONE
normal *= gl_FrontFacing ? 1.0 : -1.0;
#endif
#endif
