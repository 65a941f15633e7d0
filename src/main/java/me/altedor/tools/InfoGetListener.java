/*
 * A callback that receives one fetched info value of type T.
 */
package me.altedor.tools;

public interface InfoGetListener<T> {
    void onGet(T info);
}
