#ifdef VERTEX_SHADER
#ifdef BONE_COUNT
uniform mat4 boneMatrices[BONE_COUNT];
#ifdef SINGLE_BONE_INDEX
attribute float boneIndices;
#else
attribute vec2 boneIndices;
#endif
#endif
#ifdef INSTANCED
// Position and visibility (w), rotation quaternion and scale of each instance.
attribute vec4 instancePosition;
attribute vec4 instanceQuaternion;
attribute vec3 instanceScale;
#endif
#if defined(COLOR_COUNT) || defined(TILE_COUNT)
attribute float group;
#endif
#endif
#ifdef CLIPPING_PLANE_COUNT
varying vec3 vClipPosition;
#ifdef FRAGMENT_SHADER
uniform vec4 clippingPlanes[CLIPPING_PLANE_COUNT];
#endif
#endif
