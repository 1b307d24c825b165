#include <position_transform_pars>
#include <normal_transform_pars>
void main() {
#include <clipping_frag>
#include <normal_transform_frag>
gl_FragColor = vec4(normal * 0.5 + 0.5, 1.0);
}
