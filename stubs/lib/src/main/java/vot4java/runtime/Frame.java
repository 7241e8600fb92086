// Stand-in for the vot4java interpreter runtime (not served by any registry): the frame of one
// interpreted method, with its operand stack, its locals and the throwable being dispatched.
package vot4java.runtime;

import java.util.ArrayList;

public class Frame {
	private final ArrayList<GenericObject> stack;
	private final GenericObject[] locals;
	private int expPc = -1;
	private Throwable ex;

	public Frame(int maxStack, int maxLocals) {
		stack = new ArrayList<>(maxStack + 1);
		locals = new GenericObject[maxLocals];
	}

	public void push(GenericObject value) {
		stack.add(value);
	}

	public GenericObject pop() {
		return stack.remove(stack.size() - 1);
	}

	public GenericObject peek() {
		return stack.get(stack.size() - 1);
	}

	public GenericObject getLocal(int index) {
		return locals[index];
	}

	public void setLocal(int index, GenericObject value) {
		locals[index] = value;
	}

	/** Adds delta to the int in a local; the local gets a new entry, so values already pushed keep theirs. */
	public void iinc(int index, int delta) {
		GenericObject value = new GenericObject();
		value.setInt(locals[index].getInt() + delta);
		locals[index] = value;
	}

	public void setExpPc(int pc) {
		expPc = pc;
	}

	public void setEx(Throwable ex) {
		this.ex = ex;
	}

	public void setError(Throwable error) {
		this.ex = error;
	}

	public Throwable getEx() {
		return ex;
	}

	/**
	 * Returns the index of the first entry that may take the throwable (flag 1) and whose range
	 * holds the failing pc, or -1. As a handler starts, the operand stack holds only the throwable.
	 */
	public int findCatchBlock(Exp[] exps, int[] flags) {
		for (int i = 0; i < exps.length; i++) {
			if (flags[i] == 1 && exps[i].startPc <= expPc && expPc <= exps[i].endPc) {
				stack.clear();
				GenericObject caught = new GenericObject();
				caught.setObject(ex);
				stack.add(caught);
				return i;
			}
		}
		return -1;
	}

	public void throwException() throws Exception {
		throw (Exception) ex;
	}

	public void throwError() {
		throw (Error) ex;
	}
}
