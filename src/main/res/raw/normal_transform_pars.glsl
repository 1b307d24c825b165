#if defined(PHONG) || defined(FLAT_SHADING)
#ifndef FRAGMENT_LIGHTING
#define FRAGMENT_LIGHTING
#endif
#endif
#ifdef VERTEX_SHADER
uniform mat3 normalMatrix;
#endif
varying vec3 vViewPosition;
#ifndef FLAT_SHADING
varying vec3 vNormal;
#endif
