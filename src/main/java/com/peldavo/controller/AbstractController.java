/*
 * Lets REST controllers run a named command and turn its outcome into an ApiResponse subtype. The
 * caller passes a command code, a mapping function and string arguments. The command's result, or
 * an error result built from a thrown exception, goes to that function together with a status
 * code.
 */
package com.peldavo.controller;

import com.peldavo.command.AbstractInvoker;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.entity.ApiResponse;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract controller that has helper method
 * for executing commands
 *
 */
public abstract class AbstractController extends AbstractInvoker {

    private final static Logger logger = LoggerFactory.getLogger(AbstractController.class);

    private final CommandResultFactory resultFactory;

    protected AbstractController(final CommandResultFactory resultFactory) {
        this.resultFactory = resultFactory;
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getHelp(final String commandName) {
        return getHelp();
    }

    /**
     * The status depends only on the result's error: a non-null error gives ERROR (200) and a null
     * error gives OK (100), whatever the data holds.
     */
    protected <T extends ApiResponse, E> T invokeCommand(final String cmdCode,
                                                         final BiFunction<Integer, CommandResult<E>, T> responseGenerator,
                                                         final String ... cmdArgs) {
        try {
            final CommandResult<E> result = invokeCommand(getCommand(cmdCode), "", cmdArgs);
            if (result.getError() != null)
                return responseGenerator.apply(ApiResponse.ERROR, result);
            else
                return responseGenerator.apply(ApiResponse.OK, result);
        } catch (Exception e) {
            // Exceptions from the command lookup, the command itself or the generator all end
            // here, so a generator that threw inside the try runs a second time with an error
            // result.
            return responseGenerator.apply(
                    ApiResponse.ERROR,
                    this.resultFactory.getCommandResult("Execution error!", e)
            );
        }
    }

    public void start() {
        logger.info("Starting [{}]...", getClass().getName());
    }

}
