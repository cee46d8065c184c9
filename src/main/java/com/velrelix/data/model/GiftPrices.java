/*
 * Holds a fixed table of six gift amounts and, at matching indexes, their drawable images, so
 * findTierIndex turns an amount into the shared index for both arrays.
 */
package com.velrelix.data.model;

import com.mntwon.viewting.R;

import java.util.Iterator;

public final class GiftPrices {
	private static int[] tierValues;

	private static int[] tierImages;

	static {
		// Runs the private constructor once when the class loads, which fills both static arrays
		// and sets INSTANCE.
		new GiftPrices();
	}

	// Returns the index of the tier whose value equals the amount, or -1 if none matches
	public final int findTierIndex(int amount) {
		// For example, an amount of 1000 returns 3, while 200 matches no tier and returns -1.
		Iterator iterator = kotlin.ranges.RangesKt.until(0, tierValues.length).iterator();

		while(iterator.hasNext()) {
			Object element = iterator.next();
			int index = ((Number)element).intValue();
			if(tierValues[index] == amount) {
				return index;
			}
		}

		return -1;
	}

	public final int[] getTierValues() {
		return tierValues;
	}

	public final int[] getTierImages() {
		return tierImages;
	}

	private GiftPrices() {
		INSTANCE = this;
		tierValues = new int[]{100, 300, 500, 1000, 3000, 5000};
		tierImages = new int[]{R.drawable.gift_100, R.drawable.gift_300, R.drawable.gift_500, R.drawable.gift_1000, R.drawable.gift_3000, R.drawable.gift_5000};
	}

	public static GiftPrices INSTANCE;
}
