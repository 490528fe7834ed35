package com.alvitra.ds.stable.lists;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Iterable whose elements can be read as primitive longs through LongIterator, so callers can
 * avoid boxing each element.
 */
public interface LongIterable extends Iterable<Long> {

    /**
     * @return the iterator of elements in this collection of the type specified
     */
    @Override
    LongIterator iterator();

    /**
     * Performs the given action for each long/Long element
     * until all elements have been processed or the action throws an exception.
     *
     * @param action The action to be performed for each element
     */
    default void forEach(final LongConsumer action) {
        // Rejects a null action before any element is read.
        Objects.requireNonNull(action);
        LongIterator iterator = iterator();
        while(iterator.hasNext()) {
            // nextLong hands the value over unboxed.
            action.accept(iterator.nextLong());
        }
    }
    /**
     * @deprecated Please use {@link #forEach(LongConsumer)} if the elements are long types instead.
     * Doing so avoids the overhead of boxing and unboxing elements.
     * In the event that you cannot modify the elements being iterated,
     * use {@link java.lang.Iterable#forEach(java.util.function.Consumer)} instead.
     * Behavior is identical; however, the implementation may be more efficient.
     *
     */
    @Deprecated
    @Override
    default void forEach(final Consumer<? super Long> action) {
        // The method reference is evaluated here, so a null action throws at once. Every element
        // is boxed again for the Consumer.
        forEach((LongConsumer) action::accept);
    }
}
