/*
 * Invoker that passes start, subscribeCommand and close on to each added invoker in the order
 * added, while help comes from one chosen help printer only. With no help printer set, both
 * getHelp methods return an empty string; with no invokers added, the pass-on methods do nothing.
 */
package com.peldavo.command;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class InvokerGroup implements Invoker {


    private final List<Invoker> invokers;

    /**
     * Used only for help; it need not be one of the added invokers.
     */
    private Invoker helpPrinter;


    public InvokerGroup() {

        invokers = new ArrayList<>();

    }


    public void addInvoker(Invoker invoker) {

        invokers.add(invoker);

    }


    public void setHelpPrinter(Invoker helpPrinter) {
        this.helpPrinter = helpPrinter;
    }


    @Override
    public void start() {

        for (Invoker invoker : invokers) {

            invoker.start();

        }

    }


    @Override
    public void subscribeCommand(Command command) {

        for (Invoker invoker : invokers) {

            // Each invoker receives the same command instance.
            invoker.subscribeCommand(command);

        }

    }


    @Override
    public void close() {

        for (Invoker invoker : invokers) {

            // An exception from one invoker leaves the invokers after it unclosed.
            invoker.close();

        }

    }


    @Override
    public String getHelp() {

        if (helpPrinter == null) {
            return "";
        }

        return helpPrinter.getHelp();

    }


    @Override
    public String getHelp(String commandName) {

        if (helpPrinter == null) {
            return "";
        }

        return helpPrinter.getHelp(commandName);

    }



}
