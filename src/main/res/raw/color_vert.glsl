#if defined(COLOR_COUNT)
vColor = colors[int(group + 0.5)];
#elif defined(INSTANCED_COLOR)
vColor = instanceColor;
#endif
