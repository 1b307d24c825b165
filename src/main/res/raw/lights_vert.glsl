#ifndef FRAGMENT_LIGHTING
vLightDiffuse = ambientLightColor;
vLightSpecular = vec3(0.0);
addLights(transformedNormal, -mvPosition.xyz, vLightDiffuse, vLightSpecular);
#endif
