package com.alvitra.ds.stable.lists;

/**
 * Action performed on a single primitive boolean value.
 */
@FunctionalInterface
public interface BooleanConsumer {

    void accept(boolean value);
}
