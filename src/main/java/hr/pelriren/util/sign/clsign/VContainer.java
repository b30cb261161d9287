/*
 * Holds one mutable value of type T, read with Get and replaced with Set; null is allowed.
 */
package hr.pelriren.util.sign.clsign;

public class VContainer<T> {
	private T v = null;

	public VContainer(T value) {
		v = value;
	}

	public T Get() {
		return v;
	}

	public void Set(T value) {
		v = value;
	}
}
