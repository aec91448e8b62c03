/*
 * Float-array vector, matrix and quaternion arithmetic, with quaternions held as four floats in
 * (x, y, z, w) order. getRelativeToOriginCoords chains the other helpers:
 * Quaternion.getRotationMatrix turns the orientation into a 3x3 matrix, Matrix.multiplyVector
 * rotates a depth-long offset with it, and the result is added to the origin. Every method is
 * static and keeps no state, and array results are newly allocated.
 */
package com.evrenix.labs.scanplan.qrcodereader.utilities;

public class CustomMath
{
    public static float[] getRelativeToOriginCoords(float[] in_origin, float[] in_quaternion, float depth) throws IndexOutOfBoundsException, NullPointerException
    {
        // The offset runs along the local y axis; with the identity quaternion (0, 0, 0, 1), r is
        // (0, depth, 0), so the output is the origin moved by depth in y.
        float[] z = {0.0f, depth, 0.0f};
        float[] r = Matrix.multiplyVector(Quaternion.getRotationMatrix(in_quaternion), z);
        float[] output = new float[3];

        // Only the first three entries of in_origin are read; a shorter array throws
        // IndexOutOfBoundsException.
        for(int i = 0; i < 3; i++)
            output[i] = in_origin[i] + r[i];

        return output;
    }


    public static class Matrix
    {
        /**
         * The result is sized by m1, taking the column count from its first row; m2 must be at
         * least as large or an IndexOutOfBoundsException is thrown.
         */
        public static float[][] add(float[][] m1, float[][] m2) throws IndexOutOfBoundsException, NullPointerException
        {
            int r = m1.length;
            int c = m1[0].length;

            float[][] result = new float[r][c];

            for(int i = 0; i < r; i++)
                for(int j = 0; j < c; j++)
                    result[i][j] = m1[i][j] + m2[i][j];

            return result;
        }


        /**
         * Computes m·v with one dot product per row; v needs at least as many entries as m has
         * columns, and the result has one entry per row.
         */
        public static float[] multiplyVector(float[][] m, float[] v) throws IndexOutOfBoundsException, NullPointerException
        {
            int rows = m.length;
            int columns = m[0].length;
            float[] result = new float[rows];


            for(int i = 0; i < rows; i++)
            {
                float sum = 0.0f;
                for(int j = 0; j < columns; j++)
                    sum += m[i][j] * v[j];

                result[i] = sum;
            }

            return result;
        }
    }


    public static class Quaternion
    {
        public static float[] add(float[] v1, float[] v2) throws IndexOutOfBoundsException, NullPointerException
        {
            float[] result = new float[4];

            for(int i = 0; i < 4; i++)
                result[i] = v1[i] + v2[i];

            return result;
        }

        public static float norm(float[] v) throws IndexOutOfBoundsException, NullPointerException
        {
            // Euclidean length over all four components; (0, 0, 0, 2) gives 2.
            return (float)Math.sqrt(Math.pow(v[0], 2) + Math.pow(v[1], 2) + Math.pow(v[2], 2) + Math.pow(v[3], 2));
        }

        public static float[] conjugate(float[] v) throws IndexOutOfBoundsException, NullPointerException
        {
            float[] result = new float[4];

            result[3] = v[3];
            for(int i = 0; i < 3; i++)
                result[i] = (v[i] == 0) ?  0 : -1f * v[i];

            return result;
        }

        /**
         * Hamilton product q1 q2, both stored as (x, y, z, w).
         */
        public static float[] multiply(float[] q1, float[] q2)
        {
            float[] result = new float[4];

            // Multiplying by the identity (0, 0, 0, 1) on either side returns the other operand
            // unchanged.
            result[0] = q1[3] * q2[0] + q1[0] * q2[3] + q1[1] * q2[2] - q1[2] * q2[1];
            result[1] = q1[3] * q2[1] - q1[0] * q2[2] + q1[1] * q2[3] + q1[2] * q2[0];
            result[2] = q1[3] * q2[2] + q1[0] * q2[1] - q1[1] * q2[0] + q1[2] * q2[3];
            result[3] = q1[3] * q2[3] - q1[0] * q2[0] - q1[1] * q2[1] - q1[2] * q2[2];

            return result;
        }


        public static float[] inverse(float[] q) throws IndexOutOfBoundsException, NullPointerException
        {
            float[] output = new float[4];


            float[] conj = conjugate(q);
            float qNorm = norm(q);

            // Dividing the conjugate by the squared norm leaves a unit quaternion equal to its
            // conjugate; an all-zero input gives 0/0, so each component is NaN.
            for(int i = 0; i < 4; i++)
                output[i] = conj[i] / (float)Math.pow(qNorm, 2);

            return output;
        }


        public static float[][] getRotationMatrix(float[] q)
        {
            float[][] r = new float[3][3];

            // Quaternion components are stored as (x, y, z, w)
            float w = q[3];
            float x = q[0];
            float y = q[1];
            float z = q[2];

            // The diagonal uses w² + x² − y² − z², which equals 1 − 2(y² + z²) only for unit
            // quaternions, so a non-unit input also scales; the identity quaternion gives the
            // identity matrix.
            r[0][0] = (float)(Math.pow(w, 2) + Math.pow(x, 2) - Math.pow(y, 2) - Math.pow(z, 2));
            r[0][1] = 2 * (x * y - w * z);
            r[0][2] = 2 * (x * z + w * y);
            r[1][0] = 2 * (x * y + w * z);
            r[1][1] = (float)(Math.pow(w, 2) - Math.pow(x, 2) + Math.pow(y, 2) - Math.pow(z, 2));
            r[1][2] = 2 * (y * z - w * x);
            r[2][0] = 2 * (x * z - w * y);
            r[2][1] = 2 * (y * z + w * x);
            r[2][2] = (float)(Math.pow(w, 2) - Math.pow(x, 2) - Math.pow(y, 2) + Math.pow(z, 2));

            return r;
        }
    }
}
