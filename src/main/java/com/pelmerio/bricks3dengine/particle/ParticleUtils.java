/*
 * Random sampling and interpolation helpers for particle emitters. The random helpers fill a
 * caller-supplied result vector and return it, so callers can reuse one instance per value.
 * randomVector3OnDisc and randomDirectionVector3OnCone share the static scratch quaternion, and
 * both hold the ParticleUtils class lock while they use it. The interpolation helpers resample a
 * short table of keyframe values into a longer one.
 */
package com.pelmerio.bricks3dengine.particle;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ParticleUtils {

	private static final Vector3 tmpVector =  new Vector3();
	private static final Quaternion tmpQuaternion =  new Quaternion();
	
	 /**
	  * Offsets each axis of center independently by a uniform amount in [-spread/2, spread/2); an
	  * all-zero spread returns a plain copy of center.
	  */
	 public static Vector3 randomVector3(Vector3 center, Vector3 spread, Vector3 result) {
        result.copy(center);
        if (!spread.isZero()) {
            result.x += spread.x * Math.random() - spread.x * 0.5f;
            result.y += spread.y * Math.random() - spread.y * 0.5f;
            result.z += spread.z * Math.random() - spread.z * 0.5f;
        }
        return result;
    }

    public static Vector3 randomVector3OnSphere(Vector3 center, float radius, float radiusSpread, Vector3 result) {
        // theta is a uniform height in [-1, 1) and r is the matching ring radius, so (r·cos phi,
        // r·sin phi, theta) is a unit-sphere point spread evenly over the surface; it is then
        // scaled by a radius randomized through randomFloat and offset by center.
        float theta = (float) (Math.random() * 2.0 - 1.0);
        float phi = (float) (Math.random() * (float) (Math.PI * 2.0));
        float r = (float) Math.sqrt(1.0f - theta * theta);
        float v3r = randomFloat(radius, radiusSpread);
        return result.set((float) (r * Math.cos(phi) * v3r) + center.x, (float) (r * Math.sin(phi) * v3r) + center.y, theta * v3r + center.z);
    }

    public static Vector3 randomVector3OnDisc(Vector3 center, Vector3 normal, float radius, float radiusSpread, Vector3 result) {
    	// Both this block and randomDirectionVector3OnCone lock the class monitor, so the shared
    	// scratch quaternion and vector are never used by two threads at once.
    	synchronized (ParticleUtils.class) {
			Quaternion q = tmpQuaternion;
			q.lookAt(normal);
			float phi = (float) (Math.random() * (float) (Math.PI * 2.0));
			// Every sample lies at distance r from the center, so with a zero radiusSpread the
			// points fall only on the rim and never inside the disc.
			float r = Math.abs(randomFloat(radius, radiusSpread));
			Vector3 tmp = tmpVector.set((float) (r * Math.cos(phi)), (float) (r * Math.sin(phi)), 0.0f);
			return tmp.transform(center, q, result);
		}
    }

    public static Vector2 randomVector2OnDisc(float maxRadius, Vector2 result) {
        float phi = (float) (Math.random() * (float) (Math.PI * 2.0));
        // A zero maxRadius is treated as 1, and the point always lands on the circle rather than
        // inside it.
        float r = maxRadius == 0 ? 1.0f : maxRadius;
        return result.set((float) (r * Math.cos(phi)), (float) (r * Math.sin(phi)));
    }

    public static Vector3 randomDirectionVector3OnSphere(float centerX, float centerY, float centerZ,
            Vector3 position, float speed, float speedSpread, Vector3 result) {
        result.copy(position);
        result.x = result.x - centerX;
        result.y = result.y - centerY;
        result.z = result.z - centerZ;
        // Negating the speed points the velocity from position back toward the center, for example
        // inward for a particle sitting on a sphere around it.
        return result.normalize().multiply(-randomFloat(speed, speedSpread));
    }

    public static Vector3 randomDirectionVector3OnDisc(float centerX, float centerY, float centerZ,
            Vector3 position, Vector3 normal, float speed, float speedSpread, Vector3 result) {
        result.copy(position);
        result.x = result.x - centerX;
        result.y = result.y - centerY;
        result.z = result.z - centerZ;
        // Crossing the outward direction with the normal gives a vector tangent to the disc, so
        // particles circle the center instead of moving toward or away from it.
        return result.normalize().cross(normal).multiply(-randomFloat(speed, speedSpread));
    }

    public static synchronized Vector3 randomDirectionVector3OnCone(float radius, float radiusSpread, float z, Vector3 direction, Vector3 result) {
		Quaternion q = tmpQuaternion;
		q.lookAt(direction);

		float angle = (float) (Math.random() * (float) (Math.PI * 2.0));
		float r = Math.abs(randomFloat(radius, radiusSpread));
		float cosAngle = (float) Math.cos(angle);
		float sinAngle = (float) Math.sin(angle);

		// The local vector leans away from the z axis by atan(r / z): with r = 1 and z = 1 it is
		// 45 degrees. After normalizing, it is rotated by the quaternion built from direction.
		return result.set(cosAngle * r, sinAngle * r, z).normalize().applyQuaternion(q);
	}

    // Returns value shifted by a random amount within +/- spread / 2.
    public static float randomFloat(float value, float spread) {
        if (spread == 0) {
            return value;
        }
        // Example: value 10 with spread 4 gives a result in [8, 12).
        return (float) (value + spread * (Math.random() - 0.5));
    }

    public static float randomFloat(float spread) {
        // Same as randomFloat(0, spread): the result lies in [-spread/2, spread/2).
        return (float) (spread * Math.random() - spread * 0.5f);
    }

    public static float randomColor(int color, float spread) {
        if (spread == 0) {
            return color;
        }
        // Each channel is scaled toward the 0..1 range, jittered by up to ±spread/2, and clamped
        // to 0..1 before being multiplied back by 255 for Color.rgb.
        final float VALUE = 0.00392156863f;
        float spreadR = Color.red(color) * VALUE;
        float spreadG = Color.green(color) * VALUE;
        float spreadB = Color.blue(color) * VALUE;
        spreadR += spread * Math.random() - spread * 0.5f;
        spreadR = spreadR > 1 ? 1 : spreadR;
        spreadR = spreadR < 0 ? 0 : spreadR;
        spreadG += spread * Math.random() - spread * 0.5f;
        spreadG = spreadG > 1 ? 1 : spreadG;
        spreadG = spreadG < 0 ? 0 : spreadG;
        spreadB += spread * Math.random() - spread * 0.5f;
        spreadB = spreadB > 1 ? 1 : spreadB;
        spreadB = spreadB < 0 ? 0 : spreadB;
        return Color.rgb((int) (255 * spreadR), (int) (255 * spreadG), (int) (255 * spreadB));
    }

    public static void interpolateFloatArray(float[] source, float[] target) {
        // Maps each target index to a fractional source position, and target.length must be at
        // least 2. Example: a 3-entry source and a 5-entry target give RATE 0.5, so target[1] is
        // the midpoint of source[0] and source[1], and target[2] is exactly source[1] because
        // floor and ceil agree there.
        final float RATE = (float) (source.length - 1) / (target.length - 1);
        target[0] = source[0];
        for (int i = 1, e = target.length - 1; i < e; i++) {
            float scale = i * RATE;
            int startIndex = Mathf.floor(scale);
            int endIndex = Mathf.ceil(scale);
            target[i] = Mathf.lerp(source[startIndex], source[endIndex], scale - startIndex);
        }
        // The endpoints are copied directly, so they match the source exactly and do not depend on
        // float rounding of RATE.
        target[target.length - 1] = source[source.length - 1];
    }

    public static void interpolateColorArray(int[] source, int[] target) {
        final float RATE = (float) (source.length - 1) / (target.length - 1);
        target[0] = source[0];
        for (int i = 1, e = target.length - 1; i < e; i++) {
            float scale = i * RATE;
            int startIndex = Mathf.floor(scale);
            int endIndex = Mathf.ceil(scale);
            float rate = scale - startIndex;
            // Red, green and blue are lerped separately, and Color.rgb makes each interior entry
            // fully opaque. Only the two copied endpoints keep their source alpha.
            int red = (int) Mathf.lerp(Color.red(source[startIndex]), Color.red(source[endIndex]), rate);
            int green = (int) Mathf.lerp(Color.green(source[startIndex]), Color.green(source[endIndex]), rate);
            int blue = (int) Mathf.lerp(Color.blue(source[startIndex]), Color.blue(source[endIndex]), rate);
            target[i] = Color.rgb(red, green, blue);
        }
        target[target.length - 1] = source[source.length - 1];
    }

    // Packs four opacity values, each scaled by 10, into 4-bit fields of one float.
    public static float packOpacity(float[] values) {
        // The byte casts truncate toward zero. Example: {1.0, 0.5, 0.5, 0} becomes 10, 5, 5, 0 and
        // packs to 40960 + 1280 + 80 = 42320, with values[0] in the highest field.
        byte flo = (byte) (values[0] * 10);
        byte mlo = (byte) (values[1] * 10);
        byte mhi = (byte) (values[2] * 10);
        byte fhi = (byte) (values[3] * 10);
        return (float) ((flo << 12) | (mlo << 8) | (mhi << 4) | fhi);
    }
}
