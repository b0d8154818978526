/*
 * Pair of float coordinates whose toString gives "x, y", for example "1.5, 2.0".
 */
package com.pelmenix;

class Point {

    float x, y;
    @Override
    public String toString()
    {
        return x + ", " + y;
    }
}
