package com.alvitra.lib.utils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together. The fields are public and their names are part of the serialized
 * form of the "pair" semantic type.
 */
public class Pair<A, B> implements Serializable
{
    public A first;

    public B second;

    /**
     * Used by the serializers, which set the fields afterwards.
     */
    private Pair(){}

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second)
    {
        return new Pair<>(first, second);
    }

    /**
     * Two pairs are equal when both of their values are equal.
     */
    @Override
    public boolean equals(Object object)
    {
        return this == object || (object instanceof Pair
                && Objects.equals(first, ((Pair<?, ?>) object).first)
                && Objects.equals(second, ((Pair<?, ?>) object).second));
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, second);
    }
}
