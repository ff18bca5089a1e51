package com.talrevan;

/**
 * Call session states with explicit codes 0 to 5. GetSessionState indexes values() with the
 * engine's number, so the declaration order matches the codes.
 */
public enum SessionState {
	STATE_IDILE(0),							// No call
	STATE_INCOMING(1),						// A call from the other side is ringing here
	STATE_OUTGOING(2),						// Our call is being set up or ringing there
	STATE_CONNECTING(3),					// Answered, media being set up
	STATE_INPROGRESS(4),					// Connected
	STATE_DISCONNECTING(5);					// Hanging up

	private int state;

	private SessionState(int state) {
		this.state = state;
	}

	public int getCode() { return state; }
}
