package grem.asmarttool;

/**
 * A counter that steps between bounds given with each step: next(min, max, step) adds step and,
 * past max, wraps to min and calls onThroughMax; prev(min, max, step) subtracts step and, below
 * min, wraps to max and calls onThroughMin. Every step then calls onCounter with the new value.
 */
public class Counter
{
	public interface ICounter
	{
		void onCounter(double value);
		void onThroughMax();
		void onThroughMin();
	}

	private final int start;
	private double value;
	private final ICounter listener;

	/**
	 * The counter starts at start and reset() returns it there. step is the step its callers also
	 * pass to next/prev (1 at every call site); the step given to next/prev is the one used.
	 * listener may be null.
	 */
	public Counter(int start, int step, ICounter listener)
	{
		this.start = start;
		this.value = start;
		this.listener = listener;
	}

	public void next(int min, int max, int step)
	{
		value += step;
		if(value > max)
		{
			value = min;
			if(listener != null) listener.onThroughMax();
		}
		if(listener != null) listener.onCounter(value);
	}

	public void prev(int min, int max, int step)
	{
		value -= step;
		if(value < min)
		{
			value = max;
			if(listener != null) listener.onThroughMin();
		}
		if(listener != null) listener.onCounter(value);
	}

	/**
	 * Sets the value back to the start value without calling the listener.
	 */
	public void reset()
	{
		value = start;
	}

	public double getValue()
	{
		return value;
	}
}
