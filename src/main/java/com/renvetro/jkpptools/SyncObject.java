/*
 * Holds one value, read and written under this instance's lock.
 */
package com.renvetro.jkpptools;

public class SyncObject<T> {
    private T _object = null;

    public synchronized T get() {
        return _object;
    }

    public synchronized void set(T object) {
        _object = object;
    }
}
