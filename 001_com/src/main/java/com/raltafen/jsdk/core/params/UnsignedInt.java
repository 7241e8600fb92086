/*
 * JNA integer type, 4 bytes wide and flagged unsigned; the no-argument constructor gives zero.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.IntegerType;

/**
 * A native unsigned int passed by value (4 bytes, unsigned).
 */
public class UnsignedInt extends IntegerType {
    public UnsignedInt() {
        this(0);
    }

    public UnsignedInt(long value) {
        super(4, value, true);
    }
}
