uniform vec3 color;
uniform float opacity;
#include <map_pars_frag>
#include <fog_pars>
void main() {
vec4 outputColor = vec4(color, opacity);
#include <map_frag>
#ifdef ALPHA_TEST
if (outputColor.a < 0.5) discard;
#endif
#include <fog_frag>
gl_FragColor = outputColor;
}
