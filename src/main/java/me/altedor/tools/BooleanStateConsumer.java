/*
 * A callback that receives a single boolean state value.
 */
package me.altedor.tools;

public interface BooleanStateConsumer {
    void accept(boolean state);
}
