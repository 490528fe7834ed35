package com.alvitra.ds.stable.lists;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Iterable whose elements can be read as primitive bytes through ByteIterator, so callers can
 * avoid boxing each element.
 */
public interface ByteIterable extends Iterable<Byte> {
    /**
     * @return the iterator of elements in this collection of the iterable type specified
     */
    @Override
    ByteIterator iterator();

    /**
     * Performs the given action for each byte/Byte element
     * until all elements have been processed or the action throws an exception.
     *
     * @param action The action to be performed for each element
     */
    default void forEach(final ByteConsumer action) {
        // Rejects a null action before any element is read.
        Objects.requireNonNull(action);
        ByteIterator iterator = iterator();
        while(iterator.hasNext()) {
            // nextByte hands the value over unboxed.
            action.accept(iterator.nextByte());
        }
    }
    /**
     * @deprecated Please use {@link #forEach(ByteConsumer)} if the elements are byte types instead.
     * Doing so avoids the overhead of boxing and unboxing elements.
     * In the event that you cannot modify the elements being iterated,
     * use {@link java.lang.Iterable#forEach(java.util.function.Consumer)} instead.
     * Behavior is identical; however, the implementation may be more efficient.
     *
     */
    @Deprecated
    @Override
    default void forEach(final Consumer<? super Byte> action) {
        // The lambda wrapper is never null, so a null action only fails when the first element is
        // passed to it. If there are no elements, nothing throws.
        forEach((ByteConsumer) key -> action.accept(key));
    }
}
