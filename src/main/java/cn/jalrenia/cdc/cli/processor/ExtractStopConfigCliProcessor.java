/*
 * Handles the stop command. It looks up the extract whose id equals the argument in the running
 * info fetched from the connected management client, and stops that extract only when it reports
 * itself running. The client comes from the shared CliVariable singleton, so a connection must
 * already exist; otherwise only a notice is printed.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractInfo;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 描述：停止抽取实例，通过值指定抽取实例ID
 *
 */
public class ExtractStopConfigCliProcessor implements CliProcessor {
    /**
     * Names that select this processor, kept in insertion order by the LinkedHashSet. The
     * anonymous subclass fills the set in an instance initializer and declares a serialVersionUID
     * because LinkedHashSet is Serializable.
     */
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;
        {
            add("stop");
        }
    };

    @Override
    public Collection<String> getOptionNames() {
        return OPTIONS_NAMES;
    }

    @Override
    public boolean hasArgs() {
        return true;
    }

    @Override
    public String getDescription() {
        return "根据抽取实例ID停止抽取实例，<args>参数值填写“抽取实例Id(ExtractId)”，例如：stop oracle";
    }

    @Override
    public int getOrder() {
        return 9;
    }

    @Override
    public boolean process(String optionValue) {
        CliVariable cvar = CliVariable.getInstance();
        JMXCDCClient deClient = cvar.getExtractClient();
        if (deClient != null) {
            ExtractInfo target = null;
            // Running info is fetched fresh on each call. The first extract whose id matches
            // exactly, case included, wins. For a null or empty list the target stays null and the
            // not-found message is printed.
            List<ExtractInfo> extractInfos = deClient.getCDCServerRunningInfo().getExtractServerInfo().getExtracts();
            if (extractInfos != null && !extractInfos.isEmpty()) {
                for (ExtractInfo ei : extractInfos) {
                    if (optionValue.equals(ei.getId())) {
                        target = ei;
                        break;
                    }
                }
            }
            if (target != null) {
                // A stopped extract is reported rather than stopped again. stopExtract is not
                // wrapped in a try here, so an exception from it leaves the method before the
                // success line and the trailing blank line.
                if (target.isRunning()) {
                    deClient.stopExtract(optionValue);
                    CliOutput.printInfo("停止抽取实例成功");
                } else {
                    CliOutput.printInfo(new StringBuilder("抽取实例[").append(target.getId()).append("]已停止").toString());
                }
            } else {
                CliOutput.printInfo(new StringBuilder("未找到id为[").append(optionValue).append("]的抽取实例").toString());
            }
        } else {
            CliOutput.printInfo("尚未连接CDCServer");
        }
        CliOutput.println();
        return true;
    }

    @Override
    public void validOptionValue(String optionValue) {

    }
}
