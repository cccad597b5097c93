/*
 * Single-method callback that asks an implementer to refresh its data.
 */
package com.peldavia.pelletburner;

public interface  UpdateDataListener {

	public void updateData();	
}
