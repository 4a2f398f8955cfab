// Stand-in for an obfuscated predicate interface of outside code (RxJava's Predicate).
package uk;

public interface h_2<T> {
    boolean test(T item);
}
