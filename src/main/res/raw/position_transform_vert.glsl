vec3 transformed = position;
#ifdef BONE_COUNT
// A vertex follows its bone, or the mean of its two bones; index -1 is no bone.
#ifdef SINGLE_BONE_INDEX
mat4 boneMatrix = boneIndices < 0.0 ? mat4(1.0) : boneMatrices[int(boneIndices + 0.5)];
#else
mat4 boneMatrix = boneIndices.x < 0.0 ? mat4(1.0) : boneMatrices[int(boneIndices.x + 0.5)];
if (boneIndices.y >= 0.0) boneMatrix = (boneMatrix + boneMatrices[int(boneIndices.y + 0.5)]) * 0.5;
#endif
transformed = (boneMatrix * vec4(transformed, 1.0)).xyz;
#endif
#ifdef INSTANCED
vec3 scaled = transformed * instanceScale;
transformed = instancePosition.xyz + scaled + 2.0 * cross(instanceQuaternion.xyz, cross(instanceQuaternion.xyz, scaled) + instanceQuaternion.w * scaled);
#endif
vec4 mvPosition = modelViewMatrix * vec4(transformed, 1.0);
#ifdef INSTANCED
// A hidden instance collapses to a point, so its triangles cover nothing.
mvPosition *= instancePosition.w;
#endif
#ifdef CLIPPING_PLANE_COUNT
vClipPosition = (modelMatrix * vec4(transformed, 1.0)).xyz;
#endif
