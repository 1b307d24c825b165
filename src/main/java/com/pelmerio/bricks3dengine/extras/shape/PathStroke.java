/*
 * Turns a polyline into the outline of a stroke of a given thickness, either as two offset point
 * lists for a Shape or as packed vertex records in a FloatList. For each vertex the create methods
 * work out the incoming and outgoing segment directions. They emit a join at interior vertices,
 * and at every vertex of a closed path (first point almost equal to last), or a cap at each end of
 * an open path. The Vector2 path computes offset positions with transformPoint. The FloatList path
 * takes no thickness and stores x, y and a packValues int holding two angles and a side. Helpers
 * append to the caller's lists in order, so call order fixes vertex order, and the static
 * angleThreshold is shared by all calls.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PathStroke {

    /**
     * Scales an angle that has been shifted into 0..2π so the result spans about 0..2000: an angle
     * of π packs to (2π)·318.30988 ≈ 2000, which fits the 11-bit fields used by packValues.
     */
    public static final float ANGLE_PACK_FACTOR = 318.30988f;
    /**
     * The inverse of ANGLE_PACK_FACTOR (their product is about 1), so field·ANGLE_UNPACK_FACTOR −
     * π recovers the angle in radians.
     */
    public static final float ANGLE_UNPACK_FACTOR = 0.0031415927f;

    /**
     * Corner treatment at interior vertices; create switches MITER to BEVEL when a bend is sharper
     * than angleThreshold.
     */
    public enum JoinStyle {
        MITER,
        BEVEL,
        ROUND
    }

    /**
     * End treatment for open paths: BUTT adds nothing past the endpoint, SQUARE extends half a
     * thickness beyond it, and ROUND adds a half circle of segments steps.
     */
    public enum CapStyle {
        BUTT,
        SQUARE,
        ROUND
    }

    // Bend angles below this are treated as too sharp for a miter join
    public static float angleThreshold = 0.3926991f;

    /**
     * Moves the point by half the thickness along the normal (sin outAngle, −cos outAngle), with
     * side choosing the sign, and stretches the distance by 1/cos(inAngle − outAngle) so that a
     * miter corner stays half a thickness from both segments. Example: thickness 2, inAngle 0 and
     * outAngle π/4 give dist ≈ 1.414 and the point (x+1, y−1). With equal angles it is a plain
     * perpendicular offset of thickness/2.
     */
    public static Vector2 transformPoint(Vector2 point, float thickness,
                                         float inAngle, float outAngle, int side) {
        float offset = 0.5f * side * thickness;
        float dist = (float) (offset / Math.cos(inAngle - outAngle));
        float x = (float) (point.x + dist * Math.sin(outAngle));
        float y = (float) (point.y - dist * Math.cos(outAngle));

        return new Vector2(x, y);
    }

    /**
     * One side sweeps through segments+1 angles from inAngle to outAngle while the other side
     * repeats a single point, so both lists grow by the same count and stay paired. The repeated
     * inner point is the miter point (inAngle, ctrlAngle); for bends sharper than angleThreshold
     * it is the plain offset at inAngle instead, and a closing pair at outAngle is added.
     */
    private static void createRoundJoin(Vector2 point, float thickness, int segments,
                                        float inAngle, float outAngle, float bendAngle, boolean isInterior,
                                        ArrayList<Vector2> positivePoints, ArrayList<Vector2> negativePoints) {
        // Shifting one angle by 2π makes the sweep run downward for an interior bend and upward
        // otherwise, which puts the arc on the negative or the positive side. Example: exterior,
        // in 3 and out −3 become in ≈ −3.28 and out −3, a sweep of +0.28 radians.
        if (isInterior) {
            if (outAngle > inAngle) {
                outAngle -= 6.2831855f;
            }
        } else {
            if (inAngle > outAngle) {
                inAngle -= 6.2831855f;
            }
        }

        // step may be negative. With segments 4, in 0 and out π/2 it is π/8, giving the angles 0,
        // π/8, π/4, 3π/8 and π/2. A segments value of 0 makes step infinite or NaN.
        float step = (outAngle - inAngle) / segments;
        float ctrlAngle = 0.5f * (inAngle + outAngle);

        float angle = inAngle;
        for (int i = 0; i <= segments; i++, angle += step) {
            // Sharp bends avoid the miter point, because its 1/cos stretch grows without bound as
            // the bend approaches a reversal.
            if (bendAngle < angleThreshold) {
                if (isInterior) {
                    positivePoints.add(transformPoint(point, thickness, inAngle, inAngle, +1));
                    negativePoints.add(transformPoint(point, thickness, angle, angle, -1));
                } else {
                    positivePoints.add(transformPoint(point, thickness, angle, angle, +1));
                    negativePoints.add(transformPoint(point, thickness, inAngle, inAngle, -1));
                }
            } else {
                if (isInterior) {
                    positivePoints.add(transformPoint(point, thickness, inAngle, ctrlAngle, +1));
                    negativePoints.add(transformPoint(point, thickness, angle, angle, -1));
                } else {
                    positivePoints.add(transformPoint(point, thickness, angle, angle, +1));
                    negativePoints.add(transformPoint(point, thickness, inAngle, ctrlAngle, -1));
                }
            }
        }

        // Ending a sharp bend with a full pair at outAngle makes the next segment start from an
        // ordinary perpendicular offset.
        if (bendAngle < angleThreshold) {
            positivePoints.add(transformPoint(point, thickness, outAngle, outAngle, +1));
            negativePoints.add(transformPoint(point, thickness, outAngle, outAngle, -1));
        }
    }

    /**
     * Performs the same sweep as the Vector2 overload but writes (x, y, packed) records. For a
     * sharp bend the repeated inner record uses side 0, and a pair at inAngle is written before
     * the sweep as well as a pair at outAngle after it.
     */
    private static void createRoundJoin(float x, float y, int segments,
                                        float inAngle, float outAngle, float bendAngle, boolean isInterior,
                                        FloatList buffer) {
        if (isInterior) {
            if (outAngle > inAngle) {
                outAngle -= 6.2831855f;
            }
        } else {
            if (inAngle > outAngle) {
                inAngle -= 6.2831855f;
            }
        }

        float step = (outAngle - inAngle) / segments;
        // The sum is normalized before halving, and the endpoint angles are normalized because the
        // 2π shift above can move them out of the range that packing expects.
        float ctrlAngle = 0.5f * Mathf.normalizeAngle(inAngle + outAngle);
        float inAngle2 = Mathf.normalizeAngle(inAngle);
        float outAngle2 = Mathf.normalizeAngle(outAngle);

        if (bendAngle < angleThreshold) {
            buffer.add(x, y, packValues(inAngle2, inAngle2, +1));
            buffer.add(x, y, packValues(inAngle2, inAngle2, -1));
        }

        float angle = inAngle;
        for (int i = 0; i <= segments; i++, angle += step) {
            // Only the stored sample is normalized; angle itself keeps accumulating unnormalized
            // so the spacing stays uniform.
            float angle2 = Mathf.normalizeAngle(angle);
            if (bendAngle < angleThreshold) {
                if (isInterior) {
                    buffer.add(x, y, packValues(inAngle2, inAngle2, 0));
                    buffer.add(x, y, packValues(angle2, angle2, -1));
                } else {
                    buffer.add(x, y, packValues(angle2, angle2, +1));
                    buffer.add(x, y, packValues(inAngle2, inAngle2, 0));
                }
            } else {
                if (isInterior) {
                    buffer.add(x, y, packValues(inAngle2, ctrlAngle, +1));
                    buffer.add(x, y, packValues(angle2, angle2, -1));
                } else {
                    buffer.add(x, y, packValues(angle2, angle2, +1));
                    buffer.add(x, y, packValues(inAngle2, ctrlAngle, -1));
                }
            }
        }

        if (bendAngle < angleThreshold) {
            buffer.add(x, y, packValues(outAngle2, outAngle2, +1));
            buffer.add(x, y, packValues(outAngle2, outAngle2, -1));
        }
    }

    /**
     * Adds two points to each list. For sharp bends both sides get plain offsets at inAngle and
     * then at outAngle. Otherwise the inner side repeats the miter point and the outer side gets
     * the inAngle and outAngle offsets, whose straight connection forms the bevel.
     */
    private static void createBevelJoin(Vector2 point, float thickness,
                                        float inAngle, float outAngle, float bendAngle, boolean isInterior,
                                        ArrayList<Vector2> positivePoints, ArrayList<Vector2> negativePoints) {
        if (bendAngle < angleThreshold) {
            positivePoints.add(transformPoint(point, thickness, inAngle, inAngle, +1));
            negativePoints.add(transformPoint(point, thickness, inAngle, inAngle, -1));
            positivePoints.add(transformPoint(point, thickness, outAngle, outAngle, +1));
            negativePoints.add(transformPoint(point, thickness, outAngle, outAngle, -1));
        } else {
            float ctrlAngle = 0.5f * (inAngle + outAngle);

            if (isInterior) {
                positivePoints.add(transformPoint(point, thickness, inAngle, ctrlAngle, +1));
                negativePoints.add(transformPoint(point, thickness, inAngle, inAngle, -1));
                positivePoints.add(transformPoint(point, thickness, inAngle, ctrlAngle, +1));
                negativePoints.add(transformPoint(point, thickness, outAngle, outAngle, -1));
            } else {
                positivePoints.add(transformPoint(point, thickness, inAngle, inAngle, +1));
                negativePoints.add(transformPoint(point, thickness, inAngle, ctrlAngle, -1));
                positivePoints.add(transformPoint(point, thickness, outAngle, outAngle, +1));
                negativePoints.add(transformPoint(point, thickness, inAngle, ctrlAngle, -1));
            }
        }
    }

    /**
     * Sharp bends reuse the packed round join with one segment, so the outer side gets only the
     * two sweep endpoints. Other bends write four records mirroring the Vector2 overload.
     */
    private static void createBevelJoin(float x, float y, float inAngle, float outAngle,
                                        float bendAngle, boolean isInterior,
                                        FloatList buffer) {
        if (bendAngle < angleThreshold) {
            createRoundJoin(x, y, 1, inAngle, outAngle, bendAngle, isInterior, buffer);
        } else {
            float ctrlAngle = 0.5f * (inAngle + outAngle);

            if (isInterior) {
                buffer.add(x, y, packValues(inAngle, ctrlAngle, +1));
                buffer.add(x, y, packValues(inAngle, inAngle, -1));
                buffer.add(x, y, packValues(inAngle, ctrlAngle, +1));
                buffer.add(x, y, packValues(outAngle, outAngle, -1));
            } else {
                buffer.add(x, y, packValues(inAngle, inAngle, +1));
                buffer.add(x, y, packValues(inAngle, ctrlAngle, -1));
                buffer.add(x, y, packValues(outAngle, outAngle, +1));
                buffer.add(x, y, packValues(inAngle, ctrlAngle, -1));
            }
        }
    }

    /**
     * Adds segments+1 points to each list across a half turn of π. An end cap sweeps the positive
     * side from angle up to angle+π while the negative side stays at the offset for angle; a start
     * cap sweeps the negative side from angle+π down to angle. Example: an end cap with segments
     * 2, angle 0 and half-thickness h gives positive offsets (0,−h), (h,0) and (0,h): right side,
     * tip ahead, left side.
     */
    private static void createRoundCap(Vector2 point, float thickness, int segments, float angle,
                                       boolean isEnd, ArrayList<Vector2> positivePoints, ArrayList<Vector2> negativePoints) {
        float step = (float) Math.PI / segments;

        float angle2;
        if (isEnd) {
            angle2 = angle;
        } else {
            angle2 = angle + (float) Math.PI;
        }

        // The loop variable stays unnormalized; each sample is normalized into angle3 before use.
        for (int i = 0; i <= segments; i++, angle2 += isEnd ? step : -step) {
            float angle3 = Mathf.normalizeAngle(angle2);

            if (isEnd) {
                positivePoints.add(transformPoint(point, thickness, angle3, angle3, +1));
                negativePoints.add(transformPoint(point, thickness, angle, angle, -1));
            } else {
                positivePoints.add(transformPoint(point, thickness, angle, angle, +1));
                negativePoints.add(transformPoint(point, thickness, angle3, angle3, -1));
            }
        }
    }

    /**
     * Packed-record form of the cap; the fixed side is stored with side 0 rather than ±1.
     */
    private static void createRoundCap(float x, float y, int segments, float angle,
                                       boolean isEnd, FloatList buffer) {
        float step = (float) Math.PI / segments;

        float angle2;
        if (isEnd) {
            angle2 = angle;
        } else {
            angle2 = angle + (float) Math.PI;
        }

        for (int i = 0; i <= segments; i++, angle2 += isEnd ? step : -step) {
            float angle3 = Mathf.normalizeAngle(angle2);

            if (isEnd) {
                buffer.add(x, y, packValues(angle3, angle3, +1));
                buffer.add(x, y, packValues(angle, angle, 0));
            } else {
                buffer.add(x, y, packValues(angle, angle, 0));
                buffer.add(x, y, packValues(angle3, angle3, -1));
            }
        }
    }

    /**
     * Needs at least two points. A path whose first and last points are almost equal is treated as
     * closed, and its last point counts as a repeat of the first. Each vertex appends to both
     * lists in step, and the negative list is reversed at the end.
     */
    public static Result create(List<Vector2> points, float thickness,
                                JoinStyle joinStyle, CapStyle capStyle, int segments) {
        ArrayList<Vector2> positivePoints = new ArrayList<>();
        ArrayList<Vector2> negativePoints = new ArrayList<>();

        int numPoints = points.size();
        boolean isClose = points.get(0).isAlmostEquals(points.get(numPoints - 1));
        JoinStyle joinStyle2 = joinStyle;

        for (int i = 0; i < numPoints; i++) {
            boolean isFirst = (i == 0);
            boolean isLast = (i == numPoints - 1);

            Vector2 prevPoint, currPoint, nextPoint;

            // In a closed path the first vertex looks back to points[n−2], skipping the duplicate
            // last point, and the last vertex looks ahead to points[1]. An open endpoint uses
            // itself as its missing neighbour.
            if (isFirst) {
                currPoint = points.get(i);
                prevPoint = isClose ? points.get(numPoints - 2) : currPoint;
                nextPoint = points.get(isLast && isClose ? 1 : i + 1);
            } else if (isLast) {
                prevPoint = points.get(i - 1);
                currPoint = points.get(i);
                nextPoint = isClose ? points.get(1) : currPoint;
            } else {
                prevPoint = points.get(i - 1);
                currPoint = points.get(i);
                nextPoint = points.get(i + 1);
            }

            float inAngle = (float) Math.atan2(currPoint.y - prevPoint.y, currPoint.x - prevPoint.x);
            float outAngle = (float) Math.atan2(nextPoint.y - currPoint.y, nextPoint.x - currPoint.x);

            // Reference equality works here because an open endpoint's missing neighbour is that
            // same object. Copying the other direction makes inAngle equal outAngle, so the end
            // offsets are square to the segment.
            if (prevPoint == currPoint) inAngle = outAngle;
            if (nextPoint == currPoint) outAngle = inAngle;

            // Joins go on interior vertices and, for closed paths, also on the first and last
            // entries, which share the same corner and neighbours and so emit the same join.
            if (isClose || (!isFirst && !isLast)) {
                // π minus the absolute turn from Mathf.deltaAngle, so a straight continuation
                // gives about π and a near reversal gives near 0. A 90° turn gives ≈1.571, above
                // the ≈0.3927 threshold; a 160° turn gives ≈0.349, below it.
                float bendAngle = (float) Math.PI - Math.abs(Mathf.deltaAngle(inAngle, outAngle));

                // The switch writes joinStyle2, which is never reset, so after one sharp corner
                // turns MITER into BEVEL every later vertex of this call is beveled.
                if (joinStyle2 == PathStroke.JoinStyle.MITER && bendAngle < angleThreshold) {
                    joinStyle2 = PathStroke.JoinStyle.BEVEL;
                }

                if (joinStyle2 == PathStroke.JoinStyle.MITER) {
                    // The bisector of the two directions is the miter normal; transformPoint's
                    // 1/cos(inAngle − ctrlAngle) stretch puts the corner on both offset lines.
                    float ctrlAngle = 0.5f * (inAngle + outAngle);
                    positivePoints.add(transformPoint(currPoint, thickness, inAngle, ctrlAngle, +1));
                    negativePoints.add(transformPoint(currPoint, thickness, inAngle, ctrlAngle, -1));
                } else if (joinStyle2 == PathStroke.JoinStyle.BEVEL) {
                    // isInterior decides which side gets the fixed inner point and which gets the
                    // outer geometry.
                    boolean isInterior = ShapeUtils.isClockwise(prevPoint.x, prevPoint.y, currPoint.x, currPoint.y, nextPoint.x, nextPoint.y);
                    createBevelJoin(currPoint, thickness, inAngle, outAngle, bendAngle, isInterior,
                            positivePoints, negativePoints);
                } else if (joinStyle2 == PathStroke.JoinStyle.ROUND) {
                    boolean isInterior = ShapeUtils.isClockwise(prevPoint.x, prevPoint.y, currPoint.x, currPoint.y, nextPoint.x, nextPoint.y);
                    createRoundJoin(currPoint, thickness, segments, inAngle, outAngle, bendAngle, isInterior,
                            positivePoints, negativePoints);
                }
            } else {
                // At an open endpoint inAngle equals outAngle, so ctrlAngle is simply the segment
                // direction.
                float ctrlAngle = 0.5f * (inAngle + outAngle);

                if (isFirst) {
                    // Rotating the normal by π/4 while inAngle stays fixed makes transformPoint
                    // stretch by 1/cos(π/4), landing √2·h out at 45°. For direction 0 the start
                    // corners are (−h,−h) and (−h,+h), half a thickness behind the point.
                    if (capStyle == CapStyle.SQUARE) {
                        positivePoints.add(transformPoint(currPoint, thickness, inAngle,
                                Mathf.normalizeAngle(ctrlAngle - 0.7853982f), +1));
                        negativePoints.add(transformPoint(currPoint, thickness, inAngle,
                                Mathf.normalizeAngle(ctrlAngle + 0.7853982f), -1));
                    } else if (capStyle == CapStyle.ROUND) {
                        createRoundCap(currPoint, thickness, segments, ctrlAngle, false,
                                positivePoints, negativePoints);
                    }
                }

                // The endpoint's own perpendicular pair. Start cap points come before it and end
                // cap points after it, which keeps list order along the path.
                positivePoints.add(transformPoint(currPoint, thickness, inAngle, ctrlAngle, +1));
                negativePoints.add(transformPoint(currPoint, thickness, inAngle, ctrlAngle, -1));

                if (isLast) {
                    // Mirrors the start cap with the rotations swapped, giving the corners (h,−h)
                    // and (h,h) ahead of the point for direction 0.
                    if (capStyle == CapStyle.SQUARE) {
                        positivePoints.add(transformPoint(currPoint, thickness, inAngle,
                                Mathf.normalizeAngle(ctrlAngle + 0.7853982f), +1));
                        negativePoints.add(transformPoint(currPoint, thickness, inAngle,
                                Mathf.normalizeAngle(ctrlAngle - 0.7853982f), -1));
                    } else if (capStyle == CapStyle.ROUND) {
                        createRoundCap(currPoint, thickness, segments, ctrlAngle, true,
                                positivePoints, negativePoints);
                    }
                }
            }
        }

        // After reversal, positive then negative form one continuous loop for an open stroke, and
        // the second ring of a closed stroke runs in the opposite order.
        Collections.reverse(negativePoints);
        return new Result(positivePoints, negativePoints, isClose);
    }

    /**
     * Flattens the points into x, y pairs and delegates, so the FloatList overloads do all the
     * work.
     */
    public static void create(List<Vector2> points, JoinStyle joinStyle, CapStyle capStyle,
                              int segments, FloatList buffer) {
        final FloatList floatBuffer = new FloatList();

        for (Vector2 p : points) {
            floatBuffer.add(p.x, p.y);
        }

        create(floatBuffer, joinStyle, capStyle, segments, buffer);
    }

    /**
     * Strokes the whole list; its size counts floats, two per point.
     */
    public static void create(FloatList points, JoinStyle joinStyle, CapStyle capStyle,
                              int segments, FloatList buffer) {
        create(points, 0, points.size(), joinStyle, capStyle, segments, buffer);
    }

    /**
     * offset and length count floats, so a point at index i occupies i and i+1; length must be
     * even and at least 4. Each output record is three values appended to result: x, y and a
     * packValues int. Neighbour lookup mirrors the Vector2 create: a closed path's first point
     * looks back to lastOffset−4 and its last looks ahead to offset+2.
     */
    public static void create(FloatList points, int offset, int length,
                              JoinStyle joinStyle, CapStyle capStyle,
                              int segments, FloatList result) {
        int lastOffset = offset + length;
        float prevPointX, prevPointY;
        float currPointX, currPointY;
        float nextPointX, nextPointY;

        float firstPointX = points.get(offset + 0);
        float firstPointY = points.get(offset + 1);
        float lastPointX = points.get(lastOffset - 2);
        float lastPointY = points.get(lastOffset - 1);
        // Closure uses the tolerance in Mathf.isAlmostEquals on each coordinate, so a last point
        // close to the first closes the path.
        boolean isClose = Mathf.isAlmostEquals(firstPointX, lastPointX) && Mathf.isAlmostEquals(firstPointY, lastPointY);
        JoinStyle joinStyle2 = joinStyle;

        for (int i = offset; i < lastOffset; i += 2) {
            boolean isFirst = (i == offset);
            boolean isLast = (i == lastOffset - 2);

            if (isFirst) {
                prevPointX = points.get(isClose ? lastOffset - 4 : i + 0);
                prevPointY = points.get(isClose ? lastOffset - 3 : i + 1);
            } else {
                prevPointX = points.get(i - 2);
                prevPointY = points.get(i - 1);
            }

            currPointX = points.get(i + 0);
            currPointY = points.get(i + 1);

            if (isLast) {
                nextPointX = points.get(isClose ? offset + 2 : i + 0);
                nextPointY = points.get(isClose ? offset + 3 : i + 1);
            } else {
                nextPointX = points.get(i + 2);
                nextPointY = points.get(i + 3);
            }

            float inAngle = (float) Math.atan2(currPointY - prevPointY, currPointX - prevPointX);
            float outAngle = (float) Math.atan2(nextPointY - currPointY, nextPointX - currPointX);

            // Open endpoints copy their own coordinates as the missing neighbour, so an exact
            // float comparison detects them.
            if (prevPointX == currPointX && prevPointY == currPointY)
                inAngle = outAngle;
            if (nextPointX == currPointX && nextPointY == currPointY)
                outAngle = inAngle;

            if (isClose || (!isFirst && !isLast)) {
                float bendAngle = (float) Math.PI - Math.abs(Mathf.deltaAngle(inAngle, outAngle));

                // As in the Vector2 create, the switch to BEVEL persists for the remaining
                // vertices.
                if (joinStyle2 == PathStroke.JoinStyle.MITER && bendAngle < angleThreshold) {
                    joinStyle2 = PathStroke.JoinStyle.BEVEL;
                }

                if (joinStyle2 == PathStroke.JoinStyle.MITER) {
                    float ctrlAngle = 0.5f * (inAngle + outAngle);
                    result.add(currPointX, currPointY, packValues(inAngle, ctrlAngle, +1));
                    result.add(currPointX, currPointY, packValues(inAngle, ctrlAngle, -1));
                } else if (joinStyle2 == PathStroke.JoinStyle.BEVEL) {
                    boolean isInterior = ShapeUtils.isClockwise(prevPointX, prevPointY, currPointX, currPointY, nextPointX, nextPointY);
                    createBevelJoin(currPointX, currPointY, inAngle, outAngle, bendAngle, isInterior, result);
                } else if (joinStyle2 == PathStroke.JoinStyle.ROUND) {
                    boolean isInterior = ShapeUtils.isClockwise(prevPointX, prevPointY, currPointX, currPointY, nextPointX, nextPointY);
                    createRoundJoin(currPointX, currPointY, segments, inAngle, outAngle, bendAngle, isInterior, result);
                }
            } else {
                float ctrlAngle = 0.5f * (inAngle + outAngle);

                if (isFirst) {
                    if (capStyle == CapStyle.SQUARE) {
                        result.add(currPointX, currPointY, packValues(inAngle, Mathf.normalizeAngle(ctrlAngle - 0.7853982f), +1));
                        result.add(currPointX, currPointY, packValues(inAngle, Mathf.normalizeAngle(ctrlAngle + 0.7853982f), -1));
                    } else if (capStyle == CapStyle.ROUND) {
                        createRoundCap(currPointX, currPointY, segments, ctrlAngle, false, result);
                    }
                }

                result.add(currPointX, currPointY, packValues(inAngle, ctrlAngle, +1));
                result.add(currPointX, currPointY, packValues(inAngle, ctrlAngle, -1));

                if (isLast) {
                    if (capStyle == CapStyle.SQUARE) {
                        result.add(currPointX, currPointY, packValues(inAngle, Mathf.normalizeAngle(ctrlAngle + 0.7853982f), +1));
                        result.add(currPointX, currPointY, packValues(inAngle, Mathf.normalizeAngle(ctrlAngle - 0.7853982f), -1));
                    } else if (capStyle == CapStyle.ROUND) {
                        createRoundCap(currPointX, currPointY, segments, ctrlAngle, true, result);
                    }
                }
            }
        }
    }

    // Packs two angles and the side (-1, 0, +1) into a single int
    private static int packValues(float angle1, float angle2, int signedSide) {
        // Adding π maps −π..π to 0..2π, and the factor scales that to about 0..2000, which needs
        // 11 bits. b goes in bits 2–12 above the 2-bit side field and a from bit 13 up; side −1,
        // 0, +1 is stored as 0, 1, 2. Example: angles 0 and 0 with side +1 give a = b ≈ 1000, so
        // the result is about 1000·8192 + 1000·4 + 2 = 8,196,002. The largest result, about 16.39
        // million, is below 2^24, so a float holds it exactly.
        int a = (int) ((angle1 + (float) Math.PI) * ANGLE_PACK_FACTOR);
        int b = (int) ((angle2 + (float) Math.PI) * ANGLE_PACK_FACTOR);
        return (a << 13) | (b << 2) | (signedSide + 1);
    }

    /**
     * Holds the two offset lists from the Vector2 create, with the negative list already reversed,
     * plus whether the path was closed. The constructor stores the given lists as they are.
     */
    public static class Result {

        public final ArrayList<Vector2> positivePoints;
        public final ArrayList<Vector2> negativePoints;
        public final boolean closed;

        public Result(ArrayList<Vector2> positivePoints,
                      ArrayList<Vector2> negativePoints, boolean closed) {
            this.positivePoints = positivePoints;
            this.negativePoints = negativePoints;
            this.closed = closed;
        }

        /**
         * A closed stroke becomes a shape whose outline is the positive ring, with the negative
         * ring as its single hole. An open stroke becomes one outline: positive points, then the
         * reversed negative points returning along the other side. The copy in that branch keeps
         * addAll from growing positivePoints.
         */
        public Shape toShape() {
            Shape shape = new Shape();

            if (closed) {
                shape.setPoints(positivePoints);
                Path hole = new Path();
                hole.setPoints(negativePoints);
                ArrayList<Path> holes = new ArrayList<>();
                holes.add(hole);
                shape.setHoles(holes);
            } else {
                ArrayList<Vector2> outline = new ArrayList<>(positivePoints);
                outline.addAll(negativePoints);
                shape.setPoints(outline);
            }

            return shape;
        }
    }
}
