/*
 * Handles the "close" command, which shuts down both the extract-instance management connection
 * and the data service connection held in the shared CliVariable singleton. Each connection is
 * closed in its own try block, so a failure on one still lets the other be attempted. A reference
 * is cleared only after its close succeeds, and the command returns true, whereas exit returns
 * false.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliParser;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CloseCliProcessor implements CliProcessor {

    /** 参数名 **/
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {

        private static final long serialVersionUID = 4675130034252826928L;
        {
            add("close");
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
        return "关闭未关闭的CDCServer和数据服务，等同于eclose命令和sclose命令的集合";
    }

    @Override
    public int getOrder() {
        return 18;
    }

    @Override
    public boolean process(String optionValue) {
        // Singleton that holds the live connections shared by all commands.
        CliVariable cvar = CliVariable.getInstance();

        /** 关闭CDCServer **/
        JMXCDCClient deClient = cvar.getExtractClient();
        if (null != deClient) {
            try {
                // Message is built while the client is still open and is printed only if close
                // succeeds.
                String message = new StringBuilder("关闭抽取实例管理连接[").append(deClient.getIp()).append(":")
                        .append(deClient.getPort()).append("]成功").toString();
                deClient.close();
                // Cleared only after a successful close; if close throws, the reference stays set
                // and a later close can try again.
                cvar.setExtractClient(null);
                CliOutput.printInfo(message);
            } catch (Exception e) {
                CliOutput.printError(new StringBuilder("关闭抽取实例管理连接失败：").append(e.getMessage()).toString());
                CliOutput.writeError(e);
            }
        } else {
            // A missing connection is reported as info, not as an error, and the data service step
            // still runs.
            CliOutput.printInfo("尚未连接CDCServer");
        }

        /** 关闭数据服务 **/
        DataServiceClient sdClient = cvar.getDataServiceClient();
        if (null != sdClient) {
            try {
                String message = new StringBuilder("关闭数据服务连接[").append(CliParser.getHostAndPort(sdClient))
                        .append("]成功").toString();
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
        // Returning true lets command processing continue, unlike ExitCliProcessor.
        return true;
    }

    @Override
    public void validOptionValue(String optionValue) {

    }
}
