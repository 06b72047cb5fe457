/*
 * Holds one possibly-null value, with null meaning empty. get throws NoSuchElementException when
 * empty, and orElse substitutes a fallback. Equality and hash code follow the held value, so two
 * empty instances are equal.
 */
package com.belvomex.utils;

import java.util.NoSuchElementException;

/**
 * This is a Java Optional substitute class.
 * @param <T> Type of stored value
 */
public class Optional<T> {

    private final T value;

    /**
     * Accepts null, giving the same empty state as empty().
     */
    public Optional(T value){
        this.value = value;
    }

    public static<T> Optional<T> empty(){
        return new Optional<T>(null);
    }

    public static<T> Optional<T> of(T value){
        // getClass throws NullPointerException for a null value, so of never builds an empty
        // instance.
        value.getClass();
        return ofNullable(value);
    }

    public static<T> Optional<T> ofNullable(T value){
        return new Optional<>(value);
    }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        // Only instances of exactly the same class compare equal, so a subclass instance never
        // equals this one.
        if((o == null ) || (getClass() != o.getClass()))
            return false;
        Optional<?> optional = (Optional<?>) o;
        return (value != null) ? (value.equals(optional.value)) :
               ((optional.value == null));
    }

    public T get(){
        if(value == null)
        {
            throw new NoSuchElementException("Optional does not have a value");
        }
        return value;
    }

    @Override
    public int hashCode(){
        return value != null ? value.hashCode() : 0;
    }

    public boolean isPresent(){
        return value != null;
    }

    public T orElse(T other)
    {
        return isPresent() ? get() : other;
    }
}
