package common.api.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A pool of idle objects, safe across threads. get() takes an idle object or makes a new one.
 */
public class NObjectPool<V> {
	private final NCreateFunction<V> createFunction;
	private final Deque<V> idle = new ArrayDeque<V>();
	private int maxSize;

	public NObjectPool(NCreateFunction<V> createFunction, int maxSize) {
		this.createFunction = createFunction;
		this.maxSize = maxSize;
	}

	/**
	 * An idle object, else a new one from the create function, which may give null.
	 */
	public V get() {
		synchronized (this) {
			if (!idle.isEmpty()) {
				return idle.pop();
			}
		}
		return createFunction.create();
	}

	/**
	 * Keeps the object idle while fewer than maxSize are.
	 */
	public synchronized void free(V object) {
		if (idle.size() < maxSize) {
			idle.push(object);
		}
	}

	/**
	 * Hands over the idle objects and leaves none.
	 */
	public synchronized List<V> takeIdle() {
		List<V> objects = new ArrayList<V>(idle);
		idle.clear();
		return objects;
	}

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
