/*
 * Builds command results by asking the Spring context for a fresh prototype CommandResult, then
 * setting the message and either the data or the error; the field not passed stays null.
 */
package com.peldavo.command;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class CommandResultFactory {

    private final ApplicationContext context;


    @Autowired
    public CommandResultFactory(ApplicationContext context) {
        this.context = context;
    }


    public <T> CommandResult<T> getCommandResult(String message, T data) {

        // The raw CommandResult bean is used as CommandResult<T> through an unchecked conversion.
        CommandResult<T> result = context.getBean(CommandResult.class);

        result.setMessage(message);
        result.setData(data);

        return result;

    }



    public <T> CommandResult<T> getCommandResult(String message, Throwable error) {

        CommandResult<T> result = context.getBean(CommandResult.class);

        result.setMessage(message);
        result.setError(error);

        return result;

    }

}
