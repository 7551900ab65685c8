/*
 * Holds five int settings (minimum, maximum, start, end and step) as plain mutable fields behind
 * final getters and setters. Nothing checks how the values relate, so a minimum above the maximum
 * or a zero step is stored as given.
 */
package com.galnovio.wonderfie.member.object;

public final class Counters {

	/**
	 * Every field stays 0 until its setter is called.
	 */
	private int minValue;
	private int maxValue;
	private int startValue;
	private int endValue;
	private int stepValue;

	public final int getMinValue() {
		return minValue;
	}

	public final void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public final int getMaxValue() {
		return maxValue;
	}

	public final void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public final int getStartValue() {
		return startValue;
	}

	public final void setStartValue(int startValue) {
		this.startValue = startValue;
	}

	public final int getEndValue() {
		return endValue;
	}

	public final void setEndValue(int endValue) {
		this.endValue = endValue;
	}

	public final int getStepValue() {
		return stepValue;
	}

	public final void setStepValue(int stepValue) {
		this.stepValue = stepValue;
	}

}
