/*
 * Ring over caller-supplied objects that are reused rather than stored. Add returns the next slot
 * to fill, and Pop returns the oldest filled slot.
 */
package com.symeren.smartmat;

@SuppressWarnings("unused")
class ReuseRingPool {
    Object[] Pool;
    int Fore;
    int Back;

    ReuseRingPool(Object[] objects) {
        Pool = objects;
        Fore = 0;
        Back = 0;
    }

    int Size() {
        return (Fore - Back + Pool.length) % Pool.length;
    }

    void Clear() {
        Fore = 0;
        Back = 0;
    }

    Object Add() {
        Object value = Pool[Fore];

        Fore = (Fore + 1) % Pool.length;

        // A full ring drops its oldest entry, so at most length − 1 entries count.
        if (Fore == Back)
            Back = (Back + 1) % Pool.length;

        return value;
    }

    Object Pop() {
        if (Size() > 0) {
            Object value = Pool[Back];
            Back = (Back + 1) % Pool.length;
            return value;
        }
        return null;
    }
}
