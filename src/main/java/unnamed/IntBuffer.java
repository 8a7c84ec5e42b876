/*
 * Ints appended at size, with the array doubled whenever it is full.
 */
package unnamed;

// A growable run of ints.
public final class IntBuffer {
	int[] values;
	int size;

	public IntBuffer(int capacity) {
		// At least 2 slots, so doubling a full buffer never gives a zero-length array.
		this.values = new int[Math.max(capacity, 2)];
	}

	public final void append(int value) {
		if (this.size == this.values.length) {
			int[] grown = new int[this.size * 2];
			System.arraycopy(this.values, 0, grown, 0, this.size);
			this.values = grown;
		}
		this.values[this.size++] = value;
	}
}
