#define LAMBERT
#include <position_transform_pars>
#include <normal_transform_pars>
#include <lights_pars>
#include <color_pars>
#include <map_pars_vert>
#include <fog_pars>
#ifdef USE_ENV_MAP
varying vec3 vReflect;
#endif
void main() {
#include <position_transform_vert>
#include <normal_transform_vert>
#include <lights_vert>
#include <color_vert>
#include <map_vert>
#include <fog_vert>
#ifdef USE_ENV_MAP
vec3 worldNormal = normalize(mat3(modelMatrix[0].xyz, modelMatrix[1].xyz, modelMatrix[2].xyz) * normal);
vReflect = reflect(normalize((modelMatrix * vec4(transformed, 1.0)).xyz - cameraPosition), worldNormal);
#endif
gl_Position = projectionMatrix * mvPosition;
}
