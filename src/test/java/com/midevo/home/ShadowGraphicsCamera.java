package com.midevo.home;

import android.graphics.Camera;
import android.graphics.Matrix;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix, not app code: Robolectric's graphics leave android.graphics.Camera's natives empty
 * (its matrix is always identity), so the scene library's 3D projection would draw everything off
 * screen. This shadow does the platform's camera math (a 3D view: a stack of 4x4 matrices
 * projected from the camera location, 576 px = 8 inches behind the screen by default).
 */
@Implements(Camera.class)
public class ShadowGraphicsCamera {

    /**
     * save() pushes onto this stack and restore() pops from it. A restore() with no matching
     * save() makes ArrayDeque.pop() throw NoSuchElementException.
     */
    private final ArrayDeque<double[]> mStack = new ArrayDeque<>();
    private double[] mMatrix = identity();
    private double mLocationX;
    private double mLocationY;
    private double mLocationZ = -576;

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /** mMatrix = mMatrix * other (row-major, column vectors). */
    private void preConcat(double[] other) {
        double[] result = new double[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                for (int k = 0; k < 4; k++) {
                    // result = mMatrix * other. A transform added later therefore acts on points
                    // first, as the platform camera's calls do.
                    result[r * 4 + c] += mMatrix[r * 4 + k] * other[k * 4 + c];
                }
            }
        }
        mMatrix = result;
    }

    private void rotate(double x, double y, double z, float degrees) {
        double rad = Math.toRadians(degrees);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1 - c;
        preConcat(new double[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
                0, 0, 0, 1});
    }

    @Implementation
    protected void save() {
        // A copy is pushed, so restore() brings back the matrix exactly as it was at save().
        mStack.push(mMatrix.clone());
    }

    @Implementation
    protected void restore() {
        mMatrix = mStack.pop();
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        preConcat(new double[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    @Implementation
    protected void rotateX(float degrees) {
        rotate(1, 0, 0, degrees);
    }

    @Implementation
    protected void rotateY(float degrees) {
        rotate(0, -1, 0, degrees);
    }

    @Implementation
    protected void rotateZ(float degrees) {
        rotate(0, 0, 1, degrees);
    }

    @Implementation
    protected void setLocation(float x, float y, float z) {
        // Locations are given in inches and kept in pixels at 72 per inch. The default z of -8
        // inches is the -576 above.
        mLocationX = x * 72;
        mLocationY = y * 72;
        mLocationZ = z * 72;
    }

    /** Projects the transformed unit patch (u, v, origin) through the camera at its location. */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        double[] m = mMatrix;
        double ux = m[0], uy = m[4], uz = m[8];
        // The patch's v axis is the negated second column, to match the zenith (0,-1,0) below.
        double vx = -m[1], vy = -m[5], vz = -m[9];
        double dx = m[3] - mLocationX, dy = m[7] - mLocationY, dz = m[11] - mLocationZ;
        // rows of the camera orientation: axis (0,0,1), zenith (0,-1,0), cross (1,0,0)
        double[] row0 = {-mLocationZ, 0, mLocationX};
        double[] row1 = {0, mLocationZ, mLocationY};
        // Everything is divided by the origin's depth in front of the camera. With the identity
        // matrix and the default location, dz = 576, m[0] = 576/576 = 1 and m[4] = (-1 * -576)/576
        // = 1, so the result is the identity. A dz of 0 gives infinities.
        double dot = dz;
        matrix.setValues(new float[] {
                (float) ((ux * row0[0] + uy * row0[1] + uz * row0[2]) / dot),
                (float) ((vx * row0[0] + vy * row0[1] + vz * row0[2]) / dot),
                (float) ((dx * row0[0] + dy * row0[1] + dz * row0[2]) / dot),
                (float) ((ux * row1[0] + uy * row1[1] + uz * row1[2]) / dot),
                (float) ((vx * row1[0] + vy * row1[1] + vz * row1[2]) / dot),
                (float) ((dx * row1[0] + dy * row1[1] + dz * row1[2]) / dot),
                (float) (uz / dot), (float) (vz / dot), 1f});
    }
}
