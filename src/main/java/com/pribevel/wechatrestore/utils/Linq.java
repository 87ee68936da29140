/*
 * Wraps an Iterable for chained queries. of starts a chain, where filters into a new list at once,
 * and all, toList and stringJoin end it by walking the items.
 */
package com.pribevel.wechatrestore.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class Linq<T> {
    private final Iterable<T> items;

    private Linq(Iterable<T> items) {
        this.items = items;
    }

    public static <T> Linq<T> of(T[] items) {
        // Arrays.asList gives a view of the array, so writes to the array show through.
        return new Linq<>(Arrays.asList(items));
    }

    public static <T> Linq<T> of(Iterable<T> items) {
        return new Linq<>(items);
    }

    /**
     * Stops at the first failing item; an empty sequence gives true.
     */
    public boolean all(Predicate<T> predicate) {
        for (T t : items) {
            if (!predicate.test(t)) {
                return false;
            }
        }
        return true;
    }

    public Linq<T> where(Predicate<T> predicate) {
        // Eager: the matches are copied now, so later changes to the source do not reach the
        // result.
        List<T> result = new ArrayList<>();
        for (T t : items) {
            if (predicate.test(t)) {
                result.add(t);
            }
        }
        return new Linq<>(result);
    }

    public List<T> toList() {
        List<T> result = new ArrayList<>();
        for (T t : items) {
            result.add(t);
        }
        return result;
    }

    public String stringJoin(String separator, Function<T, String> selector) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T t : items) {
            // The separator goes before every item but the first, so no items give an empty
            // string.
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(selector.apply(t));
        }
        return sb.toString();
    }
}
