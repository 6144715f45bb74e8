/*
 * Turns the platform picker into a list of amounts. setMinMax stores the bounds in static fields
 * that every instance shares. Each picker built afterwards shows min, min+step and so on, and
 * getAmount maps the selected index back to its amount.
 */
package com.ixdalio.charity;

import android.content.Context;

/**
 * Offers the amounts from min to max by step, as set by setMinMax.
 */
public class NumberPicker extends android.widget.NumberPicker {

	/**
	 * These fields are static, so setMinMax must run before the constructor. A picker already
	 * built keeps the list it was given.
	 */
	private static int mMin = 1;
	private static int mMax = 1;
	private static int mStep = 1;

	public static void setMinMax(int min, int max, int step) {
		mMin = min;
		mMax = max;
		mStep = step;
	}

	public NumberPicker(Context context) {
		super(context);
		// Example: 5 to 52 by 5 gives 47/5+1 = 10 values, 5 to 50, so a max that is not on the
		// step is left out. A step of zero throws ArithmeticException here.
		int count = (mMax - mMin) / mStep + 1;
		String[] amounts = new String[count];
		for (int i = 0; i < count; i++)
			amounts[i] = String.valueOf(mMin + i * mStep);
		setMinValue(0);
		setMaxValue(count - 1);
		setDisplayedValues(amounts);
		setWrapSelectorWheel(false);
	}

	public int getAmount() {
		// Index 3 with a min of 5 and a step of 5 gives 5+3*5 = 20.
		return mMin + getValue() * mStep;
	}
}
