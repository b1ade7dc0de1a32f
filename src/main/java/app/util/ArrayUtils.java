package app.util;

public final class ArrayUtils
{
	/**
	 * Whether the value is one of the array's elements.
	 */
	public static boolean contains(int[] array, int value)
	{
		// An empty array gives false, and a null array throws NullPointerException.
		for (int element : array)
		{
			if (element == value)
				return true;
		}
		return false;
	}
}
