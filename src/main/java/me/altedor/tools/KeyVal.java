/*
 * Holds one key and its value in two final fields.
 */
package me.altedor.tools;

public class KeyVal<K, V> {
    public final K key;
    public final V value;

    public KeyVal(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
