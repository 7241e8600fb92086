/*
 * Wraps newly allocated native memory of dataSize bytes as a JNA pointer type.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.Memory;
import com.sun.jna.PointerType;

/**
 * 创建指针类型
  */
public class ByReferenceEx extends PointerType {
    protected ByReferenceEx(long dataSize)
    {
        setPointer(new Memory(dataSize));
    }
}
