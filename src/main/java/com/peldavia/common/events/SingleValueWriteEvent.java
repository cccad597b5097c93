/*
 * Carries a boxed Boolean result, so the result can also be null.
 */
package com.peldavia.common.events;

public class SingleValueWriteEvent {

	public Boolean result;

	public SingleValueWriteEvent(Boolean result) {
		this.result = result;
	}

	public Boolean getResult() {
		return result;
	}
}
