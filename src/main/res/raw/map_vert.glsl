#ifdef USE_MAP
#ifdef USE_TILE_REPEAT
// The UVs stay in tile units; the fragment shader wraps them into the tile.
vUV = uv;
#if defined(TILE_COUNT)
vTileOffsetScale = tileOffsetScale[int(group + 0.5)];
#elif defined(INSTANCED_TILE)
vTileOffsetScale = vec4(instanceTileOffset, uvOffsetScale.zw);
#else
vTileOffsetScale = uvOffsetScale;
#endif
#elif defined(INSTANCED_TILE)
vUV = uv * uvOffsetScale.zw + instanceTileOffset;
#else
vUV = uv * uvOffsetScale.zw + uvOffsetScale.xy;
#endif
#endif
