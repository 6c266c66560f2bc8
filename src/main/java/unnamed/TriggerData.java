package unnamed;

public class TriggerData {

	/**
	 * data must already hold at least length ints; this.length becomes length.
	 */
	public final void copyValues(int[] source, int offset, int length) {
		System.arraycopy(source, offset, this.data, 0, length);
		this.length = length;
	}

	/**
	 * Shows the class name after its last '.' and only the first length values.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		String name = this.getClass().toString();
		buffer.append(name.substring(name.lastIndexOf('.') + 1));
		buffer.append(": ");
		if(this.data != null) {
			buffer.append(joinValues(this.data, this.length));
		} else {
			buffer.append("data == null!");
		}

		return buffer.toString();
	}

	private static String joinValues(int[] values, int count) {
		StringBuffer buffer = new StringBuffer();

		for(int index = 0; index < count; ++index) {
			buffer.append(values[index]).append(" ");
		}

		return buffer.toString();
	}

	public int[] data;
	public int length;

}
