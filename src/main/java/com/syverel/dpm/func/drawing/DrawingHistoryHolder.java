/*
 * Holds one history step: an action string, a single Parcelable and an array of Parcelables, set
 * in the constructor and read back through getters.
 */
package com.syverel.dpm.func.drawing;

import android.os.Parcelable;

class DrawingHistoryHolder {

	private String historyAction;
	private Parcelable data;
	private Parcelable[] list;

	public DrawingHistoryHolder(String historyAction, Parcelable data, Parcelable[] list) {
		this.historyAction = historyAction;
		this.data = data;
		this.list = list;
	}

	public String getHistoryAction() {
		return historyAction;
	}

	public Parcelable getData() {
		return data;
	}

	public Parcelable[] getList() {
		return list;
	}

	@Override
	public String toString() {
		// The array is concatenated directly, so it prints as an array reference, not its
		// elements.
		return "history/" + historyAction + "/" + data + "/" + list;
	}

}
