/*
 * Holds a command's outcome: a message plus data or an error. Being prototype-scoped, each getBean
 * call gives a new instance, and its package-private setters are filled in by
 * CommandResultFactory.
 */
package com.peldavo.command;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CommandResult<T> {

    private String message;

    private Throwable error;

    private T data;


    public String getMessage() {
        return message;
    }


    void setMessage(String message) {
        this.message = message;
    }


    public Throwable getError() {
        return error;
    }

    void setError(Throwable error) {
        this.error = error;
    }


    public T getData() {
        return data;
    }


    void setData(T data) {
        this.data = data;
    }

}
