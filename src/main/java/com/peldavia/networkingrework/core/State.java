package com.peldavia.networkingrework.core;

/**
 * Connection status for the controller
 */
public enum State {

	/**
	 * The numeric codes 0 to 2 follow declaration order and are kept in value.
	 */
	DISCONNECTED(0), CONNECTING(1), CONNECTED(2);

	private int value;

	State(int value){
		this.value = value;
	}
}
