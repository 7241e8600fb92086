// Stand-in for the vot4java interpreter runtime (not served by any registry): the placeholder an
// interpreted `new` pushes until the constructor step replaces it with the real object.
package vot4java.runtime;

public class StubObject {
	private final String className;

	public StubObject(String className) {
		this.className = className;
	}
}
