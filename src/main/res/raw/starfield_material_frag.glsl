uniform vec3 skyColors[COLOR_STOP_COUNT];
uniform float skyStops[COLOR_STOP_COUNT];
uniform float starDistance;
uniform bool nebulaVisible;
uniform vec3 nebulaColor1;
uniform vec3 nebulaColor2;
varying vec3 vDirection;

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(12.9898, 78.233, 37.719))) * 43758.5453);
}

float noise(vec3 p) {
    vec3 i = floor(p);
    vec3 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(mix(hash(i), hash(i + vec3(1.0, 0.0, 0.0)), f.x), mix(hash(i + vec3(0.0, 1.0, 0.0)), hash(i + vec3(1.0, 1.0, 0.0)), f.x), f.y),
            mix(mix(hash(i + vec3(0.0, 0.0, 1.0)), hash(i + vec3(1.0, 0.0, 1.0)), f.x), mix(hash(i + vec3(0.0, 1.0, 1.0)), hash(i + 1.0), f.x), f.y), f.z);
}

void main() {
    vec3 direction = normalize(vDirection);
    float height = direction.y * 0.5 + 0.5;
    vec3 outputColor = skyColors[0];
    for (int i = 1; i < COLOR_STOP_COUNT; i++) {
        outputColor = mix(outputColor, skyColors[i], smoothstep(skyStops[i - 1], skyStops[i], height));
    }
    // One star in some of the cells around the sphere, placed off-centre at random.
    vec3 p = direction * starDistance;
    vec3 cell = floor(p);
    vec3 offset = fract(p) - 0.5 - (vec3(hash(cell), hash(cell + 1.3), hash(cell + 2.7)) - 0.5) * 0.6;
    outputColor += vec3(step(0.8, hash(cell + 4.1)) * smoothstep(0.12, 0.0, length(offset)) * (0.5 + 0.5 * hash(cell + 7.0)));
    if (nebulaVisible) {
        float n = noise(direction * 3.0) * 0.5 + noise(direction * 6.0) * 0.25 + noise(direction * 12.0) * 0.125;
        outputColor += mix(nebulaColor1, nebulaColor2, noise(direction * 2.0 + 5.0)) * smoothstep(0.35, 0.8, n) * 0.6;
    }
    gl_FragColor = vec4(outputColor, 1.0);
}
