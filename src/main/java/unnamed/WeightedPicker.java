/*
 * Within each round, every index is drawn exactly as many times as its weight, in an order set by
 * the inherited LcgRandom. For example, weights {2, 1, 1} give four draws per round, two of them
 * 0.
 */
package unnamed;

public final class WeightedPicker extends LcgRandom {

	public final void setWeights(int[] weights, int offset) {
		this.size = weights.length;
		this.weights = weights;
		this.accum = new int[this.size];
		int sum = 0;

		for(int index = 0; index < weights.length; ++index) {
			sum += weights[index];
		}

		this.total = sum;
		this.budget = 0;
		this.cursor = 0;
	}

	public final int next() {
		// once every draw of a round is used up, each index gets its weight back
		while(this.budget <= 0) {
			for(int index = this.size - 1; index >= 0; --index) {
				this.accum[index] += this.weights[index];
			}

			this.budget += this.total;
		}

		// For non-negative weights, accum always sums to budget, so the walk below stops on an
		// index with draws left.
		int target = Math.abs(this.nextInt()) % this.budget;
		int picked = 0;
		int sum = 0;

		while(sum <= target) {
			sum += this.accum[picked];
			picked++;
			if(picked >= this.size) {
				break;
			}
		}

		--picked;
		this.accum[picked] -= 1;
		--this.budget;
		return picked;
	}

	private int[] weights;
	private int[] accum;
	private int size;
	private int cursor;
	private int total;
	private int budget;
}
