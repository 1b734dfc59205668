package de.vw.exam.client.report.manager.measure.util;

import de.vw.exam.client.utilities.util.util.MathUtil;

public class Utilities {

	private Utilities() {
	}

	/**
	 * Method checks in a given array for the smallest value
	 * 
	 * @param values
	 *            array with values
	 * @return array[0] = small value, array[1] = position of the minimum
	 */
	public static double[] getMinimum(double[] values) {
		// The index is returned as a double in element 1. An empty array throws
		// ArrayIndexOutOfBoundsException. When a new maximum (>=) directly follows an element
		// equal to the minimum, the minimum's index moves to that element. Example: {1, 3, 1, 3}
		// gives {1, 2}, while getLeftMinimum gives {1, 0}. For {5, 5, 5} the result is {5, 0}.
		double[] minValue = { values[0], 0 };
		double[] maxValue = { values[0], 0 };

		for (int i = 0; i < values.length; i++) {
			if (values[i] < minValue[0]) {
				minValue[0] = values[i];
				minValue[1] = i;
			}
			if (values[i] >= maxValue[0]) {
				maxValue[0] = values[i];
				maxValue[1] = i;
				if (i > 0) {
					if (values[i - 1] == minValue[0]) {
						if (minValue[0] < maxValue[0]) {
							minValue[1] = i - 1;
						}
					}
				}
			}
		}

		return minValue;
	}

	/**
	 * Returns the first position of the smallest value, because only a strictly smaller value
	 * replaces it. An empty array throws.
	 */
	public static double[] getLeftMinimum(double[] values) {
		double[] minValue = { values[0], 0 };

		for (int i = 0; i < values.length; i++) {
			if (values[i] < minValue[0]) {
				minValue[0] = values[i];
				minValue[1] = i;
			}
		}

		return minValue;
	}

	/**
	 * Method checks in a given array for the greatest value
	 * 
	 * @param values
	 *            array with values
	 * @return array[0] = great value, array[1] = position of the maximum
	 */
	public static double[] getMaximum(double[] values) {
		// Mirror of getMinimum: a new minimum directly after the maximum moves the maximum's index
		// there. Example: {3, 1, 3, 1} gives {3, 2}. While all values so far are equal, the index
		// follows each one, so {5, 5, 5} gives {5, 2}.
		double[] minValue = { values[0], 0 };
		double[] maxValue = { values[0], 0 };

		for (int i = 0; i < values.length; i++) {
			if (values[i] > maxValue[0]) {
				maxValue[0] = values[i];
				maxValue[1] = i;
			}
			if (values[i] <= minValue[0]) {
				minValue[0] = values[i];
				minValue[1] = i;
				if (i > 0) {
					if (values[i] == maxValue[0]) {
						maxValue[1] = i;
					} else if (values[i - 1] == maxValue[0]) {
						maxValue[1] = i - 1;
					}
				}
			}
		}

		return maxValue;
	}

	/**
	 * Method searches/determines the next value or same value for a given value
	 * in an array and gives the position of the array back
	 * 
	 * @param values
	 *            array with values
	 * @param valueToFind
	 *            given value
	 * @return position of the array
	 */
	public static int getValuePosition(double[] values, double valueToFind) {
		// Assumes ascending values, since the scan stops at the first greater element. An exact
		// match wins. Otherwise the nearer neighbour is returned, and a tie goes to the lower
		// index. Example: {0, 10, 20} gives 1 for 14 and 15, and 2 for 16. Below the first value
		// gives 0, above all gives the last index, and an empty array gives -1.
		int valuePosition = -1;

		for (int i = 0; i < values.length; i++) {
			if (values[i] == valueToFind) {
				valuePosition = i;
				break;
			} else if (values[i] > valueToFind) {
				if (i == 0) {
					valuePosition = i;
				} else if (Math.abs(values[i - 1] - valueToFind) > Math.abs(values[i] - valueToFind)) {
					valuePosition = i;
				} else {
					valuePosition = i - 1;
				}
				break;
			}
		}

		if (valuePosition == -1) {
			valuePosition = values.length - 1;
		}

		return valuePosition;
	}

	/**
	 * Method searches/determines the next value or same value for a given
	 * value in an array and gives the position of the array back
	 * 
	 * @param values
	 *            array with values
	 * @param valueToFind
	 *            given value
	 * @return position of the array
	 */
	public static int getValuePosition(int[] values, int valueToFind) {
		// Same rules as the double overload.
		int valuePosition = -1;

		for (int i = 0; i < values.length; i++) {
			if (values[i] == valueToFind) {
				valuePosition = i;
				break;
			} else if (values[i] > valueToFind) {
				if (i == 0) {
					valuePosition = i;
				} else if (Math.abs(values[i - 1] - valueToFind) > Math.abs(values[i] - valueToFind)) {
					valuePosition = i;
				} else {
					valuePosition = i - 1;
				}
				break;
			}
		}

		if (valuePosition == -1) {
			valuePosition = values.length - 1;
		}

		return valuePosition;
	}

	/**
	 * Method rounds a given value
	 * 
	 * @param value
	 *            given value
	 * @param numDecimalPlaces
	 *            number of decimal places
	 * @return rounded value
	 */
	public static double roundValue(double value, int numDecimalPlaces) {
		return MathUtil.roundValue(value, numDecimalPlaces);
	}

	/**
	 * Determines the place of the value.
	 * 
	 * @param value
	 *            Value to determine
	 * @return place of the value.
	 */
	public static int getNumDecimalPlaces(double value) {
		// Example: 0.004 has log10 of about -2.4, which floors to -3, so the result is 3. Any
		// value of 1 or more gives 1. Negative input makes log10 NaN, which casts to 0 and also
		// gives 1.
		int numDecimalPlaces = (int) Math.floor(Math.log10(value));

		if (numDecimalPlaces < 0) {
			numDecimalPlaces = Math.abs(numDecimalPlaces);
		} else {
			numDecimalPlaces = 1;
		}
		return numDecimalPlaces;
	}

}
