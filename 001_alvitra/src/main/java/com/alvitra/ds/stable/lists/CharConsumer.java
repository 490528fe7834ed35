package com.alvitra.ds.stable.lists;

/**
 * Action performed on a single primitive char value.
 */
@FunctionalInterface
public interface CharConsumer {

    void accept(char value);
}
