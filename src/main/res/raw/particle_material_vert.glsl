// Viewport height times the projection's vertical scale, for sizes that shrink with distance.
uniform float scale;
uniform vec3 externalForces;
// Velocity and, in w, the sprite's angle.
attribute vec4 velocity;
attribute vec3 acceleration;
// The colours at ages 0, 1/3, 2/3 and 1 of the life, each a packed 0xRRGGBB.
attribute vec4 color;
// Age, maximum age (0 for an unused slot), sprite index, and the four opacities times 10 in 4 bits each.
attribute vec4 parameters;
// The sizes at the four ages.
attribute vec4 size;
varying vec4 vColor;
varying float vAngle;
varying float vSprite;
#ifdef INSTANCED
varying vec2 vUV;
#endif

float lifeValue(vec4 values, float t) {
    float x = t * 3.0;
    if (x < 1.0) return mix(values.x, values.y, x);
    if (x < 2.0) return mix(values.y, values.z, x - 1.0);
    return mix(values.z, values.w, x - 2.0);
}

vec3 unpackRGB(float c) {
    return vec3(floor(c / 65536.0), mod(floor(c / 256.0), 256.0), mod(c, 256.0)) / 255.0;
}

void main() {
    float age = parameters.x;
    float maxAge = parameters.y;
    if (maxAge <= 0.0 || age > maxAge) {
        // Outside the clip volume: nothing is drawn.
        gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
        gl_PointSize = 0.0;
        return;
    }
    float t = age / maxAge;
    vec3 forces = acceleration + externalForces;
    vec3 p = position + velocity.xyz * age + 0.5 * forces * age * age;
    vec4 mvPosition = modelViewMatrix * vec4(p, 1.0);
    float s = lifeValue(size, t);
    float o = parameters.w;
    vec4 opacities = vec4(floor(o / 4096.0), mod(floor(o / 256.0), 16.0), mod(floor(o / 16.0), 16.0), mod(o, 16.0)) / 10.0;
    float x = t * 3.0;
    vec3 rgb = x < 1.0 ? mix(unpackRGB(color.x), unpackRGB(color.y), x)
            : x < 2.0 ? mix(unpackRGB(color.y), unpackRGB(color.z), x - 1.0) : mix(unpackRGB(color.z), unpackRGB(color.w), x - 2.0);
    vColor = vec4(rgb, lifeValue(opacities, t));
    vAngle = velocity.w;
    vSprite = parameters.z;
#ifdef INSTANCED
    // A streak along the particle's motion on screen, size wide and eight times as long.
    vec3 motion = (modelViewMatrix * vec4(velocity.xyz + forces * age, 0.0)).xyz;
    vec2 axis = length(motion.xy) > 0.0001 ? normalize(motion.xy) : vec2(0.0, 1.0);
    vec2 corner = uv - 0.5;
    mvPosition.xy += vec2(axis.y, -axis.x) * corner.x * s + axis * corner.y * s * 8.0;
    vUV = uv;
    gl_Position = projectionMatrix * mvPosition;
#else
    gl_Position = projectionMatrix * mvPosition;
    gl_PointSize = s * scale / -mvPosition.z;
#endif
}
