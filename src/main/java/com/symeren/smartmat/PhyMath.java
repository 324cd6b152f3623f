/*
 * Angle conversion constants, plus helpers that wrap an angle into one turn centred on zero.
 */
package com.symeren.smartmat;

class PhyMath {
    static final float ToRadsF = (float) (Math.PI / 180.0);
    static final float ToDegsF = (float) (180.0 / Math.PI);
    static final double ToRadsD = Math.PI / 180.0;
    static final double ToDegsD = 180.0 / Math.PI;
    static final float EpsilonF = 1e-6f;
    static final double EpsilonD = 1e-6;

    /**
     * The remainder keeps the sign of Rads, so a result beyond ±π is shifted one turn toward zero;
     * the range is [-π, π].
     */
    static double NormalizeRads(double Rads) {
        Rads = Rads % (2 * Math.PI);
        if (Math.abs(Rads) > Math.PI) {
            Rads = Rads >= 0 ? Rads - (2 * Math.PI) : Rads + (2 * Math.PI);
        }
        return Rads;
    }

    /**
     * Degree version: 370 gives 10, -190 gives 170, and ±180 stay as they are.
     */
    static double NormalizeDegs(double Degs) {
        Degs = Degs % 360;
        if (Math.abs(Degs) > 180) {
            Degs = Degs >= 0 ? Degs - 360 : Degs + 360;
        }
        return Degs;
    }
}
