/*
 * Prints help for the h, help and ? commands by handing every processor registered in the
 * CliManager singleton to a new CliHelpFormatter. It takes no argument and needs no connection.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliHelpFormatter;
import cn.jalrenia.cdc.cli.CliManager;
import cn.jalrenia.cdc.cli.CliProcessor;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 描述：帮助说明
 *
 */
public class HelpCliProcessor implements CliProcessor {
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;

        {
            add("h");
            add("help");
            add("?");
        }
    };

    @Override
    public Collection<String> getOptionNames() {
        return OPTIONS_NAMES;
    }

    @Override
    public boolean hasArgs() {
        return false;
    }

    @Override
    public String getDescription() {
        return "帮助说明";
    }

    @Override
    public int getOrder() {
        // 99 puts help after every other processor except exit, whose order is 100.
        return 99;
    }

    @Override
    public boolean process(String optionValue) {
        // A new formatter is built on each call, and the processor list is read at that moment
        // rather than cached here.
        new CliHelpFormatter().printHelp(CliManager.getInstance().getProcessors());
        return true;
    }

    @Override
    public void validOptionValue(String optionValue) {

    }

}
