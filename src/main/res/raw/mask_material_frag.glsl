#include <position_transform_pars>
#ifdef USE_DEPTH_MAP
uniform sampler2D depthMap;
uniform vec2 resolution;
#endif
// Red 0 marks the masked object; green 1 marks where the rest of the scene hides it.
void main() {
#include <clipping_frag>
float hidden = 0.0;
#ifdef USE_DEPTH_MAP
hidden = step(texture2D(depthMap, gl_FragCoord.xy / resolution).r + 0.0001, gl_FragCoord.z);
#endif
gl_FragColor = vec4(0.0, hidden, 0.0, 1.0);
}
