#ifdef USE_MAP
#ifdef USE_TILE_REPEAT
vec4 texelColor = texture2D(map, vTileOffsetScale.xy + fract(vUV) * vTileOffsetScale.zw);
#else
vec4 texelColor = texture2D(map, vUV);
#endif
#ifdef USE_TEXTURE_COMBINE
if (textureCombine == TEXTURE_COMBINE_ADD) {
    outputColor.rgb += texelColor.rgb * texelColor.a;
} else if (textureCombine == TEXTURE_COMBINE_DIFFERENCE) {
    outputColor.rgb = abs(outputColor.rgb - texelColor.rgb);
} else if (textureCombine == TEXTURE_COMBINE_MIX) {
    outputColor.rgb = mix(outputColor.rgb, texelColor.rgb, texelColor.a);
} else {
    outputColor *= texelColor;
}
#else
outputColor *= texelColor;
#endif
#endif
