package no.dravivio.common.eventsynch;

/**
 * The state machine of a SyncManager. Each transition method moves from the current state for
 * its event; an event that is not legal in the current state sets that state's stateError flag and
 * leaves the state as it is, and the SyncManager then restarts at the start state.
 * <p>
 * States: 0 start (stopped), 1 initializing, 2 processing traps, 3 retrieving traps, 4 polling,
 * 5 awaiting poll or traps, 6 awaiting connection, 7 end (stopped after cleanup).
 */
public class FSM {

	static final int START = 0;
	static final int INITIALIZING = 1;
	static final int PROCESSING_TRAPS = 2;
	static final int RETRIEVING_TRAPS = 3;
	static final int POLLING = 4;
	static final int AWAITING_POLL = 5;
	static final int AWAITING_CONNECTION = 6;
	static final int END = 7;

	/**
	 * A state and whether an illegal event reached it.
	 */
	public static class State {
		public boolean stateError = false;
	}

	public WaitingStates ws = WaitingStates.NOT_WAITING;

	public State[] states = new State[END + 1];

	private int currentState = START;

	/** The first event is C_STARTUP (0). */
	private int event = 0;

	public FSM() {
		for (int i = 0; i < states.length; i++) {
			states[i] = new State();
		}
	}

	public synchronized int getEvent() {
		return event;
	}

	public synchronized void setEvent(int event) {
		this.event = event;
	}

	public synchronized int getCurrentState() {
		return currentState;
	}

	public synchronized void setCurrentState(int state) {
		currentState = state;
	}

	/**
	 * Moves to <code>to</code> if the current state is one of <code>from</code>, else flags the
	 * current state.
	 */
	private synchronized void move(int to, int... from) {
		for (int f : from) {
			if (currentState == f) {
				currentState = to;
				return;
			}
		}
		states[currentState].stateError = true;
	}

	public void startUp() {
		move(INITIALIZING, START);
	}

	public void reinit() {
		move(INITIALIZING, PROCESSING_TRAPS);
	}

	public void success() {
		move(PROCESSING_TRAPS, INITIALIZING, RETRIEVING_TRAPS, POLLING);
	}

	/**
	 * From processing traps to the end; from the other states through processing traps, which
	 * posts the shutdown again.
	 */
	public void shutdown() {
		if (getCurrentState() == PROCESSING_TRAPS) {
			move(END, PROCESSING_TRAPS);
		} else {
			move(PROCESSING_TRAPS, RETRIEVING_TRAPS, AWAITING_POLL, AWAITING_CONNECTION);
		}
	}

	public void trapsUnavailable() {
		move(PROCESSING_TRAPS, PROCESSING_TRAPS);
	}

	public void trapsInSequence() {
		move(PROCESSING_TRAPS, PROCESSING_TRAPS);
	}

	public void trapsReceived() {
		move(PROCESSING_TRAPS, AWAITING_POLL);
	}

	public void pollError() {
		move(PROCESSING_TRAPS, POLLING);
	}

	public void trapsMissing() {
		move(RETRIEVING_TRAPS, PROCESSING_TRAPS, POLLING);
	}

	public void noTraps() {
		move(AWAITING_POLL, PROCESSING_TRAPS);
	}

	public void timeOut() {
		move(POLLING, AWAITING_POLL);
	}

	public void connectionOK() {
		move(POLLING, AWAITING_CONNECTION);
	}

	public void connectionLost() {
		move(AWAITING_CONNECTION, POLLING);
	}
}
