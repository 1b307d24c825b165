#ifdef FOG
outputColor.rgb = mix(outputColor.rgb, fogColor, smoothstep(fogNearFar.x, fogNearFar.y, vFogDepth));
#endif
