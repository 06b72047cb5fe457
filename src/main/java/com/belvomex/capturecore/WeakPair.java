package com.belvomex.capturecore;

import java.lang.ref.WeakReference;

/**
 * this class aims to wrap a weak reference to object in a pair
 * So that the pair will be garbage collected once the parent object
 * is garbage collected
 * @param <K> class of the key
 * @param <V> class of the value inside the weakReference
 */
public class WeakPair<K,V>
{
    /**
     * The key is held strongly and must not reference the value, or the value can never be
     * collected.
     */
    final public K key;
    final public WeakReference<V> value;

    /**
     * create a pair value out of that weak reference
     * @param key   key should not be linked to the weak value unless the key does not serve any purpose
     *              if any reference to the key exists the value remains referenced thus cannot be
     *              garbage collected
     * @param value the value to hold by a weak reference
     */
    public WeakPair(final K key, final V value)
    {
        this.key = key;
        // value.get() returns null once the value is collected, and the pair itself stays valid.
        this.value = new WeakReference<>( value);
    }
}
