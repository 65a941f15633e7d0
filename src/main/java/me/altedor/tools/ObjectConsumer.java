package me.altedor.tools;

public interface ObjectConsumer<T> {
    void accept(T object);
}
