package com.alvitra.ds.stable.lists;

/**
 * Action performed on a single primitive float value.
 */
@FunctionalInterface
public interface FloatConsumer {

    void accept(float value);
}
