uniform sampler2D map[SPRITE_COUNT];
varying vec4 vColor;
varying float vAngle;
varying float vSprite;
#ifdef INSTANCED
varying vec2 vUV;
#endif
void main() {
#ifdef INSTANCED
    vec2 uv = vUV;
#else
    vec2 c = gl_PointCoord - 0.5;
    float s = sin(vAngle);
    float co = cos(vAngle);
    vec2 uv = vec2(co * c.x - s * c.y, s * c.x + co * c.y) + 0.5;
#endif
    vec4 texel = vec4(0.0);
    // Samplers may only be indexed by constant or loop indices.
    for (int i = 0; i < SPRITE_COUNT; i++) {
        if (abs(float(i) - vSprite) < 0.5) texel = texture2D(map[i], uv);
    }
    gl_FragColor = vColor * texel;
}
