/*
 * Handles sublist. For the extract id given as argument it asks the connected data-service client
 * for that extract's subscribers and prints their ids. It then runs an interactive loop in which
 * each entered id prints that subscriber's extract id, filter schema with tables and columns,
 * consume position and last-use time. The loop ends when the user types a backtick. The client
 * comes from the CliVariable singleton; without one only a notice is printed.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliInput;
import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.common.subcription.model.SubFilterConfig;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;
import cn.jalrenia.cdc.dataservice.position.ConsumePosition;
import cn.jalrenia.cdc.dataservice.subscription.Subscriber;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 描述：查看被订阅的列表
 *
 */
public class ServiceSubListCliProcessor implements CliProcessor {
    /**
     * Left-justifies the label in a 16-character column, then adds two spaces and the value. For
     * example, ("SubId", "c1") prints SubId, eleven padding spaces, two more spaces, then c1.
     */
    public static final String FORMATTER = "%-16s  %s\n";

    public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
        private static final long serialVersionUID = 4675130034252826928L;

        {
            add("sublist");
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
        return "针对抽取实例查看订阅列表，<args>填写抽取实例Id，结果集列表打印出所有订阅用户的ClientId，如需查看详细信息，请按提示输入要查看的ClientId";
    }

    @Override
    public int getOrder() {
        return 16;
    }

    @Override
    public boolean process(String optionValue) {
        CliVariable cvar = CliVariable.getInstance();
        DataServiceClient sdClient = cvar.getDataServiceClient();
        if (sdClient != null) {
            List<Subscriber> subList = null;
            try {
                // An exception from this call, or from printing the id list, lands in the outer
                // catch. That catch reports an unknown extract id and does not print the
                // exception.
                subList = sdClient.getClientSubInfosByExtractId(optionValue);
                if (subList != null && !subList.isEmpty()) {
                    // Keyed by subscriber id for the lookup below. If two subscribers share an id,
                    // both are printed in the list but the map keeps only the later one.
                    Map<String, Subscriber> subs = new HashMap<>();
                    CliOutput.println("ClientId");
                    CliOutput.println("--------------");
                    for (Subscriber sub : subList) {
                        subs.put(sub.getSubId(), sub);
                        CliOutput.println(sub.getSubId());
                    }
                    CliOutput.println();
                    String line = null;
                    Subscriber subscriber = null;
                    try {
                        while (true) {
                            CliOutput.print("输入客户端Id查看详细信息，退出请输入“`” > ");
                            // Input is trimmed, so " c1 " looks up c1. Empty lines prompt again
                            // without a message, and an id not in the map prints the not-found
                            // notice and keeps looping.
                            line = CliInput.readLine().trim();
                            if ("`".equals(line)) {
                                break;
                            }
                            if (line.length() == 0) {
                                continue;
                            }
                            subscriber = subs.get(line);
                            if (subscriber != null) {
                                CliOutput.printf(FORMATTER, "ExtractId", "ExtractCronExpression");
                                CliOutput.printf(FORMATTER, "---------", "---------------------");
                                CliOutput.printf(FORMATTER, "ExtractId", subscriber.getExtractId());
                                CliOutput.printf(FORMATTER, "SubId", subscriber.getSubId());

                                String out = "";
                                SubFilterConfig subFilterConfig = subscriber.getFilterConfig();
                                if (subFilterConfig != null) {
                                    // The schema line comes first, then each table name indented
                                    // four spaces and each of its columns indented eight, all in
                                    // the value column under an empty label.
                                    out = new StringBuilder("schema : ").append(subFilterConfig.getSchemaName())
                                            .toString();
                                    CliOutput.printf(FORMATTER, "SubFilterConfig", out);
                                    List<SubFilterConfig.Table> tables = subFilterConfig.getTables();
                                    for (SubFilterConfig.Table table : tables) {
                                        CliOutput.printf(FORMATTER, "", new StringBuilder("    ").append(table.getName()).toString());
                                        List<SubFilterConfig.Column> columns = table.getColumns();
                                        for (SubFilterConfig.Column column : columns) {
                                            CliOutput.printf(FORMATTER, "", new StringBuilder("        ").append(column.getName()).toString());
                                        }
                                    }
                                } else {
                                    CliOutput.printf(FORMATTER, "SubFilterConfig", "");
                                }

                                ConsumePosition pos = subscriber.getPosition();
                                if (pos != null) {
                                    out = pos.toString();
                                } else {
                                    out = "";
                                }
                                CliOutput.printf(FORMATTER, "ConsumePosition", out);

                                long time = subscriber.getLastUseTime();
                                // A last-use time of zero prints an empty value. Otherwise the
                                // time is formatted as date and time with the milliseconds
                                // appended after a dot.
                                if (time != 0) {
                                    out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date(time));
                                } else {
                                    out = "";
                                }
                                CliOutput.printf(FORMATTER, "LastUseTime", out);
                            } else {
                                CliOutput.printInfo("订阅者不存在\n");
                            }
                        }
                    } catch (Exception e) {
                        CliOutput.printError(e.getMessage());
                        CliOutput.writeError(e);
                    }
                } else {
                    CliOutput.printInfo("没有订阅者信息");
                }
            } catch (Exception e) {
                CliOutput.printInfo(new StringBuilder("未找到id为[").append(optionValue).append("]的抽取配置信息").toString());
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
