/*
 * Declares a single reload operation for views that can reload their content.
 */
package com.qualeto.android.controller.fragment;

public interface Reloadable {
	public void reload();
}
