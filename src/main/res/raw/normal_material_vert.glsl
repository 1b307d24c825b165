#include <position_transform_pars>
#include <normal_transform_pars>
void main() {
#include <position_transform_vert>
#include <normal_transform_vert>
gl_Position = projectionMatrix * mvPosition;
}
