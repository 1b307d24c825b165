uniform vec3 color;
uniform float opacity;
#include <position_transform_pars>
#include <fog_pars>
#ifdef DASHED_LINE
uniform float dashSize;
uniform float gapSize;
varying float vLineDistance;
#endif
void main() {
#include <clipping_frag>
#ifdef DASHED_LINE
// Each period of dashSize + gapSize draws its first dashSize units.
if (mod(vLineDistance, dashSize + gapSize) > dashSize) discard;
#endif
vec4 outputColor = vec4(color, opacity);
#include <fog_frag>
gl_FragColor = outputColor;
}
