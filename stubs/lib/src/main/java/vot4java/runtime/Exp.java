// Stand-in for the vot4java interpreter runtime (not served by any registry): one entry of an
// interpreted method's exception table, covering the pcs start to end (both included).
package vot4java.runtime;

public class Exp {
	final int startPc;
	final int endPc;
	public final int handlerPc;

	public Exp(int startPc, int endPc, int handlerPc) {
		this.startPc = startPc;
		this.endPc = endPc;
		this.handlerPc = handlerPc;
	}
}
