#include <position_transform_pars>
#include <fog_pars>
#ifdef DASHED_LINE
attribute float lineDistance;
varying float vLineDistance;
#endif
void main() {
#ifdef DASHED_LINE
vLineDistance = lineDistance;
#endif
#include <position_transform_vert>
#include <fog_vert>
gl_Position = projectionMatrix * mvPosition;
}
