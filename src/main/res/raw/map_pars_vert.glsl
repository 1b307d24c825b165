#ifdef USE_MAP
varying vec2 vUV;
// Texture offset in xy, scale in zw.
uniform vec4 uvOffsetScale;
#ifdef USE_TILE_REPEAT
varying vec4 vTileOffsetScale;
#ifdef TILE_COUNT
uniform vec4 tileOffsetScale[TILE_COUNT];
#endif
#endif
#ifdef INSTANCED_TILE
attribute vec2 instanceTileOffset;
#endif
#endif
