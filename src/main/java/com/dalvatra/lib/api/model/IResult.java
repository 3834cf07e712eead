/*
 * A result that carries its own code and message beside the value.
 */
package com.dalvatra.lib.api.model;

public interface IResult<T> {
    int code();

    String message();

    T getResult();

    void setResult(T result);
}
