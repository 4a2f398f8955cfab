// Stand-in for an obfuscated function interface of outside code (RxJava's Function).
package uk;

public interface f_2<T, R> {
    R apply(T item);
}
