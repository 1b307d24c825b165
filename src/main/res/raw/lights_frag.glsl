#ifdef FRAGMENT_LIGHTING
vec3 lightDiffuse = ambientLightColor;
vec3 lightSpecular = vec3(0.0);
addLights(normal, vViewPosition, lightDiffuse, lightSpecular);
outputColor.rgb = outputColor.rgb * lightDiffuse + lightSpecular;
#else
outputColor.rgb = outputColor.rgb * vLightDiffuse + vLightSpecular;
#endif
