package me.altedor.tools;

import java.util.List;

public final class Sequence {

    public interface ItemAction<T> {
        void on(T item, int index);
    }

    /**
     * Calls action for each item of list in order, with its index.
     */
    public static <T> void doOn(List<T> list, ItemAction<T> action) {
        for (int i = 0; i < list.size(); i++) {
            action.on(list.get(i), i);
        }
    }
}
