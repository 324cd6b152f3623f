/*
 * Fixed-capacity FIFO of references that overwrites the oldest entry when full. One slot always
 * stays empty, so size n holds n − 1 items.
 */
package com.symeren.smartmat;

import java.util.Arrays;

@SuppressWarnings("unused")
class RingPool {
    Object[] Pool;
    int Fore;
    int Back;

    RingPool(int size) {
        Pool = new Object[size];
        Fore = 0;
        Back = 0;
    }

    int Size() {
        return (Fore - Back + Pool.length) % Pool.length;
    }

    void Clear() {
        Fore = 0;
        Back = 0;
        Arrays.fill(Pool, null);
    }

    void Add(Object value) {

        Pool[Fore] = value;

        Fore = (Fore + 1) % Pool.length;

        if (Fore == Back)
            Back = (Back + 1) % Pool.length;
    }

    Object Pop() {
        if (Size() > 0) {
            Object value = Pool[Back];
            // Clearing the slot stops the ring from keeping a popped object reachable.
            Pool[Back] = null;
            Back = (Back + 1) % Pool.length;
            return value;
        }
        return null;
    }
}
