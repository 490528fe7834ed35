package com.alvitra.ds.stable.lists;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Iterable whose elements can be read as primitive booleans through BooleanIterator, so callers
 * can avoid boxing each element.
 */
public interface BooleanIterable extends Iterable<Boolean> {

    /**
     * @return the boolean iterator of this type
     */
    @Override
    BooleanIterator iterator();

    /**
     * Performs the given action for each boolean element until all elements have been processed or the action throws an exception.
     *
     * @param action The action to be performed for each element
     */
    default void forEach(final BooleanConsumer action) {
        // Fails on a null action before the iterator is created, even when there are no elements.
        Objects.requireNonNull(action);
        BooleanIterator iterator = iterator();
        while(iterator.hasNext()) {
            // nextBoolean keeps the element unboxed all the way to the consumer.
            action.accept(iterator.nextBoolean());
        }
    }

    /**
     * @deprecated We encourage using {@link #forEach(BooleanConsumer)} if the elements being iterated ar boolean types.
     * Doing so avoids the boxing costs. If you cannot modify the iterated type, we suggest using {@link java.lang.Iterable#forEach(java.util.function.Consumer)})}.
     * Behavior is identical; however, the implementation may be more efficient.
     *
     */
    @Deprecated
    @Override
    default void forEach(final Consumer<? super Boolean> action) {
        // The method reference is evaluated here, so a null action throws at once. Every element
        // is boxed again for the Consumer.
        forEach((BooleanConsumer)action::accept);
    }
}
