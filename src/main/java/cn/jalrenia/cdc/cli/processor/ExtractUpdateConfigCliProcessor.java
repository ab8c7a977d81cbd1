/*
 * Implements the updateconf command on top of ExtractAbstractConfigCliProcessor. getType reports
 * the update kind, and subProcess receives an ExtractConfig together with the management client
 * and sends the config to updateExtract.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 描述：更新抽取配置
 *
 */
public class ExtractUpdateConfigCliProcessor extends ExtractAbstractConfigCliProcessor {
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;

        {
            add("updateconf");
        }
    };

    @Override
    public Collection<String> getOptionNames() {
        return OPTIONS_NAMES;
    }

    @Override
    public String getDescription() {
        return "更新抽取配置，输入命令后请按照步骤完成操作";
    }

    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    public AbstractConfigType getType() {
        return AbstractConfigType.update;
    }

    @Override
    public void subProcess(ExtractConfig config, JMXCDCClient client, String optionValue) {
        // Only CDCException is caught: its message goes to the console through printError and the
        // exception itself is passed to writeError. The optionValue parameter is not used here.
        try {
            client.updateExtract(config);
            CliOutput.printInfo("更新抽取配置成功");
        } catch (CDCException e) {
            CliOutput.printError(new StringBuilder("更新抽取配置失败：").append(e.getMessage()).toString());
            CliOutput.writeError(e);
        }
    }
}
