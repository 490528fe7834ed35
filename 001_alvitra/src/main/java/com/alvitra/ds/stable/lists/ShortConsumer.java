package com.alvitra.ds.stable.lists;

/**
 * Action performed on a single primitive short value.
 */
@FunctionalInterface
public interface ShortConsumer {

    void accept(short value);
}
