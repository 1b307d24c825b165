vec3 objectNormal = normal;
#ifdef BONE_COUNT
objectNormal = mat3(boneMatrix[0].xyz, boneMatrix[1].xyz, boneMatrix[2].xyz) * objectNormal;
#endif
#ifdef INSTANCED
vec3 scaledNormal = objectNormal / instanceScale;
objectNormal = scaledNormal + 2.0 * cross(instanceQuaternion.xyz, cross(instanceQuaternion.xyz, scaledNormal) + instanceQuaternion.w * scaledNormal);
#endif
vec3 transformedNormal = normalize(normalMatrix * objectNormal);
vViewPosition = -mvPosition.xyz;
#ifndef FLAT_SHADING
vNormal = transformedNormal;
#endif
