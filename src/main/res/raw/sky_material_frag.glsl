// The sun's colour.
uniform vec3 color;
uniform vec3 skyColors[COLOR_STOP_COUNT];
uniform float skyStops[COLOR_STOP_COUNT];
uniform vec3 sunDirection;
uniform float sunScale;
uniform bool nightMode;
uniform float cloudScale;
uniform float starDistance;
uniform float time;
varying vec3 vDirection;

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(12.9898, 78.233, 37.719))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(vec3(i, 0.0)), hash(vec3(i + vec2(1.0, 0.0), 0.0)), f.x),
            mix(hash(vec3(i + vec2(0.0, 1.0), 0.0)), hash(vec3(i + 1.0, 0.0)), f.x), f.y);
}

void main() {
    vec3 direction = normalize(vDirection);
    // 0 straight down, 0.5 at the horizon, 1 straight up.
    float height = direction.y * 0.5 + 0.5;
    vec3 outputColor = skyColors[0];
    for (int i = 1; i < COLOR_STOP_COUNT; i++) {
        outputColor = mix(outputColor, skyColors[i], smoothstep(skyStops[i - 1], skyStops[i], height));
    }
    float above = smoothstep(0.0, 0.1, direction.y);
    if (nightMode) {
        vec3 p = direction * starDistance;
        vec3 cell = floor(p);
        vec3 offset = fract(p) - 0.5 - (vec3(hash(cell), hash(cell + 1.3), hash(cell + 2.7)) - 0.5) * 0.6;
        outputColor += vec3(step(0.9, hash(cell + 4.1)) * smoothstep(0.12, 0.0, length(offset))) * above;
    }
    // Clouds on a plane above the viewer, drifting with time.
    vec2 uv = direction.xz / max(direction.y, 0.05) / cloudScale + vec2(time * 0.01, 0.0);
    float clouds = noise(uv) * 0.5 + noise(uv * 2.0) * 0.25 + noise(uv * 4.0) * 0.125;
    vec3 cloudColor = nightMode ? outputColor * 0.6 + 0.05 : vec3(1.0);
    outputColor = mix(outputColor, cloudColor, smoothstep(0.45, 0.8, clouds) * above);
    float sun = smoothstep(1.0 - sunScale, 1.0 - sunScale * 0.5, dot(direction, sunDirection));
    gl_FragColor = vec4(mix(outputColor, color, sun), 1.0);
}
