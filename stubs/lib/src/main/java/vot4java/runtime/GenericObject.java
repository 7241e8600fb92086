// Stand-in for the vot4java interpreter runtime (not served by any registry): one slot of an
// interpreted frame (stack entry or local), holding a reference, an array or a primitive value.
package vot4java.runtime;

import java.lang.reflect.Array;

public class GenericObject {
	private Object value;

	public void setObject(Object value) {
		this.value = value;
	}

	public Object getObject() {
		return value;
	}

	/** Keeps the string exactly as it is given. */
	public void setString(String value) {
		this.value = value;
	}

	public void setInt(int value) {
		this.value = value;
	}

	public void setByte(byte value) {
		this.value = value;
	}

	public void setBoolean(boolean value) {
		this.value = value;
	}

	public int getInt() {
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value instanceof Character) {
			return (Character) value;
		}
		return ((Number) value).intValue();
	}

	public int toInt() {
		return getInt();
	}

	public byte getByte() {
		return (byte) getInt();
	}

	public char getChar() {
		return (char) getInt();
	}

	public boolean getBoolean() {
		return getInt() != 0;
	}

	public boolean toBoolean() {
		return getBoolean();
	}

	/** Creates an array of the JVM newarray element type (4 boolean ... 11 long). */
	public void newarray(int length, int elementType) {
		switch (elementType) {
		case 4: value = new boolean[length]; break;
		case 5: value = new char[length]; break;
		case 6: value = new float[length]; break;
		case 7: value = new double[length]; break;
		case 8: value = new byte[length]; break;
		case 9: value = new short[length]; break;
		case 10: value = new int[length]; break;
		case 11: value = new long[length]; break;
		default: throw new IllegalArgumentException("newarray type " + elementType);
		}
	}

	public int arrayLength() {
		return Array.getLength(value);
	}
}
