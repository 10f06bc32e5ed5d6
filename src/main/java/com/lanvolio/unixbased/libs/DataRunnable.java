/*
 * Abstract Runnable carrying either one value or an array of values for its subclass's run.
 */
package com.lanvolio.unixbased.libs;

public abstract class DataRunnable<T> implements Runnable {
    protected T[] datas = null;
    protected T data = null;

    @SafeVarargs
    public DataRunnable(T... datas) {
        this.datas = datas;
    }

    public DataRunnable(T data) {
        this.data = data;
    }
}
