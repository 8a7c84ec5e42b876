/*
 * Keeps a running total of the sizes reported to it. Every allocate that leaves the total above
 * the runtime's free memory makes each registered cache drop its unused scripts.
 */
package unnamed;

// Keeps a running estimate of what the scripts hold; past what the runtime has free, the caches
// drop their unused scripts.
public final class MemoryMonitor {
	private static final ObjectList caches = new ObjectList();
	private static int used;

	public static void register(ScriptCache cache) {
		caches.add(cache);
	}

	public static void allocate(int amount) {
		used += amount;
		if (used > Runtime.getRuntime().freeMemory()) {
			for (int i = 0; i < caches.size(); ++i) {
				((ScriptCache)caches.get(i)).dropUnused();
			}
		}
	}

	public static void release(int amount) {
		used -= amount;
	}
}
