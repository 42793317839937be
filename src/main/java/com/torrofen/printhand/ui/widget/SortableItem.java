/*
 * Carries a label with order and count values and sorts ascending by rank alone; label, order and
 * count play no part in the comparison.
 */
package com.torrofen.printhand.ui.widget;

public class SortableItem implements Comparable<SortableItem> {
	
	private int order;
	private String label;
	private int count;
	private int rank;
	
	public SortableItem(String label, int order, int count, int rank) {
		this.label = label;
		this.order = order;
		this.count = count;
		this.rank = rank;
	}
	
	public int getOrder() {
		return order;
	}

	public String getLabel() {
		return label;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int compareTo(SortableItem other) {
		return this.rank - other.rank;
	}
	
}
