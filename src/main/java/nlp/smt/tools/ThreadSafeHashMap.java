package nlp.smt.tools;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backed by a ConcurrentHashMap, so every method is safe to call from several threads; keySet and
 * values return live views of the map.
 */
public class ThreadSafeHashMap<KEY, VALUE> {

	private Map<KEY, VALUE> map = new ConcurrentHashMap<KEY, VALUE>();

	public void put(KEY k, VALUE v) {
		synchronized (map) {
			map.put(k, v);
		}
	}

	public VALUE get(KEY k) {
		return map.get(k);
	}

	public boolean contains(KEY k) {
		return map.containsKey(k);
	}

	public VALUE remove(KEY k){
		return map.remove(k);
	}

	public int size() {
		return map.size();
	}

	public Set<KEY> keySet() {
		return map.keySet();
	}

	public Collection<VALUE> values() {
		return map.values();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
}
