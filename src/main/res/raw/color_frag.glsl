#if defined(COLOR_COUNT) || defined(INSTANCED_COLOR)
outputColor.rgb *= vColor;
#endif
