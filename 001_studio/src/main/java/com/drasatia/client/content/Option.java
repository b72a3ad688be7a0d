package com.drasatia.client.content;

/**
 * The answer to a conditional read: either what the caller has is still valid, or some new value.
 */
public class Option<T> {

    private final T mValue;

    private Option(T pValue) {
        mValue = pValue;
    }

    /**
     * @return the answer "unchanged".
     */
    public static <T> Option<T> valid() {
        // A null value stands for "unchanged".
        return new Option<T>(null);
    }

    public static <T> Option<T> of(T pValue) {
        return new Option<T>(pValue);
    }

    /**
     * @return whether what the caller has is still valid (there is no new value).
     */
    public boolean isValid() {
        // of(null) also counts as valid, so a new value of null cannot be told apart from
        // "unchanged".
        return mValue == null;
    }

    public T some() {
        return mValue;
    }
}
