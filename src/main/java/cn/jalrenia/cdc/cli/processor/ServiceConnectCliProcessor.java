/*
 * Handles sconn, whose argument carries five space-separated fields: client id, host, port, user
 * name and password. validOptionValue checks the field count and the port range. process replaces
 * any stored data-service client with a new one built from those fields, and stores it in the
 * CliVariable singleton only once connect succeeds.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliParseException;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 描述：连接CDCDataService服务端
 *
 */
public class ServiceConnectCliProcessor implements CliProcessor {
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;

        {
            add("sconn");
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
        return "连接数据服务，<args>格式为“`<客户端Id> <主机地址> <端口> <用户名> <密码>`”，此时需要添加“`”符号，例如：sconn `clientId localhost 11112 user passwd`";
    }

    @Override
    public int getOrder() {
        return 14;
    }

    @Override
    public boolean process(String optionValue) {
        // Runs of whitespace collapse to one space before splitting, so "id  host\t11112 u p"
        // yields five fields. process then indexes params[0] to params[4] and parses params[2]
        // without checking them itself.
        String[] params = splitOptionValue(optionValue.replaceAll("\\s+"," "));
        CliVariable cvar = CliVariable.getInstance();
        DataServiceClient client = cvar.getDataServiceClient();
        // An existing client is disconnected first. If the new connect then fails, the slot is set
        // to null, leaving no connection at all rather than the old one.
        if (client != null) {
            client.disconnect();
            client = null;
        }
        client = new DataServiceClient(params[0], new InetSocketAddress(params[1], Integer.parseInt(params[2])), params[3], params[4],30000);
        try{
           client.connect();
           cvar.setDataServiceClient(client);
           CliOutput.printInfo(new StringBuilder("成功连接到服务器[").append(params[1]).append(":").append(params[2]).append("]").toString());
        }catch (Exception e){
            cvar.setDataServiceClient(null);
            CliOutput.printError(new StringBuilder("无法建立数据服务连接：").append(e.getMessage()).toString());
            CliOutput.writeError(e);
        }
        CliOutput.println();
        return true;
    }

    @Override
    public void validOptionValue(String optionValue) {
        String[] params = splitOptionValue(optionValue.replaceAll("\\s+"," "));
        // Example: "c h 0 u p" passes the count check but fails the range check, and "c h x u p"
        // fails parsing with the number-format message.
        if (params.length != 5) {
            throw new CliParseException("参数值不匹配：{}({})", optionValue, "`<客户端Id> <主机地址> <端口> <用户名> <密码>`");
        }
        int port = 0;
        try {
            port = Integer.parseInt(params[2]);
        } catch (NumberFormatException e) {
            throw new CliParseException("端口非有效数字：{}({})", params[2], "1~65535");
        }
        if (port < 1 || port > 65535) {
            throw new CliParseException("端口不在有效范围内：{}({})", params[2], "1~65535");
        }
    }

    private String[] splitOptionValue(String optionValue) {
        if (optionValue == null || optionValue.length() <= 0) {
            throw new CliParseException("参数值为空");
        }
        return optionValue.split(" ");
    }

}
