#if defined(PHONG) || defined(FLAT_SHADING)
#ifndef FRAGMENT_LIGHTING
#define FRAGMENT_LIGHTING
#endif
#endif
#ifndef FRAGMENT_LIGHTING
varying vec3 vLightDiffuse;
varying vec3 vLightSpecular;
#endif
// The lights are computed per vertex, or per fragment for Phong and flat shading.
#if defined(FRAGMENT_LIGHTING) == defined(FRAGMENT_SHADER)
uniform vec3 ambientLightColor;
#ifdef DIRECTIONAL_LIGHT_COUNT
uniform vec3 directionalLightColor[DIRECTIONAL_LIGHT_COUNT];
uniform vec3 directionalLightDirection[DIRECTIONAL_LIGHT_COUNT];
#endif
#ifdef POINT_LIGHT_COUNT
uniform vec3 pointLightColor[POINT_LIGHT_COUNT];
uniform vec4 pointLightPosition[POINT_LIGHT_COUNT];
#endif
#ifdef HEMISPHERE_LIGHT_COUNT
uniform vec3 hemisphereLightUpperColor[HEMISPHERE_LIGHT_COUNT];
uniform vec3 hemisphereLightLowerColor[HEMISPHERE_LIGHT_COUNT];
uniform vec3 hemisphereLightDirection[HEMISPHERE_LIGHT_COUNT];
#endif
#ifdef SPOT_LIGHT_COUNT
uniform vec3 spotLightColor[SPOT_LIGHT_COUNT];
uniform vec4 spotLightPosition[SPOT_LIGHT_COUNT];
uniform vec3 spotLightDirection[SPOT_LIGHT_COUNT];
uniform vec2 spotLightConePenumbra[SPOT_LIGHT_COUNT];
#endif
#if defined(GOURAUD) || defined(PHONG)
uniform vec3 specularColor;
uniform float shininess;
#endif

// Lambert diffuse and, for Gouraud and Phong, a Blinn-Phong highlight. Directions are unit
// vectors in view space pointing away from the surface.
void addLight(vec3 normal, vec3 viewDirection, vec3 lightDirection, vec3 lightColor, inout vec3 diffuse, inout vec3 specular) {
    float dotNL = dot(normal, lightDirection);
    diffuse += lightColor * max(dotNL, 0.0);
#if defined(GOURAUD) || defined(PHONG)
    if (dotNL > 0.0) {
        specular += lightColor * specularColor * pow(max(dot(normal, normalize(lightDirection + viewDirection)), 0.0), shininess);
    }
#endif
}

// Point and spot positions hold 1 / range in w; range 0 (w infinite) means no fall-off.
float rangeAttenuation(float lightDistance, float inverseRange) {
    return inverseRange > 1e20 ? 1.0 : clamp(1.0 - lightDistance * inverseRange, 0.0, 1.0);
}

void addLights(vec3 normal, vec3 viewPosition, inout vec3 diffuse, inout vec3 specular) {
    vec3 viewDirection = normalize(viewPosition);
#ifdef DIRECTIONAL_LIGHT_COUNT
    for (int i = 0; i < DIRECTIONAL_LIGHT_COUNT; i++) {
        addLight(normal, viewDirection, directionalLightDirection[i], directionalLightColor[i], diffuse, specular);
    }
#endif
#ifdef POINT_LIGHT_COUNT
    for (int i = 0; i < POINT_LIGHT_COUNT; i++) {
        vec3 lightVector = pointLightPosition[i].xyz + viewPosition;
        float lightDistance = length(lightVector);
        addLight(normal, viewDirection, lightVector / lightDistance,
                pointLightColor[i] * rangeAttenuation(lightDistance, pointLightPosition[i].w), diffuse, specular);
    }
#endif
#ifdef HEMISPHERE_LIGHT_COUNT
    for (int i = 0; i < HEMISPHERE_LIGHT_COUNT; i++) {
        diffuse += mix(hemisphereLightLowerColor[i], hemisphereLightUpperColor[i], 0.5 * dot(normal, hemisphereLightDirection[i]) + 0.5);
    }
#endif
#ifdef SPOT_LIGHT_COUNT
    for (int i = 0; i < SPOT_LIGHT_COUNT; i++) {
        vec3 lightVector = spotLightPosition[i].xyz + viewPosition;
        float lightDistance = length(lightVector);
        vec3 lightDirection = lightVector / lightDistance;
        float cone = smoothstep(spotLightConePenumbra[i].x, spotLightConePenumbra[i].y, dot(lightDirection, spotLightDirection[i]));
        addLight(normal, viewDirection, lightDirection,
                spotLightColor[i] * cone * rangeAttenuation(lightDistance, spotLightPosition[i].w), diffuse, specular);
    }
#endif
}
#endif
