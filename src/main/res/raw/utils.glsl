// A 0xRRGGBB colour stored in a float (exact up to 24 bits) back to 0..1 channels.
vec3 unpackColor(float color) {
    return vec3(floor(color / 65536.0), mod(floor(color / 256.0), 256.0), mod(color, 256.0)) / 255.0;
}

// A perspective depth buffer value (0..1) to the view-space z it was written from.
float perspectiveDepthToViewZ(float depth, float near, float far) {
    return (near * far) / ((far - near) * depth - far);
}

// A view-space z to a linear depth, 0 at the near plane and 1 at the far plane.
float viewZToOrthographicDepth(float viewZ, float near, float far) {
    return (viewZ + near) / (near - far);
}

float readDepth(sampler2D depthMap, vec2 uv, float near, float far) {
    return viewZToOrthographicDepth(perspectiveDepthToViewZ(texture2D(depthMap, uv).r, near, far), near, far);
}
