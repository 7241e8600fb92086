/*
 * Wraps a native byte buffer sized from a string, a byte count or an array. Every read and write
 * starts at offset 0, and freeBuffer releases the block and zeroes the pointer's address.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class VoidByRef extends ByReferenceEx implements FreeValueInterf {
    public VoidByRef(String string) {
        // size in encoded bytes including the terminating NUL, as written by setString
        super(Native.toByteArray(string).length);
        this.getPointer().setString(0L, string);
    }
    
    public VoidByRef(long dataSize) {
        super(dataSize);
    }
    
    public VoidByRef(byte[] data) {
        super(data.length);
        this.setBuffer(data);
    }
    
    @Override
    public void freeBuffer() {
        Native.free(Pointer.nativeValue(getPointer()));
        Pointer.nativeValue(getPointer(), 0L);
    }
    
    /**
     * Reads size bytes from offset 0 into a new array of exactly that length.
     */
    public byte[] getBuffer(long size) {
        byte[] retBytes = new byte[(int)size];
        getPointer().read(0, retBytes, 0, (int) size);
        return retBytes;
    }
    
    /**
     * Frees the current block before swapping in a new Memory of the given size, because replacing
     * it first would lose the old address.
     */
    public void setMemory(long size) {
        freeBuffer();
        setPointer(new Memory(size));
    }
    
    public void setBuffer(byte[] data) {
        getPointer().write(0, data, 0, data.length);
    }
    
    public void setString(String string) {
        getPointer().setString(0L, string);
    }
}
