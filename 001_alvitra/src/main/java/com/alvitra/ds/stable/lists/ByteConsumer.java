package com.alvitra.ds.stable.lists;

/**
 * Action performed on a single primitive byte value.
 */
@FunctionalInterface
public interface ByteConsumer {

    void accept(byte value);
}
