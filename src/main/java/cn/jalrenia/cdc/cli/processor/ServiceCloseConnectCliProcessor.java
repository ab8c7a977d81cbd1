/*
 * Handles sclose by disconnecting the data-service client held in the CliVariable singleton and
 * clearing that slot, so later commands see no connection. With no client stored it only prints a
 * notice.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliParser;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 描述：关闭与CDCDataService服务端连接命令
 *
 */
public class ServiceCloseConnectCliProcessor implements CliProcessor {
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;

        {
            add("sclose");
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
        return "断开数据服务";
    }

    @Override
    public int getOrder() {
        return 15;
    }

    @Override
    public boolean process(String optionValue) {
        CliVariable cvar = CliVariable.getInstance();
        DataServiceClient sdClient = cvar.getDataServiceClient();
        if (sdClient != null) {
            String message;
            try {
                // The host-and-port text is built from the client before disconnect runs. If
                // building it or disconnect throws, setDataServiceClient(null) is skipped and the
                // client stays stored, and the error message and the exception are written
                // instead.
                message = new StringBuilder("关闭数据服务连接[").append(CliParser.getHostAndPort(sdClient)).append("]成功").toString();
                sdClient.disconnect();
                cvar.setDataServiceClient(null);
                CliOutput.printInfo(message);
            } catch (Exception e) {
                CliOutput.printError(new StringBuilder("关闭数据服务连接失败：").append(e.getMessage()).toString());
                CliOutput.writeError(e);
            }
        } else {
            CliOutput.printInfo("尚未连接数据服务");
        }
        CliOutput.println();
        // Returns true on every path, failure included.
        return true;
    }

    @Override
    public void validOptionValue(String optionValue) {

    }
}
