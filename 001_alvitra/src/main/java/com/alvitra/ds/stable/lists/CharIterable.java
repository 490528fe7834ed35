package com.alvitra.ds.stable.lists;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Iterable whose elements can be read as primitive chars through CharIterator, so callers can
 * avoid boxing each element.
 */
public interface CharIterable extends Iterable<Character> {

    /**
     * @return the iterator of elements in this collection of the iterable type specified
     */
    @Override
    CharIterator iterator();

    /**
     * Performs the given action for each character/Character element
     * until all elements have been processed or the action throws an exception.
     *
     * @param action The action to be performed for each element
     */
    default void forEach(final CharConsumer action) {
        // Rejects a null action before any element is read.
        Objects.requireNonNull(action);
        CharIterator iterator = iterator();
        while(iterator.hasNext()) {
            // nextChar hands the value over unboxed.
            action.accept(iterator.nextChar());
        }
    }
    /**
     * @deprecated Please use {@link #forEach(CharConsumer)} if the elements are char types instead.
     * Doing so avoids the overhead of boxing and unboxing elements.
     * In the event that you cannot modify the elements being iterated,
     * use {@link java.lang.Iterable#forEach(java.util.function.Consumer)} instead.
     * Behavior is identical; however, the implementation may be more efficient.
     *
     */
    @Deprecated
    @Override
    default void forEach(final Consumer<? super Character> action) {
        // The lambda wrapper is never null, so a null action only fails when the first element is
        // passed to it. If there are no elements, nothing throws.
        forEach((CharConsumer) key -> action.accept(key));
    }
}
