/*
 * Generic contract for objects that produce a value of type T through build().
 */
package com.welnemex.application.chroma.datamodel;

public interface Buildable<T> {

    public T build();
}
