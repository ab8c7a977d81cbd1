/*
 * Handles unsub by asking the data-service client stored in the CliVariable singleton to cancel a
 * subscription for the extract id given as argument. Which subscriber is affected is left to the
 * client, since only the extract id is passed.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 描述：退订，取消当前订阅
 *
 */
public class ServiceUnsubscribeCliProcessor implements CliProcessor {
    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;

        {
            add("unsub");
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
        return "退订操作，需要注意的是，此时退订的是当前登录ClientId的数据，<args>填写的是抽取实例Id";
    }

    @Override
    public int getOrder() {
        return 17;
    }

    @Override
    public boolean process(String optionValue) {
        CliVariable cvar = CliVariable.getInstance();
        DataServiceClient sdClient = cvar.getDataServiceClient();
        if (sdClient != null) {
            try {
                // Success is printed only if unSub returns. A CDCException prints its message and
                // the exception goes to writeError, while other exception types are not caught
                // here.
                sdClient.unSub(optionValue);
                CliOutput.printInfo("退订成功");
            } catch (CDCException e) {
                CliOutput.printError(e.getMessage());
                CliOutput.writeError(e);
            }
        } else {
            CliOutput.printInfo("尚未连接数据服务");
        }
        CliOutput.println();
        return true;
    }

    @Override
    public void validOptionValue(String optionValue) {

    }

}
