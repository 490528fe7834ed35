package com.alvitra.ds.stable.lists;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Iterable whose elements can be read as primitive floats through FloatIterator, so callers can
 * avoid boxing each element.
 */
public interface FloatIterable extends Iterable<Float> {

    /**
     * @return the iterator of elements in this collection of the type specified
     */
    @Override
    FloatIterator iterator();

    /**
     * Performs the given action for each float/Float element
     * until all elements have been processed or the action throws an exception.
     *
     * @param action The action to be performed for each element
     */
    default void forEach(final FloatConsumer action) {
        // Rejects a null action before any element is read.
        Objects.requireNonNull(action);
        FloatIterator iterator = iterator();
        while(iterator.hasNext()) {
            // nextFloat hands the value over unboxed.
            action.accept(iterator.nextFloat());
        }
    }
    /**
     * @deprecated Please use {@link #forEach(FloatConsumer)} if the elements are float types instead.
     * Doing so avoids the overhead of boxing and unboxing elements.
     * In the event that you cannot modify the elements being iterated,
     * use {@link java.lang.Iterable#forEach(java.util.function.Consumer)} instead.
     * Behavior is identical; however, the implementation may be more efficient.
     *
     */
    @Deprecated
    @Override
    default void forEach(final Consumer<? super Float> action) {
        // The lambda wrapper is never null, so a null action only fails when the first element is
        // passed to it. If there are no elements, nothing throws.
        forEach((FloatConsumer) key -> action.accept(key));
    }
}
