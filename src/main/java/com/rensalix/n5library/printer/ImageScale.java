package com.rensalix.n5library.printer;

/**
 * Reduction of an image: the value divides its size; SCALE_FULL_IMAGE picks the smallest that fits
 * the 576-dot line.
 */
public enum ImageScale {
	/**
	 * 0 is not a divisor. For example, a 1000-dot image picks 2, which gives 500 dots.
	 */
	SCALE_FULL_IMAGE(0),
	SCALE_ONE_TO_ONE(1),
	SCALE_TWO_TO_ONE(2),
	SCALE_FOUR_TO_ONE(4);

	private final int value;

	ImageScale(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
