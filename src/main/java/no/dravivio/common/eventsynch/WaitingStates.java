package no.dravivio.common.eventsynch;

/**
 * Whether the state machine of a SyncManager is parked, and for what.
 */
public enum WaitingStates {
	NOT_WAITING, AWAITING_POLL, AWAITING_CONNECTION
}
