/*
 * Keeps a bounded, thread-safe mapping from frame id to a positive timestamp in microseconds, and
 * counts lookups that hit or miss. Once more than capacity entries are held, the oldest entry is
 * evicted.
 */
package com.garvano.stereo

class FrameTriggerIndex(
    private val capacity: Int = CAPACITY
) {
    companion object {
        const val ABSENT: Long = -1L

        private const val CAPACITY: Int = 4096
    }

    @Volatile
    var hits: Long = 0
        private set
    @Volatile
    var misses: Long = 0
        private set
    @Volatile
    var recorded: Long = 0
        private set

    /**
     * Access order is false, so eviction drops the earliest inserted id rather than the least
     * recently read one, and get does not refresh an entry.
     */
    private val map = object : LinkedHashMap<Long, Long>(
        1024, 0.75f, false
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Long>?): Boolean {
            return size > capacity
        }
    }

    @Synchronized
    fun put(frameId: Long, framePtsUs: Long) {
        if (frameId < 0 || framePtsUs <= 0L) return
        // The first value recorded for an id is kept, and repeats are neither stored nor counted.
        if (map.containsKey(frameId)) return
        map[frameId] = framePtsUs
        recorded++
    }

    @Synchronized
    fun get(frameId: Long): Long {
        if (frameId < 0) return ABSENT
        val v = map[frameId]
        if (v == null) misses++ else hits++
        return v ?: ABSENT
    }

    @Synchronized
    fun clear() {
        // The hit, miss and recorded counters are left as they are.
        map.clear()
    }
}
