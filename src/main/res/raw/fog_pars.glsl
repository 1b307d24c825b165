#ifdef FOG
// highp: fog distances reach far beyond mediump's range.
varying highp float vFogDepth;
#ifdef FRAGMENT_SHADER
uniform vec3 fogColor;
uniform highp vec2 fogNearFar;
#endif
#endif
