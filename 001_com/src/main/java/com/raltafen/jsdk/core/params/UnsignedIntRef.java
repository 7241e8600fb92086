/*
 * Keeps one 32-bit integer in a four-byte native buffer. getValue copies the four bytes out and
 * converts them with DataUtil.byte2long.
 */
package com.raltafen.jsdk.core.params;

import com.raltafen.jsdk.core.util.DataUtil;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class UnsignedIntRef extends ByReferenceEx implements FreeValueInterf {
	
    /**
     * Runs the long constructor, which allocates four bytes and stores 4, then overwrites that
     * value with 0.
     */
    public UnsignedIntRef() {
		 this(4L);
		 setValue(0L);
    }
	
    public UnsignedIntRef(long data) {
    	super(4L);
        setValue(data);
    }
    
    @Override
    public void freeBuffer() {
    	Native.free(Pointer.nativeValue(getPointer()));
    	Pointer.nativeValue(getPointer(), 0L);
    }
    
    public void setValue(UnsignedInt value) {
        getPointer().setInt(0L, value.intValue());
    }
    
    public void setValue(long data) {
        // The int cast drops the high bits, so 4294967297 is stored as 1.
        getPointer().setInt(0L, (int)data);
    }

    public long getValue() {
		long value = 0;
		byte[] bytes = new byte[4];
		getPointer().read(0, bytes, 0, bytes.length);
		value = DataUtil.byte2long(bytes);
		return value;
    }
}
