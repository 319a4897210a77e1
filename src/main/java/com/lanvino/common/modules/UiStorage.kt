package com.lanvino.common.modules

/**
 * Values that screens keep across their recreation (e.g. a back stack), by key, for the life of
 * the process.
 */
class UiStorage {

    private val values = HashMap<String, Any?>()

    @Synchronized
    fun save(key: String, value: Any?) {
        values[key] = value
    }

    /** The value saved under the key, or null. */
    @Synchronized
    fun restore(key: String): Any? = values[key]

    @Synchronized
    fun clear(key: String) {
        values.remove(key)
    }
}
