/*
 * Turns a list of path commands into calls on an android.graphics.Path. Each PathSegment holds one
 * command letter and a flat array of its numbers, which may repeat the command several times.
 * addPathData walks the segments in order and carries the current point, the last control point
 * and the sub-path start from one segment to the next. It hands each arc to addArc, which replaces
 * the arc with a run of cubic Bezier curves.
 */
package unnamed;

import android.graphics.Path;
import android.util.Log;

public class PathSegment {
    /**
     * Numbers for the command, one group per repeat; addPathData reads them in groups whose size
     * depends on type.
     */
    public float[] params;
    /**
     * Upper case selects absolute coordinates and lower case relative ones in addPathData; a
     * letter it does not know draws nothing.
     */
    public char type;

    /**
     * Keeps the given array itself rather than a copy, so later changes to that array show in this
     * segment.
     */
    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    /**
     * Approximates an elliptical arc from (x0, y0) to (x1, y1) with cubic Bezier segments.
     */
    public static void addArc(Path p, float x0, float y0, float x1, float y1, float a, float b, float theta, boolean isMoreThanHalf, boolean isPositiveArc) {
        // Theta is the ellipse's rotation in degrees, and a and b are its radii. cubicTo starts
        // from the path's current point, so callers must already stand at (x0, y0).
        double thetaD = Math.toRadians(theta);
        double cosTheta = Math.cos(thetaD);
        double sinTheta = Math.sin(thetaD);
        // rotate the end points so the ellipse axes are aligned, then scale to a unit circle
        double x0p = (y0 * sinTheta + x0 * cosTheta) / a;
        double y0p = (y0 * cosTheta + -x0 * sinTheta) / b;
        double x1p = (y1 * sinTheta + x1 * cosTheta) / a;
        double y1p = (y1 * cosTheta + -x1 * sinTheta) / b;
        double dx = x0p - x1p;
        double dy = y0p - y1p;
        double xm = (x0p + x1p) / 2.0;
        double ym = (y0p + y1p) / 2.0;
        // Squared chord length in unit-circle space; zero means both ends coincide and nothing is
        // drawn.
        double dsq = dy * dy + dx * dx;
        if (dsq == 0.0) {
            Log.w("PathParser", " Points are coincident");
            return;
        }
        // In unit space the center lies on the chord's perpendicular bisector at distance h, where
        // h squared is 1 - dsq / 4 and h = sqrt(dsq) * s. So disc goes negative exactly when the
        // chord is longer than the diameter 2.
        double disc = 1.0 / dsq - 0.25;
        if (disc < 0.0) {
            Log.w("PathParser", "Points are too far apart " + dsq);
            // Grows both radii until the chord just fits, then retries. With a = b = 1, theta = 0
            // and ends (0, 0) and (4, 0), dsq = 16 and adjust = 4 / 1.99999 ≈ 2.00001; the retry
            // sees dsq ≈ 3.99996, below 4, so disc is positive.
            float adjust = (float) (Math.sqrt(dsq) / 1.99999);
            addArc(p, x0, y0, x1, y1, a * adjust, b * adjust, theta, isMoreThanHalf, isPositiveArc);
            return;
        }
        double s = Math.sqrt(disc);
        double sdx = dx * s;
        double sdy = s * dy;
        double cx;
        double cy;
        // The two candidate centers sit on opposite sides of the chord; equal flags take one and
        // unequal flags the other.
        if (isMoreThanHalf == isPositiveArc) {
            cx = xm - sdy;
            cy = ym + sdx;
        } else {
            cx = xm + sdy;
            cy = ym - sdx;
        }
        double eta0 = Math.atan2(y0p - cy, x0p - cx);
        // A difference of two atan2 angles lies in (-2π, 2π). When its sign disagrees with
        // isPositiveArc, it is wrapped by a full turn, so -π/2 on a positive arc becomes 3π/2.
        double sweep = Math.atan2(y1p - cy, x1p - cx) - eta0;
        if (isPositiveArc != (sweep >= 0.0)) {
            if (sweep > 0.0) {
                sweep -= 2 * Math.PI;
            } else {
                sweep += 2 * Math.PI;
            }
        }
        // scale the center back and rotate it into the original coordinate system
        double cxScaled = cx * a;
        double cyScaled = cy * b;
        double centerX = cxScaled * cosTheta - cyScaled * sinTheta;
        double centerY = cyScaled * cosTheta + cxScaled * sinTheta;
        // At most 45 degrees per curve, so a sweep of 3π/2 gives 6 segments. A zero sweep gives
        // zero segments, and the loop adds nothing.
        int segments = (int) Math.ceil(Math.abs(sweep * 4.0 / Math.PI));

        double cosEta1 = Math.cos(eta0);
        double sinEta1 = Math.sin(eta0);
        double negA = -a;
        double negACos = negA * cosTheta;
        double bSin = b * sinTheta;
        // ep1 is the derivative of the rotated ellipse point with respect to eta at eta0, i.e. the
        // start tangent; the same products give every later point and tangent.
        double ep1x = negACos * sinEta1 - bSin * cosEta1;
        double negASin = negA * sinTheta;
        double bCos = b * cosTheta;
        double ep1y = cosEta1 * bCos + sinEta1 * negASin;
        double anglePerSegment = sweep / segments;
        double e1x = x0;
        double e1y = y0;
        double eta1 = eta0;
        for (int i = 0; i < segments; i++) {
            double eta2 = eta1 + anglePerSegment;
            double sinEta2 = Math.sin(eta2);
            double cosEta2 = Math.cos(eta2);
            double e2x = a * cosTheta * cosEta2 + centerX - bSin * sinEta2;
            double e2y = bCos * sinEta2 + (a * sinTheta * cosEta2 + centerY);
            double ep2x = negACos * sinEta2 - bSin * cosEta2;
            double ep2y = cosEta2 * bCos + sinEta2 * negASin;
            double delta = eta2 - eta1;
            double tanDiff2 = Math.tan(delta / 2.0);
            // Scale for the control points of a curve spanning delta radians. For delta = π/4,
            // sqrt(3 * 0.1716 + 4) - 1 ≈ 1.1248; times sin(π/4) ≈ 0.7071 and divided by 3, this
            // gives alpha ≈ 0.2651.
            double alpha = (Math.sqrt(tanDiff2 * 3.0 * tanDiff2 + 4.0) - 1.0) * Math.sin(delta) / 3.0;
            p.rLineTo(0.0f, 0.0f);
            // Control points lie alpha along the start tangent from e1 and alpha back along the
            // end tangent from e2. The end point and tangent then become the next curve's start.
            p.cubicTo((float) (ep1x * alpha + e1x), (float) (ep1y * alpha + e1y), (float) (e2x - alpha * ep2x),
                    (float) (e2y - alpha * ep2y), (float) e2x, (float) e2y);
            eta1 = eta2;
            ep1y = ep2y;
            ep1x = ep2x;
            e1x = e2x;
            e1y = e2y;
        }
    }

    /**
     * Appends every segment, in array order, to path without resetting it. previousCmd carries
     * across segments so a smooth curve can mirror the control point of the command before it.
     */
    public static void addPathData(PathSegment[] segments, Path path) {
        // current point, last control point and start of the current sub-path
        float[] current = new float[6];
        // Starts as a move, so a first S, s, T or t has nothing to mirror and uses the current
        // point.
        char previousCmd = 'm';
        for (int k = 0; k < segments.length; k++) {
            char cmd = segments[k].type;
            float[] params = segments[k].params;
            float currentX = current[0];
            float currentY = current[1];
            float ctrlPointX = current[2];
            float ctrlPointY = current[3];
            float currentSegmentStartX = current[4];
            float currentSegmentStartY = current[5];
            int incr;
            // incr is how many numbers one repeat consumes; an L segment with four numbers draws
            // two lines.
            switch (cmd) {
                case 'A':
                case 'a':
                    incr = 7;
                    break;
                case 'C':
                case 'c':
                    incr = 6;
                    break;
                case 'H':
                case 'V':
                case 'h':
                case 'v':
                    incr = 1;
                    break;
                case 'Q':
                case 'S':
                case 'q':
                case 's':
                    incr = 4;
                    break;
                // Closing returns the current point and the stored control point to the sub-path
                // start; the moveTo puts the path's own position there too.
                case 'Z':
                case 'z':
                    path.close();
                    path.moveTo(currentSegmentStartX, currentSegmentStartY);
                    currentX = currentSegmentStartX;
                    ctrlPointX = currentX;
                    currentY = currentSegmentStartY;
                    ctrlPointY = currentY;
                    // falls through
                default:
                    // Also reached by L, M, T, their lowercase forms and unknown letters. For an
                    // unknown letter the inner switch does nothing, so its numbers are skipped two
                    // at a time.
                    incr = 2;
                    break;
            }
            int p = 0;
            while (p < params.length) {
                switch (cmd) {
                    case 'A':
                        addArc(path, currentX, currentY, params[p + 5], params[p + 6], params[p + 0], params[p + 1], params[p + 2], params[p + 3] != 0.0f, params[p + 4] != 0.0f);
                        currentX = params[p + 5];
                        currentY = params[p + 6];
                        ctrlPointY = currentY;
                        ctrlPointX = currentX;
                        break;
                    case 'C':
                        path.cubicTo(params[p + 0], params[p + 1], params[p + 2], params[p + 3], params[p + 4], params[p + 5]);
                        currentX = params[p + 4];
                        currentY = params[p + 5];
                        ctrlPointX = params[p + 2];
                        ctrlPointY = params[p + 3];
                        break;
                    case 'H':
                        path.lineTo(params[p + 0], currentY);
                        currentX = params[p + 0];
                        break;
                    case 'L':
                        path.lineTo(params[p + 0], params[p + 1]);
                        currentX = params[p + 0];
                        currentY = params[p + 1];
                        break;
                    case 'M':
                        currentX = params[p + 0];
                        currentY = params[p + 1];
                        // Only the first pair moves and marks a new sub-path start; later pairs in
                        // the same segment become lines.
                        if (p > 0) {
                            path.lineTo(params[p + 0], params[p + 1]);
                        } else {
                            path.moveTo(params[p + 0], params[p + 1]);
                            currentSegmentStartX = currentX;
                            currentSegmentStartY = currentY;
                        }
                        break;
                    case 'Q':
                        path.quadTo(params[p + 0], params[p + 1], params[p + 2], params[p + 3]);
                        ctrlPointX = params[p + 0];
                        ctrlPointY = params[p + 1];
                        currentX = params[p + 2];
                        currentY = params[p + 3];
                        break;
                    case 'S':
                        // After a cubic, the first control point is the last control point
                        // mirrored through the current point: current (10, 10) with control (8, 6)
                        // gives (12, 14). Otherwise it is the current point itself.
                        if (previousCmd == 'c' || previousCmd == 's' || previousCmd == 'C' || previousCmd == 'S') {
                            currentY = (currentY * 2.0f) - ctrlPointY;
                            currentX = (currentX * 2.0f) - ctrlPointX;
                        }
                        path.cubicTo(currentX, currentY, params[p + 0], params[p + 1], params[p + 2], params[p + 3]);
                        ctrlPointX = params[p + 0];
                        ctrlPointY = params[p + 1];
                        currentX = params[p + 2];
                        currentY = params[p + 3];
                        break;
                    case 'T':
                        if (previousCmd == 'q' || previousCmd == 't' || previousCmd == 'Q' || previousCmd == 'T') {
                            currentX = (currentX * 2.0f) - ctrlPointX;
                            currentY = (currentY * 2.0f) - ctrlPointY;
                        }
                        path.quadTo(currentX, currentY, params[p + 0], params[p + 1]);
                        // The control point used, mirrored or not, is saved before the current
                        // point moves, so a following T can mirror it.
                        ctrlPointY = currentY;
                        ctrlPointX = currentX;
                        currentX = params[p + 0];
                        currentY = params[p + 1];
                        break;
                    case 'V':
                        path.lineTo(currentX, params[p + 0]);
                        currentY = params[p + 0];
                        break;
                    case 'a':
                        addArc(path, currentX, currentY, params[p + 5] + currentX, params[p + 6] + currentY, params[p + 0], params[p + 1], params[p + 2], params[p + 3] != 0.0f, params[p + 4] != 0.0f);
                        currentX += params[p + 5];
                        currentY += params[p + 6];
                        ctrlPointY = currentY;
                        ctrlPointX = currentX;
                        break;
                    case 'c':
                        path.rCubicTo(params[p + 0], params[p + 1], params[p + 2], params[p + 3], params[p + 4], params[p + 5]);
                        // Stored points are absolute, so offsets are added to currentX and
                        // currentY before those move on.
                        ctrlPointX = params[p + 2] + currentX;
                        ctrlPointY = params[p + 3] + currentY;
                        currentX += params[p + 4];
                        currentY += params[p + 5];
                        break;
                    case 'h':
                        path.rLineTo(params[p + 0], 0.0f);
                        currentX += params[p + 0];
                        break;
                    case 'l':
                        path.rLineTo(params[p + 0], params[p + 1]);
                        currentX += params[p + 0];
                        currentY += params[p + 1];
                        break;
                    case 'm':
                        currentX += params[p + 0];
                        currentY += params[p + 1];
                        if (p > 0) {
                            path.rLineTo(params[p + 0], params[p + 1]);
                        } else {
                            path.rMoveTo(params[p + 0], params[p + 1]);
                            currentSegmentStartX = currentX;
                            currentSegmentStartY = currentY;
                        }
                        break;
                    case 'q':
                        path.rQuadTo(params[p + 0], params[p + 1], params[p + 2], params[p + 3]);
                        ctrlPointX = params[p + 0] + currentX;
                        ctrlPointY = params[p + 1] + currentY;
                        currentX += params[p + 2];
                        currentY += params[p + 3];
                        break;
                    case 's': {
                        float reflectedX;
                        float reflectedY;
                        // rCubicTo takes offsets, so the mirrored point becomes current minus last
                        // control. With no cubic before, the offset is zero.
                        if (previousCmd == 'c' || previousCmd == 's' || previousCmd == 'C' || previousCmd == 'S') {
                            reflectedY = currentY - ctrlPointY;
                            reflectedX = currentX - ctrlPointX;
                        } else {
                            reflectedX = 0.0f;
                            reflectedY = 0.0f;
                        }
                        path.rCubicTo(reflectedX, reflectedY, params[p + 0], params[p + 1], params[p + 2], params[p + 3]);
                        ctrlPointX = params[p + 0] + currentX;
                        ctrlPointY = params[p + 1] + currentY;
                        currentX += params[p + 2];
                        currentY += params[p + 3];
                        break;
                    }
                    case 't': {
                        float reflectedX;
                        float reflectedY;
                        if (previousCmd == 'q' || previousCmd == 't' || previousCmd == 'Q' || previousCmd == 'T') {
                            reflectedX = currentX - ctrlPointX;
                            reflectedY = currentY - ctrlPointY;
                        } else {
                            reflectedX = 0.0f;
                            reflectedY = 0.0f;
                        }
                        path.rQuadTo(reflectedX, reflectedY, params[p + 0], params[p + 1]);
                        ctrlPointX = reflectedX + currentX;
                        ctrlPointY = reflectedY + currentY;
                        currentX += params[p + 0];
                        currentY += params[p + 1];
                        break;
                    }
                    case 'v':
                        path.rLineTo(0.0f, params[p + 0]);
                        currentY += params[p + 0];
                        break;
                    default:
                        break;
                }
                p += incr;
                // Later groups in one segment see their own letter here, so repeated S or T groups
                // chain their reflections.
                previousCmd = cmd;
            }
            current[0] = currentX;
            current[1] = currentY;
            current[2] = ctrlPointX;
            current[3] = ctrlPointY;
            current[4] = currentSegmentStartX;
            current[5] = currentSegmentStartY;
            previousCmd = segments[k].type;
        }
    }

    /**
     * Copies the whole params array, so changing either segment's numbers leaves the other alone.
     */
    public PathSegment(PathSegment source) {
        this.type = source.type;
        float[] sourceParams = source.params;
        this.params = java.util.Arrays.copyOfRange(sourceParams, 0, sourceParams.length);
    }
}
