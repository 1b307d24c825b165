// Width and height; negative when they are in pixels (a fixed-size sprite).
uniform vec2 spriteSize;
uniform float spriteRotation;
// The axis to stretch along in view space, when w is 1.
uniform vec4 spriteDirection;
uniform vec2 resolution;
#include <map_pars_vert>
#include <fog_pars>
void main() {
vec4 mvPosition = modelViewMatrix * vec4(0.0, 0.0, 0.0, 1.0);
vec2 axis = vec2(cos(spriteRotation), sin(spriteRotation));
if (spriteDirection.w > 0.5 && length(spriteDirection.xy) > 0.0001) axis = normalize(spriteDirection.xy);
vec2 corner = position.xy * abs(spriteSize);
vec2 offset = axis * corner.x + vec2(-axis.y, axis.x) * corner.y;
if (spriteSize.x < 0.0) {
    gl_Position = projectionMatrix * mvPosition;
    gl_Position.xy += offset * 2.0 / resolution * gl_Position.w;
} else {
    mvPosition.xy += offset * length(modelMatrix[0].xyz);
    gl_Position = projectionMatrix * mvPosition;
}
#include <map_vert>
#include <fog_vert>
}
