/*
 * Three connection states, each carrying the integer code getCode returns.
 */
package com.talrevan;

public enum ConnectionState {
	STATE_DISCONNECTED(0),
	STATE_CONNECTING(1),
	STATE_CONNECTED(2);

	private int state;

	private ConnectionState(int state) {
		this.state = state;
	}

    public int getCode() { return state; }
}
