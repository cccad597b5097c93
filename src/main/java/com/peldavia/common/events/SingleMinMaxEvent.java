/*
 * Carries one MinMax object, readable as the public minmax field or through getMinMax.
 */
package com.peldavia.common.events;

import com.peldavia.model.entities.MinMax;

public class SingleMinMaxEvent {

	public MinMax minmax;

	public SingleMinMaxEvent(MinMax minmax) {
		this.minmax = minmax;
	}

	public MinMax getMinMax() {
		return minmax;
	}

}
