package com.alvitra.ds.stable.lists;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Iterable whose elements can be read as primitive shorts through ShortIterator, so callers can
 * avoid boxing each element.
 */
public interface ShortIterable extends Iterable<Short> {

    /**
     * @return the iterator of elements in this collection of the type specified
     */
    @Override
    ShortIterator iterator();

    /**
     * Performs the given action for each short/Short element
     * until all elements have been processed or the action throws an exception.
     *
     * @param action The action to be performed for each element
     */
    default void forEach(final ShortConsumer action) {
        // Rejects a null action before any element is read.
        Objects.requireNonNull(action);
        ShortIterator iterator = iterator();
        while(iterator.hasNext()) {
            // nextShort hands the value over unboxed.
            action.accept(iterator.nextShort());
        }
    }
    /**
     * @deprecated Please use {@link #forEach(ShortConsumer)} if the elements are short types instead.
     * Doing so avoids the overhead of boxing and unboxing elements.
     * In the event that you cannot modify the elements being iterated,
     * use {@link java.lang.Iterable#forEach(java.util.function.Consumer)} instead.
     * Behavior is identical; however, the implementation may be more efficient.
     *
     */
    @Deprecated
    @Override
    default void forEach(final Consumer<? super Short> action) {
        // The method reference is evaluated here, so a null action throws at once. Every element
        // is boxed again for the Consumer.
        forEach((ShortConsumer) action::accept);
    }
}
