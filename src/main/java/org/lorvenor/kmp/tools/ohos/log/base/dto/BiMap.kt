/*
 * Keeps two maps so a pair can be found by key or by value; put writes both, but each clear method
 * empties only its own side.
 */
package org.lorvenor.kmp.tools.ohos.log.base.dto

internal class BiMap<K, V> {
    private val keyToValue = mutableMapOf<K, V>()
    private val valueToKey = mutableMapOf<V, K>()

    fun put(key: K, value: V) {
        keyToValue[key] = value
        valueToKey[value] = key
    }

    /**
     * Returns the backing map itself, so later puts and clears show through.
     */
    fun getKeyMap(): Map<K, V> {
        return keyToValue
    }

    fun getByKey(key: K): V? {
        return keyToValue[key]
    }

    fun clearKeyMap() {
        keyToValue.clear()
    }

    fun getValueMap(): Map<V, K> {
        return valueToKey
    }

    fun getByValue(value: V): K? {
        return valueToKey[value]
    }

    fun clearValueMap() {
        valueToKey.clear()
    }
}
