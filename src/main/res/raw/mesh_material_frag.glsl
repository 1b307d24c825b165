uniform vec3 color;
uniform float opacity;
#include <position_transform_pars>
#include <color_pars>
#include <map_pars_frag>
#include <fog_pars>
#ifdef USE_ENV_MAP
uniform samplerCube envMap;
uniform float reflectivity;
varying vec3 vReflect;
#endif
void main() {
#include <clipping_frag>
vec4 outputColor = vec4(color, opacity);
#include <color_frag>
#include <map_frag>
#ifdef ALPHA_TEST
if (outputColor.a < 0.5) discard;
#endif
#ifdef USE_ENV_MAP
outputColor.rgb = mix(outputColor.rgb, textureCube(envMap, vReflect).rgb, reflectivity);
#endif
#include <fog_frag>
gl_FragColor = outputColor;
}
