package no.dravivio.common.thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds named distributor types. Each type has one or more
 * distributor threads, each with its own task queue, that
 * cycle through their tasks and hand them to an AxxThreadPool,
 * spreading the interval over the tasks.
 * 
 * No reference to the created threads are returned.
 */
public class DistributorThreadContainer {
	
	static long DEFAULT_MIN_SLEEP_TIME = 100;
	static int NUMBER_OF_THREADS = 10;
	
	public class DistributorThread implements Runnable {
		String name;
		
		// interval for handling task
		long interval = 60000;
		ArrayList<Runnable> runnableList = new ArrayList<Runnable>(); 
		AxxThreadPool axxThreadPool; 
		
		boolean running = true;
		long minimumSleepTime;
		Queue<Runnable> taskQueue;
		long sleepTime;

		int position = 0;

		Object id = null;  

		public DistributorThread(String name, Queue<Runnable> taskQueue, 
			long interval, AxxThreadPool axxThreadPool) {
			this(name, taskQueue, interval, DEFAULT_MIN_SLEEP_TIME,
				axxThreadPool);
		}
	
		public DistributorThread(String name, Queue<Runnable> taskQueue, 
			long interval, long minDelay,
			AxxThreadPool axxThreadPool) {
		
			this.name = name;
			this.interval = interval;
			this.axxThreadPool = axxThreadPool;
			this.taskQueue = taskQueue;
			
			minimumSleepTime = minDelay;
		}
		
		public synchronized void add(Runnable r) {
			runnableList.add(r);
		}
		
		public synchronized boolean remove(Runnable r) {
			return runnableList.remove(r);
		}
		
		public void stop() {
			running = false;
		}
			
		/**
		 * Each call is one cycle. It dispatches at most one task and then reschedules itself on
		 * the pool, instead of looping on a thread.
		 */
		public synchronized void run() {
			// ensure minimum sleep time ...
			if (runnableList.size() < 2) {
				sleepTime = interval;
			} else {
				// The interval is spread over the tasks. For example, 60000 ms with 4 tasks gives
				// 15000 ms between dispatches, so each task runs about once a minute. With 1000
				// tasks the result is 60 ms, which is then raised to the floor.
				sleepTime = interval / runnableList.size();
			}
			if (sleepTime < minimumSleepTime) {
				sleepTime = minimumSleepTime;
			}
			
			// Add new tasks to the list ...
			if (!taskQueue.isEmpty()) {
				// Takes at most one queued task per cycle. The new task only counts toward
				// sleepTime from the next cycle.
				runnableList.add(taskQueue.remove());
			}
			
			// Wraps the position when the list has shrunk after remove().
			if (position >= runnableList.size()) {
				position = 0;
			}
			
			if (runnableList.size() > 0) {
				Runnable r = runnableList.get(position);
				position ++;
				id = axxThreadPool.invokeLater(r, 0);
			}
			
			// After stop(), the current cycle still dispatches once, but no further cycle is
			// scheduled.
			if (running) {
				axxThreadPool.invokeLater(this, sleepTime);
			}
		}
	}

	static DistributorThreadContainer instance;
	
	public static synchronized DistributorThreadContainer getInstance() {
		if (instance == null) {
			instance = new DistributorThreadContainer();
		}
		return instance;
	}
	
	// Hashmap containing the distribution threads
	HashMap <String, ArrayList<DistributorThread>> distributorMap
		 = new HashMap<String, ArrayList<DistributorThread>>();
	HashMap <String, ArrayList<Queue<Runnable>>> queueListMap
		 = new HashMap<String, ArrayList<Queue<Runnable>>>();

	// Hashmap containing counters for which queue gets the next task
	HashMap <String, Integer> queueCounterMap
		 = new HashMap<String, Integer>();
	
	public DistributorThreadContainer() {
	}
	
	/**
	 * Returns the distributor thread with the given number
	 * of the named distributor type.
	 * @param name name of the distributor type
	 * @param threadNumber index of the thread
	 */
	public DistributorThread getDistributorThread(String name, int threadNumber) {
		ArrayList <DistributorThread> threadList
			= distributorMap.get(name);
		// An unknown name throws NullPointerException. A threadNumber outside 0..numThread-1
		// throws IndexOutOfBoundsException.
		return threadList.get(threadNumber);
	}
	
	public boolean distributorTypeExists(String name) {
		if (distributorMap.get(name) == null) {
			return false;
		}
		return true;
	}
	
	public synchronized void addDistributorType(DistributorThreadConfig config) {
		addDistributorType(config.getTaskName(), config.getInterval(), 
			config.getMinDelay(), config.getNumberOfThreads());
	}
	
	public synchronized void addDistributorType(String name, long interval,
		long minDelay, int numThread) {
		
		// setting a min of one thread ...
		if (numThread < 1) {
			numThread = 1;
		}
		
		// If the type already exists, it is left unchanged and the new settings are ignored.
		if (distributorMap.get(name) == null) {
			// distributorList - contains the list of treads 
			// serving the task currently
			ArrayList <DistributorThread> distributorThreadList
				= new ArrayList<DistributorThread>();
			

			// creates many threads working on a task
			AxxThreadPool axxThreadPool = new AxxThreadPool(name, numThread);
			
			ArrayList <Queue<Runnable>> runnableQueueList = 
				new ArrayList<Queue<Runnable>>(numThread);

			for (int i = 0; i < numThread ; i ++) { 
				LinkedBlockingQueue <Runnable> queue
					= new LinkedBlockingQueue<Runnable>();
				
				runnableQueueList.add(queue);
				
				DistributorThread distThread = new DistributorThread(
					name, queue, interval, minDelay, axxThreadPool);  
				
				distributorThreadList.add(distThread);
					
				// start 1-n threads working on a task ...	
				axxThreadPool.invokeLater(distThread, 2000);	
			}
					
			// addTask requires both the queue list and the counter. These three maps are only
			// filled here, together.
			queueListMap.put(name, runnableQueueList);
			
			distributorMap.put(name, distributorThreadList);	
				
			// Counters for which queue to send the thing to ...
			queueCounterMap.put(name, new Integer(0));
		}
	}

	/**
	 * Adds a task to the next queue of the named distributor type.
	 * @param name
	 * @param interval
	 * @param minDelay
	 * @param numThreads
	 * @param task
	 * @return true=task is added 
	 */
	public synchronized boolean addTask(String name, long interval,
			long minDelay, int numThreads, Runnable task) {
		
		ArrayList <Queue<Runnable>> queueArray = queueListMap.get(name);
		
		Integer counterObj = queueCounterMap.get(name);
		if (queueArray == null || counterObj == null) {
			// no distributor type of that name
			return false;
		}
		int counter = counterObj;
		
		queueArray.get(counter).add(task);
		
		// increase counter ...
		counter ++; 
		if (counter >= queueArray.size()) {
			counter = 0;
		}
		counterObj = new Integer(counter);
		queueCounterMap.put(name, counterObj);
		return true;
	}
	
	/**
	 * Adds a new runnable task to the Distbutionthread.
	 * @param name of distributor thread
	 * @param task - to be performed at an interval 
	 * @return true if task was successfully added
	 */
	public synchronized boolean addTask(String name, Runnable task) {
		ArrayList <Queue<Runnable>> queueArray = queueListMap.get(name);
		
		Integer counterObj = queueCounterMap.get(name);
		
		if (queueArray == null || counterObj == null) {
			// no distributor type of that name
			return false;
		}
		// Round robin across the queues. With 3 queues, tasks go to queues 0, 1, 2, 0 and so on.
		Queue <Runnable> q = queueArray.get(counterObj);
		q.add(task);
		
		counterObj ++;
		
		if (counterObj >= queueArray.size()) {
			counterObj = 0;
		}
		queueCounterMap.put(name, counterObj);
		
		return true;
	}

	/**
	 * Removes a task from the distributor threads of the named type.
	 * @param name
	 * @param task
	 * @return true if the task was removed
	 */
	public boolean removeTask(String name, Runnable task) {
		boolean success = false;

		ArrayList <DistributorThread> distThreadList
			= distributorMap.get(name);
  
		// The search stops at the first thread that removed the task from its list or its queue.
		if (distThreadList != null) {
			for (int i = 0; i < distThreadList.size(); i ++) {
				DistributorThread distThread = distThreadList.get(i);
				success = distThread.remove(task) || distThread.taskQueue.remove(task);
				
				if (success) {
					return success;
				}
			}
		}
		
		return success;
	}
	
}
