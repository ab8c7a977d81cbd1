/*
 * Turns the shared config dialog into the "addconf" command: insert mode makes step 1 refuse
 * existing ids, and the finished config is sent to the server with addExtract. Success or failure
 * is reported on the console.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ExtractAddConfigCliProcessor extends ExtractAbstractConfigCliProcessor {
    /**
     * Filled by double-brace initialisation, which creates an anonymous LinkedHashSet subclass;
     * that subclass is why it declares a serialVersionUID.
     */
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;

        {
            add("addconf");
        }
    };


    @Override
    public Collection<String> getOptionNames() {
        // Returns the shared static set itself, not a copy.
        return OPTIONS_NAMES;
    }


    @Override
    public String getDescription() {
        return "增加抽取配置，输入命令后请按照步骤完成操作";
    }


    @Override
    public int getOrder() {
        return 5;
    }


    @Override
    public AbstractConfigType getType() {
        return AbstractConfigType.insert;
    }


    @Override
    public void subProcess(ExtractConfig config, JMXCDCClient client, String optionValue) {
        try {
            // Only CDCException is handled here; any other exception goes back to process, which
            // prints and logs it.
            client.addExtract(config);
            CliOutput.printInfo("增加抽取配置成功");
        } catch (CDCException e) {
            CliOutput.printError("增加抽取配置失败：" + e.getMessage());
            CliOutput.writeError(e);
        }
    }
}
