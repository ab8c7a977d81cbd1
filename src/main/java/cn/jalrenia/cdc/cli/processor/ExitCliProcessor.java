/*
 * Handles the "exit" and "quit" commands by closing the extract and data service connections and
 * stopping the connection-state monitoring thread, all held in CliVariable. Failures are passed
 * only to CliOutput.writeError with no info messages, and client references are not cleared. It
 * returns false, which fits the description that parsing stops once this option is reached.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.dataservice.client.CDCDataClientException;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ExitCliProcessor implements CliProcessor {

    /** 参数名 **/
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {

        private static final long serialVersionUID = 4675130034252826928L;
        {
            add("exit");
            add("quit");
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
        return "退出系统，此参数必须放置在命令行最后，如果放在命令行中间位置，那么系统解析到此参数时就会停止后续参数的解析";
    }

    @Override
    public int getOrder() {
        // Order 100 is above close's 18.
        return 100;
    }

    @Override
    public boolean process(String optionValue) {
        CliVariable cvar = CliVariable.getInstance();

        // 关闭CDCServer
        JMXCDCClient deClient = cvar.getExtractClient();
        if (null != deClient) {
            try {
                deClient.close();
            } catch (Exception e) {
                CliOutput.writeError(e);
            }
        }

        // 关闭数据服务
        DataServiceClient dsClient = cvar.getDataServiceClient();
        if (null != dsClient) {
            try {
                dsClient.disconnect();
            } catch (CDCDataClientException e) {
                CliOutput.writeError(e);
            }
        }

        // 停止连接状态监测线程
        try {
            // A null from getIsConnectThread throws NullPointerException, which the catch below
            // also handles.
            cvar.getIsConnectThread().stop();
        } catch (Exception e) {
            CliOutput.writeError(e);
        }
        CliOutput.println();
        return false;
    }

    @Override
    public void validOptionValue(String optionValue) {

    }
}
