package com.alvitra.ds.stable.lists;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Iterable whose elements can be read as primitive ints through IntIterator, so callers can avoid
 * boxing each element.
 */
public interface IntIterable extends Iterable<Integer> {

    /**
     * @return the iterator of elements in this collection of the type specified
     */
    @Override
    IntIterator iterator();

    /**
     * Performs the given action for each integer/Integer element
     * until all elements have been processed or the action throws an exception.
     *
     * @param action The action to be performed for each element
     */
    default void forEach(final IntConsumer action) {
        // Rejects a null action before any element is read.
        Objects.requireNonNull(action);
        IntIterator iterator = iterator();
        while(iterator.hasNext()) {
            // nextInt hands the value over unboxed.
            action.accept(iterator.nextInt());
        }
    }
    /**
     * @deprecated Please use {@link #forEach(IntConsumer)} if the elements are int types instead.
     * Doing so avoids the overhead of boxing and unboxing elements.
     * In the event that you cannot modify the elements being iterated,
     * use {@link java.lang.Iterable#forEach(java.util.function.Consumer)} instead.
     * Behavior is identical; however, the implementation may be more efficient.
     *
     */
    @Deprecated
    @Override
    default void forEach(final Consumer<? super Integer> action) {
        // The method reference is evaluated here, so a null action throws at once. Every element
        // is boxed again for the Consumer.
        forEach((IntConsumer) action::accept);
    }
}
