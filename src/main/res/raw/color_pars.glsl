#if defined(COLOR_COUNT) || defined(INSTANCED_COLOR)
varying vec3 vColor;
#ifdef VERTEX_SHADER
#ifdef COLOR_COUNT
// One colour per vertex group.
uniform vec3 colors[COLOR_COUNT];
#else
attribute vec3 instanceColor;
#endif
#endif
#endif
