package no.dravivio.common.eventsynch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.thread.AxxThread;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.DistributorThreadConfig;
import no.dravivio.common.thread.DistributorThreadContainer;

/**
 * Synchronizes events from a source.
 * Listens for events and polls at time intervals.
 *  <br>
 * Detects polled data and traps out of order and handles missing traps using a
 * 	SyncSource. This is a smart class to avoid high workload on source.<br>
 * The logic is:<br>
 *   <li>1- accept events from trap put in seq number map, drop duplicates, count out of order</li>
 *   <li>2- sort map on TimeStamp and send events to listener</li>
 *   <li>3- if N consecutive events out of order do getMany(seq1,seq2)
 *      adding missing traps, then removing duplicates based on time stamp</li>
 *   <li>4- map should be strictly integer increasing if not send getALL to source</li>
 *   <li>5- if events are old (last event send is 0), discard</li>
 *  <br><br>
 *     If events is missing => ignore events missing here and wait for poll.
 *                          => events missing here means data are not lost
 *                             but just received out of order which is OK.<br>
 *     => Poll value should indicate either increasing or 0 => if not allert <br>
 *     => If polled value should be the same as last sending
 *        list of missing should be 0 => missing causes allert etc...
 *    <br><br>
 * For timestamp attribute one exception is the first event received. This is used as starting trigger. <br>
 * ( Implies i can not realy detect if first event event sent is really the first one.)
 * <br><br>
 * States are:<br>
 *   - <b>Stopped</b> : SyncManager is not running, presumably due to a
 *                      shutdown.
 *   - <b>Initializing</b> : Ready to receive events both from trap and from
 *                           polling but with no state.
 *   - <b>Processing traps</b>: Detects polled data and traps out of order and handles missing traps using a SyncSource
 *   - <b>Retrieving traps</b> : Waiting for SyncSource to provide requested events (get eventsMissing)
 *   - <b>Awaiting traps </b>  : Waiting for trap to indicate seq no out of/with correct order or timeout
 *   - <b>Polling</b>           : Checking trap sequence number.
 *   - <b>Awaiting poll</b>     : Datastore is ready and waiting for next a poll timer will eventuelly trigger
 *                              on call to doPolling or changing state to Prepared.
 *   - <b>Cleanup</b>           : Cleanup resources and enter Stopped state.
 *   - <b>Awaiting connection</b> : Waiting for data source connection to be restored.
 */
public class SyncManager implements Runnable, SyncListener
{

	private static final String TASK_NAME = "Eventsynch.SyncManager";

	private static final long DEFAULT_POLLING_INTERVAL = 60;   // 1 minutes
	private static final long DEFAULT_MIN_DELAY = 15;          // 15 sec min delay between thread invocation
	private static final int DEFAULT_NO_THREADS = 1;           // 1 threat in pool

    /** logging */
    private static Logger log = Logger.getLogger();
    /**
     * States representation on debug
     */
    private String stateSummary = "";
    /** maximum events which will be process in at a time in doProcessingTraps */
    private static int MAX_EVENTS_PER_ITERATION = 50;
	/** registered listener for callback on receiving events synchronized */
	private SyncListener listener = null;
	/** registered sync source - used for getting events */
	private SyncSource syncSource = null;
	/** optional source for fetching several missing events in one operation */
	private GetManySyncSource getManySyncSource = null;
	/** fsm runs in this thread */
	private AxxThread workerThread = null;
    /** running flag */
    private boolean running = true;
    /** flag specifying intent to reinitialize */
    private boolean reinit = false;
    /** polling interval in millis - default value is 20s */
    private long pollInterval = 20000;
    /** Value when not defined	 */
    private long UNDEFINED_SEQ = -1;
    /** Max value we decide to accept before ignoring and resetting event window */
    private long MAX_LEGAL_SEQ = Integer.MAX_VALUE;
    /** map containing sequence number and traps object
     *  Is designed to be sorted except when unknown */
    private SortedMap<SeqNo, Syncable> inbuffer = Collections.synchronizedSortedMap(new TreeMap<SeqNo, Syncable>());
	/** set containing missing sequence numbers */
	private Set<SeqNo> missingItems = new TreeSet<SeqNo>();
    /**
     * current state flag on connection
     * when true current action requires waiting for connection
     * waiting mode must be exited on connectionOK
     */
    private boolean isSourceUnavailable = false;
    /** sequence number last sent to listener */
    private SeqNo lastSeqSent = SeqNo.createSeqNo();
    /** name of event type */
	private String name;

    /**
     * Context hosting the finite state machine logic.
     */
    FSM fsm = new FSM();

    /** timeout task used to trigger polling */
    TimeOutTask timeOutTask = new TimeOutTask();

	/** reference to thread distributor */
	AxxThreadPool threadPool = null;

	/** access to thread container and registration */
	DistributorThreadContainer distributorThreadContainer =
		DistributorThreadContainer.getInstance();

	private static final int S_START = 0;
	private static final int S_END = 7;

	/**
	 * Create SyncListener on the given SyncSource
	 * @param sl callback handler for events delivered
	 * @param syncSource source to poll for events and restoring misplaced events
	 * @param name name of syncListener as known by synchsource
	 */
	public SyncManager(SyncListener sl, SyncSource syncSource, String name)
	{
		this(sl, syncSource, name, null);
	}

	/**
	 * If threadGroup is null worker thread will be in current thread group.
	 * @param name name of syncListener as known by synchsource. Used to separate
	 *             polling from various event types
	 */
	public SyncManager(SyncListener sl, SyncSource syncSource, String name, ThreadGroup threadGroup)
	{
	    // set all names
        Field[] fields = SyncManager.class.getDeclaredFields();
        // Fills the shared name maps used in log messages from the S_ and C_ constants.
        // field.get(null) reads static fields only, and any reflection failure is ignored.
        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (field.getName().startsWith("S_")) {
                    states.put(field.get(null),field.getName());
                } else if (field.getName().startsWith("C_")) {
                    conditions.put(field.get(null),field.getName());
                }
            }
        } catch (Exception e) {}
		listener = sl;
		this.name = name;
		//This is used by both traps and polls
		this.syncSource = syncSource;
		if (threadGroup != null){
			workerThread = new AxxThread(threadGroup, this, "Sync_" + name);
		} else {
			workerThread = new AxxThread( this, "Sync_" + name);
		}
		// As a non-daemon thread it keeps the JVM alive for as long as it is inside run().
		workerThread.setDaemon(false);
		// The worker thread starts before the timeout task is registered.
		workerThread.start(); // start run() in new thread
		// The distributor type is shared under TASK_NAME, so it is created only once and under the
		// container lock.
		synchronized (distributorThreadContainer) {
			if (!distributorThreadContainer.distributorTypeExists(TASK_NAME)) {
				DistributorThreadConfig config =
					new DistributorThreadConfig(TASK_NAME,
												DEFAULT_POLLING_INTERVAL,
												DEFAULT_MIN_DELAY,
												DEFAULT_NO_THREADS);

				// Profile properties can override the defaults passed above.
				Properties props = ApplicationRunner.getCurrentProfile().getProperties();
				// config is set from these
				config.readProperties(props);

				distributorThreadContainer.addDistributorType(config);
			}
		}

		// Every instance adds its own timeout task under the shared distributor type.
		distributorThreadContainer.addTask(TASK_NAME, timeOutTask);
	}

	private int state = S_START;
	private int oldState = S_START;
    /** System startup */
    private static final int C_STARTUP = 0;
    /** Events processed without problem*/
    private static final int C_SUCCESS = 1;
    /** Reset + reinit called*/
    private static final int C_SEQUENCE_RESET = 2;
    /** Shutdown called*/
	private static final int C_SHUTDOWN = 3;
    /** Connection lost or source unavailable */
    private static final int C_TRAP_UNAVAILABLE = 4;
    /** Traps received are in sequence */
    private static final int C_TRAPS_IN_SEQUENCE = 5;
    /** Some traps are missing */
    private static final int C_TRAPS_MISSING = 6;
    /** No traps received */
    private static final int C_NO_TRAPS = 7;
    /** Traps received */
    private static final int C_TRAPS_RECEIVED = 8;
    /** Wake up on timeout */
    private static final int C_TIMEOUT = 9;
    /** Something faulty*/
    private static final int C_POLL_ERROR = 10;
    /** No longer sending connection OK */
    private static final int C_CONNECTION_LOST = 11;
    /** Connection OK */
    private static final int C_CONNECTION_OK = 12;

    private static final int C_UNDEFINED = 999;

    private int event = C_STARTUP;

    /** Used for suspending thread while waiting for connection */
    private Object CONN_MONITOR = new Object();

    public String getName() {
        return name;
    }

	/**
     * Implement run method of Runnable interface.
     */
    public synchronized void run()
    {
        // The loop ends when an action parks the FSM in a waiting state. handleEvents,
        // setConnectionLost or the timeout task later re-enter run() on their own threads.
        while (!waitingState() && state != S_END)
        {
        	try {
				event = fsm.getEvent();
			    // Each case fires the FSM transition and then runs the new state's action, which
			    // posts the next event through fsm.setEvent. If the previous state carries its
			    // stateError flag instead, the flag is cleared and stateError restarts at S_START.
			    switch (event){
				case C_STARTUP:
					fsm.startUp();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doInitializing();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_SUCCESS:
					fsm.success();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doProcessingTraps();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_SEQUENCE_RESET:
					fsm.reinit();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doInitializing();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_SHUTDOWN:
					fsm.shutdown();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doProcessingTraps();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_TRAP_UNAVAILABLE:
					fsm.trapsUnavailable();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doProcessingTraps();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_TRAPS_IN_SEQUENCE:
					fsm.trapsInSequence();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doProcessingTraps();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_TRAPS_MISSING:
					fsm.trapsMissing();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doCollectingTraps();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_NO_TRAPS:
					fsm.noTraps();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doAwaitingPoll();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_TRAPS_RECEIVED:
					fsm.trapsReceived();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doProcessingTraps();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_TIMEOUT:
					fsm.timeOut();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doPolling();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_POLL_ERROR:
					fsm.pollError();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doProcessingTraps();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_CONNECTION_LOST:
					fsm.connectionLost();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doAwaitingConnection();
	                }
	                state = fsm.getCurrentState();
					break;
				case C_CONNECTION_OK:
					fsm.connectionOK();
	                oldState = state;
	                if (fsm.states[oldState].stateError) {
	                    unsetStateErrorFlag(oldState);
	                    stateError(fsm.getCurrentState(), fsm.getEvent());
	                } else {
	                    doPolling();
	                }
	                state = fsm.getCurrentState();
					break;
				default:
					stateError(fsm.getCurrentState(), fsm.getEvent());
                    break;
				}
			} catch (RuntimeException re) {
				log.fatal("Unexpected termination of "+workerThread.getName() +
					" Current state summary " + stateSummary, re);
				reinit();
			}
			// Do State Transition logging if debug enabled
			loggStateTransition(oldState, state);
        }
    }

	private boolean waitingState() {
		boolean isWaitingState = false;
		switch (fsm.ws) {
		case AWAITING_POLL:
			isWaitingState = true;
			break;
		case AWAITING_CONNECTION:
			isWaitingState = true;
			break;
		case NOT_WAITING:
			isWaitingState = false;
			break;
		// An unknown value is logged and treated as not waiting, so the loop continues.
		default:
			log.info("Invalid waiting state");
			break;
		}
		return isWaitingState;
	}

	public synchronized void unsetStateErrorFlag(int oldState) {
		fsm.states[oldState].stateError = false;
	}

    // Helper to log state
	private void loggStateTransition(int oldState, int newstate) {
		if (log.isDebugEnabled()) {
		    // The boxed keys match the Integer values stored by the constructor's reflection.
		    Object fromState = states.get(new Integer(oldState));
		    Object condStr = conditions.get(new Integer(event));
		    Object toState = states.get(new Integer(newstate));
			log.debug(workerThread.getName() + ": " + fromState +
					" -> " + toState + " (" + condStr + ")"  +
					" - " + stateSummary);
			stateSummary = "";
		}
	}

    private void doInitializing() {

		running = true;
		lastSeqSent = SeqNo.createSeqNo();
		// Get and update lastSeq by
		try {
			long lastSeqGet = syncSource.getLast();
			// -2 means the source has no such event type
			if (lastSeqGet != -2L) {
				lastSeqSent = lastSeqSent.createSeqNo(lastSeqGet);
			}
		} catch (SyncException ex){
			// Communication failures are expected while the source is down, so they are logged
			// only at debug level.
			Throwable cause = ex.getCause();
			if (!(cause instanceof CommunicationException)) {
				log.error("initializing. Unable to get last seq number! Using UNDEFINED_SEQ");
			} else {
				if (log.isDebugEnabled()) {
					log.debug("initializing. Unable to get last seq number! Using UNDEFINED_SEQ");
				}
			}
		}

		// Clean up inbuffer map
	    int cond;
        synchronized (inbuffer) {
            inbuffer.clear();
        	missingItems.clear();
			// Initialization always posts C_SUCCESS, even when the last sequence number could not
			// be read.
			cond = C_SUCCESS;
        }
        reinit = false;
        fsm.setEvent(cond);
	}

    private void doProcessingTraps() {

        int cond;
        if (running) {
            if (log.isDebugEnabled()) {
                stateSummary = "";
            }
			List<Syncable> output = new ArrayList<Syncable>();
				int inSequence;
			synchronized (inbuffer) {
                if (!inbuffer.isEmpty()) {
                    // Process map as long as sequence number is in order
                    inSequence = processingTraps_inSequence(output);
                    // If out of sequence fix problem
                    if (inSequence == 0) {
                        // The irregularity check can return C_UNDEFINED. The switch in run() has
                        // no case for it, so it falls to stateError and restarts at S_START.
                        cond = processingTraps_irregularity();
                    } else {
                    	// Here means we have items in sequence
                    	cond = C_TRAPS_IN_SEQUENCE;
                    }
                } else {
                	cond = C_NO_TRAPS;
                }
            }
			// The listener is called outside the inbuffer lock, so handleEvents on other threads
			// is not blocked by delivery.
			if (!output.isEmpty()) {
				processingTraps_output(output);
			}
        } else {
            // When running is false, the reinit flag decides between a restart through
            // doInitializing and a shutdown.
            if (reinit) {
                cond = C_SEQUENCE_RESET;
            } else {
                cond = C_SHUTDOWN;
            }
        }
        fsm.setEvent(cond);
	}

	private void doCollectingTraps() {

		int cond = C_SUCCESS;
		boolean failed = false;
		if (log.isDebugEnabled()) {
			stateSummary = "Refetching";
		}
		// Do refetch missing
		if (missingItems.isEmpty()) {
			log.warn("Entered state collecting traps, but"  +
					" did not detect any missing entries");
			if (log.isDebugEnabled()) {
				stateSummary = "No traps identified for refetch";
			}
		} else {
		    // use linked for maintaining insertion order
			// allocate map now,  and add to synch map at the end
			Map<SeqNo, Syncable> fetchedEvents = new LinkedHashMap<SeqNo, Syncable>();

			// The getMany source is used only for two or more missing items, and only when one has
			// been set.
			if ((missingItems.size() <= 1) || (getManySyncSource == null)) {
				// do sequence get of items
				Iterator<SeqNo> seqs = missingItems.iterator();

				while (seqs.hasNext() && !failed) {
					SeqNo seq = seqs.next();
					// Breaking here leaves the current number and all later ones in missingItems.
					if (!running) {
						// stop
						cond = C_SHUTDOWN;
						break;
					}
					Syncable item = null;
					try {
						item = syncSource.get(seq.seqNo());
						fetchedEvents.put(seq, item);
						if (log.isDebugEnabled()) {
							stateSummary += " " + seq ;
						}
					} catch (SyncException e) {
						String msg = "Failed refetching event " + seq;
						log.warn(msg , e);
						failed = true;
						if (log.isDebugEnabled()) {
							stateSummary += " - "+ msg;
						}
                        // Missing events
                        listener.lostEvents(name);
					}
					// Each number is removed once tried, including the one that failed. Any
					// untried numbers are cleared below when a failure occurs.
					seqs.remove();
				}
			} else {
				// do sequence get many
				try {
					List<Syncable> items = getManySyncSource.getMany(missingItems);
					// Events that the source no longer has are lost, as in the one-by-one path.
					if (items.size() < missingItems.size()) {
						failed = true;
						listener.lostEvents(name);
					}
					// missingItems is cleared only after getMany returns. Fetched items are keyed
					// by their own sequence numbers, not by the requested ones.
					missingItems.clear();
					for(Syncable item : items){
						fetchedEvents.put(lastSeqSent.createSeqNo(item.getSequenceNumber()), item);
					}
				} catch (SyncException e) {
					String msg = "Failed refetching events: " + missingItems.size();
					log.warn(msg , e);
					failed = true;
					if (log.isDebugEnabled()) {
						stateSummary += " - "+ msg;
					}
				}
			}
			// Results are merged after all source calls, so the inbuffer lock is never held during
			// a fetch.
			synchronized (inbuffer) {
				inbuffer.putAll(fetchedEvents);
			}
		}
		// After a failed refetch, lastSeqSent is undefined again, so the next pass restarts from
		// the smallest buffered key.
		if (failed) {
			// Lost count on refetch of missing - reinitially assume first seqno from synchsource
			missingItems.clear();
			lastSeqSent = SeqNo.createSeqNo();
		}
	    fsm.setEvent(cond);
	}

    private void doAwaitingPoll() {

        if (!running) {
        	fsm.setEvent(C_SHUTDOWN);
        } else {
	        // Setting a waiting state makes the run() loop exit. The thread is released until
	        // handleEvents or the timeout task resumes it.
	        synchronized (fsm.ws) {
				fsm.ws = WaitingStates.AWAITING_POLL;
			}
        }
    }

    private void doPolling() {
        int cond;
        if (isSourceUnavailable) {
            cond = C_CONNECTION_LOST;
        } else {
            if (!running) {
                if (log.isDebugEnabled()) {
                    stateSummary = "Shutdown";
                }
                cond = C_POLL_ERROR;
            } else {
                try {
                    long lastSeqGet = syncSource.getLast();
                    // Reusing the last sent number makes the poll compare equal, so a source
                    // without this event type reports nothing new.
                    if (lastSeqGet == -2L) {
                        // No such event type => use prev
                        lastSeqGet = lastSeqSent.seqNo();
                    }
            		SeqNo lastSeqNo = lastSeqSent.createSeqNo(lastSeqGet);
                    if (lastSeqNo.seqNo() == UNDEFINED_SEQ) {
                        cond = C_POLL_ERROR;
                    } else {
                        if (lastSeqNo.equals(lastSeqSent)) {
                            // Nothing to do
                            cond = C_SUCCESS;
                        } else {
                        	// While lastSeqSent is still undefined, the polled number is adopted
                        	// as already sent, so nothing up to it is requested.
                        	if((lastSeqNo.compareTo(lastSeqSent) > 0) && lastSeqSent.seqNo() == UNDEFINED_SEQ){
                                // init mode or out of bound event => retrieve first from source
                                lastSeqSent = lastSeqNo;
                                cond = C_SUCCESS;
                            	} else if (lastSeqNo.compareTo(lastSeqSent) > 0) {
                                // polled value greater than lastseqsent get missing
                                SeqNo expectedSeq = lastSeqSent.nextExpectedSeq();
                                // Example: lastSeqSent 100 and polled 150 give an expected number
                                // of 101 and a difference of 49. That is under 300, so the gap is
                                // queued for refetch. A difference of 300 or more posts C_SUCCESS
                                // and drops the gap: lastSeqSent moves on to the polled number.
                                List<SeqNo> missed = SeqNo.getMissing(expectedSeq, lastSeqNo, 300);
                                // smart exception handling
                                if ((lastSeqNo.seqNo() - expectedSeq.seqNo()) < 300) {
									missingItems.addAll(missed);
									if (log.isDebugEnabled()) {
										log.debug("Polling: adding " + missed.size() +
												" items to missing. We are missing from " +
												expectedSeq + " to " + lastSeqNo);
									}
									cond = C_TRAPS_MISSING;
								} else {
									log.debug("polling  dropping traps");
									lastSeqSent = lastSeqNo;
									cond = C_SUCCESS;
								}
                                if (log.isDebugEnabled()) {
                                    stateSummary = "Polled "
                                        + lastSeqNo
                                        + ", last sent is "
                                        + lastSeqSent;
                                }

                            } else {
                                // polled value less than lastseqsent => out of sync
                                cond = C_POLL_ERROR;
                            }
                        }
                    }

                } catch (SyncException e) {
                    // isSourceUnavailable may have been set by setConnectionLost on another thread
                    // while getLast was in progress.
                    if (isSourceUnavailable) {
                        cond = C_CONNECTION_LOST;
                    } else {
                        cond = C_POLL_ERROR;
                    }
                }
            }
        }
        fsm.setEvent(cond);
    }

    private void doAwaitingConnection() {

        if (!running) {
        	fsm.setEvent(C_SHUTDOWN);
        } else {
	        // The loop exits here, and only setConnectionLost resumes it.
	        synchronized (fsm.ws) {
				fsm.ws = WaitingStates.AWAITING_CONNECTION;
			}
        }
    }

    private static Map<Object, String> states = new HashMap<Object,String>();
    private static Map<Object, String> conditions = new HashMap<Object,String>();
    /**
     * Unexpected event received or illegal state
     * Reorganises state.
     * @param state
     * @param cond
     */
    private void stateError(int state, int cond) {
        String msg = "Unhandled condition " + cond + " (" + conditions.get(new Integer(cond)) + ")"
            + " when in state " + state + " (" + states.get(new Integer(state)) + ")";
        log.error(msg);
        // ReInitialise
		fsm.setCurrentState(S_START);
		fsm.setEvent(C_STARTUP);
		log.error("Reinitalising");
	}

	/**
	 * Callback used by subscriber on received Events.<br>
	 * @param events List of received events/datapoints
	 * @param name name of the event type
	 */
	public synchronized void handleEvents(List<Syncable> events, String name) {
		StringBuffer dbgMsg = null;
		// Store events in incoming buffer
		int size = events.size();
        // assume they arrive in right order => pick first as start stamp for set
		synchronized (inbuffer) {
			if (log.isDebugEnabled()) {
				dbgMsg = new StringBuffer();
				dbgMsg.append(workerThread.getName() + ": Received");
			}
			for (int i = 0; i < size; i++) {
				// create possible candidates
				Syncable event = events.get(i);
				SeqNo seq = lastSeqSent.createSeqNo(event.getSequenceNumber());
				boolean valid = lastSeqSent.valid(seq); // check if last send is before this sequence
				if (log.isDebugEnabled() && dbgMsg != null) {
					dbgMsg.append(" " +seq);
					// Check statistics on whats going on
					if (inbuffer.containsKey(seq)) {
						dbgMsg.append("(Duplicate)");
					} else if (!valid) {
						dbgMsg.append("(OutOfOrder)");
					}
				}
				// Events accepted by lastSeqSent.valid are buffered. A rejected event restarts the
				// window when its number is below 4 or lies more than 50 behind lastSeqSent. With
				// 1000 sent, 940 restarts the window and 980 is dropped as a late duplicate. A
				// restart discards buffered but unsent events, and later events in the same batch
				// are then checked against the reset lastSeqSent.
				if (valid) {
					inbuffer.put(seq, event);
                } else if (seq.seqNo() < 4 || lastSeqSent.seqNo() - seq.seqNo() > 50) {
                    // Make sure that SYNCH continues as the filter in this case is a trigger for first event => Handle wraparound
                    // Must be trap started first get smallest event
                    lastSeqSent = SeqNo.createSeqNo();
					inbuffer.clear();
                    inbuffer.put(seq, event);

				}  else {
					// do nothing, client is sending duplicate traps
				}
			}
			if (log.isDebugEnabled() && dbgMsg != null)	{
				log.debug(dbgMsg.toString());
			}
			// Start transition only if we are waiting for poll
			if (fsm.ws == WaitingStates.AWAITING_POLL) {
				// Trigger a transition
				fsm.ws = WaitingStates.NOT_WAITING;
				if (!running) {
					fsm.setEvent(C_SHUTDOWN);
				} else {
					// handle events
					fsm.setEvent(C_TRAPS_RECEIVED);
				}
				// run() executes the whole FSM on the caller's thread while this monitor and the
				// inbuffer lock are both held. This is reached only when the FSM was parked
				// awaiting a poll; in any other state the events simply wait in the buffer for the
				// next pass.
				run();
			}
		}
	}

    /**
     * Event missed.
     * Not implemented here.
     */
    public void lostEvents(String name){}

    /**
	 * Stops SyncManager from running and cleans up event queue.
	 */
	public synchronized void shutdown()
	{
		// The flag takes effect at the FSM's next action, which then posts C_SHUTDOWN or
		// C_SEQUENCE_RESET.
		running = false;
		// Removing the task stops any further polls for this instance.
		distributorThreadContainer.removeTask(TASK_NAME, timeOutTask);
		// Reactivate thread on timeout or if blocked on monitor
		synchronized (inbuffer) {
			inbuffer.notifyAll();
		}
		synchronized (CONN_MONITOR) {
			CONN_MONITOR.notifyAll();
		}
	}

    /**
     * Reinitialize on next shutdown
     */
    public synchronized void reinit()
    {
        // Repeated calls act once until doInitializing clears the flag, for example when run()
        // catches several exceptions in a row.
        if (!reinit) {
            reinit = true;
            // Do clean map
            synchronized (inbuffer) {
                inbuffer.clear();
                lastSeqSent = SeqNo.createSeqNo();
            }
            // This runs before shutdown(), so a manager awaiting connection is resumed with
            // C_CONNECTION_OK while running is still true.
            setConnectionLost(false, false);
			shutdown();
			// shutdown removed the poll task, which the restart needs
			distributorThreadContainer.addTask(TASK_NAME, timeOutTask);
        }
    }

    /**
     * Notification telling whether connection is lost
     * @param isConnectionLost true if the source is unavailable
     * @param isLogsCleared true if the source logs have been cleared
     */
    public synchronized void setConnectionLost(boolean isConnectionLost, boolean isLogsCleared) {
		// When the connection is restored and the logs are cleared, lastSeqSent is forced to the
		// defined value 0 rather than left undefined. A later poll then takes the gap path and
		// requests everything above 0, instead of adopting the polled number.
		synchronized (CONN_MONITOR) {
			isSourceUnavailable = isConnectionLost;
			// Bogus try avoid problems
			if ( (!isConnectionLost) && isLogsCleared) {
                // Force reset.
                lastSeqSent = SeqNo.createSeqNo().createSeqNo(0);
            }
			// Reactivate thread on timeout or if blocked on monitor
			if (fsm.ws == WaitingStates.AWAITING_CONNECTION) {
				// Only a manager parked awaiting connection is resumed, and the FSM then runs on
				// the caller's thread.
				fsm.ws = WaitingStates.NOT_WAITING;
				// Trigger a transition
				if (!running) {
					fsm.setEvent(C_SHUTDOWN);
				} else {
					// polling is OK
					fsm.setEvent(C_CONNECTION_OK);
				}
				run();
			}
		}
    }

    /**
     * Retrieve polling interval in millis
     * @return value of polling interval
     */
    public long getPollInterval() {
        return pollInterval;
    }

    /**
     * Set polling interval in millis
     * @param millis polling interval
     */
    public void setPollInterval(long millis) {
        pollInterval = millis;
        synchronized (inbuffer) {
            inbuffer.notifyAll();
        }
    }

    /*
	 *  Sets the highest sequence number accepted before wrapping
	 */
	public void setMaxLegalSequenceNumber(long seqNumber)
	{
		MAX_LEGAL_SEQ = seqNumber;
	}

	/**
     * Takes traps out of the map as long as they are in sequence.
     * @param output output list
     * @return number of traps taken out of the map; 0 if there is a gap in the sequence.
     */
	private final
    int processingTraps_inSequence(List<Syncable> output) {

	    int count = 0;
		if (log.isDebugEnabled()) {
			stateSummary = "Processed";
		}
        boolean inSequence = true;
        while (inSequence && (!inbuffer.isEmpty())) {
            SeqNo expectedSeq = lastSeqSent.nextExpectedSeq();
			SeqNo key = null;
            // While lastSeqSent is undefined, the smallest buffered key is accepted as the start.
            // A non-empty buffer therefore always yields at least one event on this pass.
            if (expectedSeq.seqNo() == UNDEFINED_SEQ) {
				key = inbuffer.firstKey();
            } else {
                key = expectedSeq;
            }
            Object eventObject = inbuffer.get(key);
            inSequence = eventObject != null;
            if (inSequence) {
                long seq = 0; // Wont keep eventObject in map
                if (eventObject instanceof Syncable) {
                    Syncable event = (Syncable) eventObject;
                    seq = event.getSequenceNumber();
                    output.add(event);
                } else {
                    seq = key.seqNo();
                }
                if (log.isDebugEnabled()) {
                    stateSummary += " " + seq;
                }
                lastSeqSent = key;
                inbuffer.remove(key);
                count++;
                // Block jumbo sets and do subsequent operations
				if (count == MAX_EVENTS_PER_ITERATION) {
					// Example: 120 in-order events leave as batches of 50, 50 and 20. Each batch
					// reaches the listener before the next is taken, because a nonzero count posts
					// C_TRAPS_IN_SEQUENCE and another pass follows.
					break;
                }
            }
        }
        return count;
    }

    /**
     * Detects polled data and traps out of order and handles missing traps using a SyncSource
     */
    private final int processingTraps_irregularity() {
        int cond = C_UNDEFINED;
        SeqNo expectedSeq = lastSeqSent.nextExpectedSeq();
        Object eventObject = inbuffer.get(expectedSeq);

        // Example: lastSeqSent 100 with buffered keys 105 and 106 gives an expected key of 101 and
        // refetchTo 104. The span of 3 is under 400, so the gap is queued and C_TRAPS_MISSING
        // follows. If the only buffered key is 600, the span is 498, so lastSeqSent is reset and
        // the next pass starts from 600.
        if (eventObject == null) {
            SeqNo refetchFrom = expectedSeq;
            SeqNo refetchTo = SeqNo.createSeqNo();
            SortedMap<SeqNo, Syncable> tailMap = inbuffer.tailMap(expectedSeq);
            if (!tailMap.isEmpty()) {
                SeqNo firstKey = tailMap.firstKey();
                refetchTo = firstKey.createSeqNo(firstKey.seqNo() - 1);
            } else {
            	// tail empty - set refetchTo to the max legal sequence value
            	refetchTo = expectedSeq.createSeqNo(MAX_LEGAL_SEQ);
            }
			List<SeqNo> missed = SeqNo.getMissing(refetchFrom, refetchTo, MAX_EVENTS_PER_ITERATION);
			// smart exception handling
			if ((refetchTo.seqNo() - refetchFrom.seqNo()) < 400) {
				missingItems.addAll(missed);
				log.debug("processingTraps_irregularity: adding " + missed.size() +
						" items to missing. We are missing from " +
                        refetchFrom + " to " + refetchTo);
				cond = C_TRAPS_MISSING;
			} else {
				log.debug("processingTraps_irregularity  dropping traps");
				lastSeqSent = SeqNo.createSeqNo();
				cond = C_TRAPS_IN_SEQUENCE;
			}
            if (log.isDebugEnabled()) {
                stateSummary += " Missing";
            }
        } else if (eventObject instanceof Exception) {
			log.warn("Missing event for " + expectedSeq, (Throwable)eventObject);
			if (log.isDebugEnabled()) {
				stateSummary += "Unavail:" + expectedSeq ;
			}
			// Ignore event expectation to recover and wait for poll for checking for missing items
			lastSeqSent = expectedSeq;
			cond = C_TRAP_UNAVAILABLE;
		}
		return cond;
    }
    /**
     * Sends handled traps to listener.
     * @param output list of traps
     */
    private final void processingTraps_output(List<Syncable> output) {
        try {
            listener.handleEvents(output, name);
		} catch (Exception e) {
			String msg = "Failed handling events";
            log.error(msg, e);
        }
    }

    // --------------------------- timer task ---------------------------------------
    /** Timer task used to initiate poll */
    class TimeOutTask implements Runnable
    {
        /**
         * Called by the thread distributor at its interval.
         * Start polling mode
         */
        public void run()
        {
        	synchronized(SyncManager.this){
	            // Ticks that arrive while the FSM is busy or awaiting connection are ignored. The
	            // manager's lock keeps a tick and handleEvents from both taking the waiting state.
	            if (fsm.ws == WaitingStates.AWAITING_POLL) {
	            	fsm.ws = WaitingStates.NOT_WAITING;
	            	fsm.setEvent(C_TIMEOUT);
	            	// trigger run of the state machine
	            	SyncManager.this.run();
	            }
        	}
        }
    }

	/**
	 * Sets the source used to fetch several missing events in one operation
	 */
	public void setGetManySyncSource(GetManySyncSource gmSyncSource)
	{
		getManySyncSource = gmSyncSource;
	}

}
