#ifdef USE_MAP
varying vec2 vUV;
uniform sampler2D map;
#ifdef USE_TILE_REPEAT
varying vec4 vTileOffsetScale;
#endif
#ifdef USE_TEXTURE_COMBINE
uniform int textureCombine;
#endif
#endif
