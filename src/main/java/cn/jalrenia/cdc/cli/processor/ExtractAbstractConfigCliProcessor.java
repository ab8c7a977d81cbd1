/*
 * Walks the user through a numbered console dialog that builds an ExtractConfig, then hands it to
 * the subclass's subProcess together with the JMX client. process drives the run:
 * generateExtractConfig is a step machine that calls one generate method per field. Each of those
 * methods reads a line, checks it with resolveCommand, and returns either the next step number or
 * a command code that moves back, cancels or restores a value. The fields propFile, filterFile and
 * updateConfig hold state for one dialog run only, and reset clears them on every exit from the
 * machine. In update mode the finished config is compared with the stored original, and nothing is
 * sent if no field changed.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliInput;
import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliParseException;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.common.OrderlyProperties;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;
import cn.jalrenia.cdc.mng.common.ExtractInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.quartz.CronExpression;
import org.xml.sax.InputSource;

/**
 * [抽取配置修改命令抽象类型]
 */
public abstract class ExtractAbstractConfigCliProcessor implements CliProcessor {

    /**
     * Mode of the dialog, chosen by getType. It decides the prompt wording, whether step 1 rejects
     * an existing id or looks it up, and whether "```" is recognised as a command.
     */
    public enum AbstractConfigType {
        insert,
        update
    }

    /**
     * Step 1 checks every non-empty id against this pattern, which accepts ASCII letters, digits,
     * underscore and hyphen. It is protected, so subclasses can replace it.
     */
    protected String extractIdRegex = "^[A-Za-z0-9_\\-]+$";
    /**
     * Last properties file loaded successfully in this run; it is used only to show the file name
     * in the step 4 prompt.
     */
    private File propFile = null;
    /**
     * Last filter XML file parsed successfully in this run; it is used only to show the file name
     * in the step 5 prompt.
     */
    private File filterFile = null;
    /**
     * Stored config fetched in update mode at step 1. Later steps and the final comparison read
     * their original values from it.
     */
    private ExtractConfig updateConfig;

    @Override
    public boolean hasArgs() {
        return false;
    }

    @Override
    public void validOptionValue(String optionValue) {
        // just return
    }


    /**
     * Called only with a fully built config and a non-null client. Any exception it throws is
     * printed and logged by process.
     */
    public abstract void subProcess(ExtractConfig config, JMXCDCClient client, String optionValue);

    public abstract AbstractConfigType getType();

    /**
     * Builds the config first and runs subProcess only when the build returns non-null. A null
     * result covers cancel, "no change" in update mode and errors. The method returns true on
     * every path.
     */
    @Override
    public boolean process(String optionValue) {
        CliVariable cvar = CliVariable.getInstance();
        JMXCDCClient client = cvar.getExtractClient();

        if (client != null) {

            ExtractConfig config = generateExtractConfig(client);
            if (config != null) {
                try {
                    this.subProcess(config, client, optionValue);
                } catch (Exception e) {
                    CliOutput.printError(e.getMessage());
                    CliOutput.writeError(e);
                }
            } else {
                CliOutput.printInfo("未修改任何内容，停止更新");
            }
        } else {
            CliOutput.printInfo("尚未连接CDCServer");
        }

        // The blank line is printed on every path, so the next console prompt starts on its own
        // line.
        CliOutput.println();

        return true;
    }


    /**
     * Steps 1 to 6 collect id, cron, Spring file, properties, filter XML and auto-start. Each step
     * method returns the next step, 0 to finish, or a code from resolveCommand. Example: at step 3
     * the user types "`"; generateSpringFilename returns -1, case -1 sees currentStep 3 and sets
     * nextStep to 2, so the cron prompt is shown again.
     */
    protected ExtractConfig generateExtractConfig(JMXCDCClient client) {
        try {
            // 输出命令执行说明
            printInfo();

            ExtractConfig config = new ExtractConfig();

            // currentStep records the step last run, so the negative codes know which step to go
            // back to or restore; nextStep selects the branch on the next pass.
            int currentStep = 1;
            int nextStep = 1;
            DO:
            do {
                switch (nextStep) {
                    // 取消操作
                    case -2: {
                        reset();
                        return null;
                    }
                    // "`" at step 1 has no earlier step, so an error is shown and step 1 runs
                    // again.
                    case -1: {
                        if (currentStep == 1) {
                            CliOutput.printError("命令无效");
                            nextStep = 1;
                        } else {
                            nextStep = currentStep - 1;
                        }
                        break;
                    }
                    // "```" is returned only in update mode. It puts the current step's field back
                    // to the stored value and then repeats that step.
                    case -3: {
                        switch (currentStep) {
                            case 6: {
                                config.setAutoStart(this.updateConfig.isAutoStart());
                                break;
                            }
                            // For properties and filter, null means "unchanged". The code after
                            // the loop fills in the stored value, so clearing here is how these
                            // two fields are reset.
                            case 5: {
                                config.setFilterConfig(null);
                                this.filterFile = null;
                                break;
                            }
                            case 4: {
                                config.setProperties(null);
                                this.propFile = null;
                                break;
                            }
                            case 3: {
                                config.setSpringFilename(this.updateConfig.getSpringFilename());
                                break;
                            }
                            case 2: {
                                config.setCronExpression(this.updateConfig.getCronExpression());
                                break;
                            }
                            // Step 1 has no restore; the id prompt simply runs again.
                            default: {
                                // do nothing
                            }
                        }

                        nextStep = currentStep;
                        break;
                    }
                    // Only generateAutoStart returns 0, so the loop ends after step 6.
                    case 0: {
                        // 生成结束
                        break DO;
                    }
                    case 1: {
                        // 1.	输入抽取名称
                        currentStep = nextStep;
                        nextStep = this.generateExtractId(config, client);
                        break;
                    }
                    case 2: {
                        // 2.	输入调度表达式
                        currentStep = nextStep;
                        nextStep = this.generateCronExpression(config);
                        break;
                    }
                    case 3: {
                        // 3.	输入Spring配置文件
                        currentStep = nextStep;
                        nextStep = this.generateSpringFilename(config);
                        break;
                    }
                    case 4: {
                        // 4.	输入properties配置文件路径
                        currentStep = nextStep;
                        nextStep = this.generateProperties(config);
                        break;
                    }
                    case 5: {
                        // 5.读取表过滤XML配置文件
                        currentStep = nextStep;
                        nextStep = this.generateFilterConfig(config);
                        break;
                    }
                    case 6: {
                        // 6.设置自启动参数
                        currentStep = nextStep;
                        nextStep = this.generateAutoStart(config);
                        break;
                    }
                    // Any other code re-runs the step that produced it.
                    default: {
                        CliOutput.printError("无法识别的命令");
                        nextStep = currentStep;
                    }
                }
            } while (true);


            // 修改之前未更新就退出
            if (getType() == AbstractConfigType.update) {
                // The update is dropped when auto-start, Spring file and cron equal the stored
                // values and no new properties or filter file was loaded; process then prints
                // "未修改任何内容".
                if (this.updateConfig != null &&
                        (this.updateConfig.isAutoStart() == config.isAutoStart())
                        && (this.updateConfig.getSpringFilename().equals(config.getSpringFilename()))
                        && (this.updateConfig.getCronExpression().equals(config.getCronExpression()))
                        && config.getFilterConfig() == null && config.getProperties() == null) {
                    reset();
                    return null;
                } else {
                    // A null here means "keep the stored value", so the server receives a complete
                    // config rather than one missing these parts.
                    if (config.getProperties() == null) {
                        config.setProperties(this.updateConfig.getProperties());
                    }
                    if (config.getFilterConfig() == null) {
                        config.setFilterConfig(this.updateConfig.getFilterConfig());
                    }
                }
            }

            // Clears the run state before returning so that the next invocation starts with no
            // loaded file names and no stored config.
            reset();
            return config;
        } catch (Exception e) {
            // UndeclaredThrowableException is how a dynamic proxy, such as a JMX proxy, wraps a
            // checked exception its interface does not declare. Printing the wrapped throwable
            // shows the real cause instead of an empty message.
            if (e instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException ute = (UndeclaredThrowableException) e;
                CliOutput.printError(ute.getUndeclaredThrowable() + "\n");
            } else {
                CliOutput.printError(e.getMessage() + "\n");
            }
            CliOutput.writeError(e);
            return null;
        }
    }

    /**
     * Returns a command code or 2. In insert mode an id that already exists on the server is
     * refused. In update mode the id is looked up and its id, cron and Spring file are copied into
     * config as prompt defaults, while properties and filter stay null to mean "unchanged". Empty
     * input keeps an id that is already set.
     */
    protected int generateExtractId(ExtractConfig config, JMXCDCClient client) {
        StringBuilder builder = new StringBuilder();
        String inputStr;
        DO:
        do {
            builder.delete(0, builder.length());
            builder.append("1.请输入");
            if (AbstractConfigType.update == getType()) {
                builder.append("需要更新的");
            }
            builder.append("抽取名称");
            if (config.getId() != null) {
                builder.append("(").append(config.getId()).append(")");
            }
            builder.append(" > ");

            CliOutput.print(builder.toString());

            inputStr = CliInput.readLine().trim();

            // 命令识别
            int cmd = this.resolveCommand(inputStr);
            // Input is checked for a command before validation, so "`" or "``" never reach the id
            // pattern.
            if (cmd != 0) {
                return cmd;
            }

            // Empty input skips the pattern check, because each mode below decides on its own
            // whether empty means "keep" or "required".
            if (inputStr.length() != 0) {
                if (!inputStr.matches(this.extractIdRegex)) {
                    CliOutput.printError("输入的抽取id不合法，抽取id只能由英文“A-Z”、英文“a-z”、阿拉伯数字“0-9”以及下划线“_”组成");
                    continue;
                }
            }

            if (AbstractConfigType.insert == getType()) {
                // A CDCException from the lookup is taken to mean the id is free; only a non-null
                // result counts as a duplicate.
                try {
                    // 防止重复
                    ExtractConfig insertConfig = client.getExtractConfig(inputStr);
                    if (insertConfig != null) {
                        CliOutput.printError("Id为[" + inputStr + "]的抽取实例已存在");
                        continue;
                    }
                } catch (CDCException e1) {
                    // 未找到就忽略
                }

                // The first time through, an id is required. When step 1 is reached again through
                // "`", empty input keeps the earlier id.
                if (config.getId() == null) {
                    if (inputStr.length() == 0) {
                        CliOutput.printInfo("请输入抽取名称");
                        continue;
                    } else {
                        config.setId(inputStr);
                    }
                } else {
                    if (inputStr.length() != 0) {
                        config.setId(inputStr);
                    }
                }
            } else if (AbstractConfigType.update == getType()) {
                if (config.getId() == null) {
                    if (inputStr.length() == 0) {
                        CliOutput.printInfo("请输入需要更新的抽取名称");
                        continue;
                    } else {
                        try {
                            this.updateConfig = client.getExtractConfig(inputStr);
                        } catch (CDCException e1) {
                            CliOutput.printError("未找到Id为[" + inputStr + "]的抽取实例");
                            continue;
                        }
                        if (this.updateConfig != null) {
                            config.setId(this.updateConfig.getId());
                            config.setCronExpression(this.updateConfig.getCronExpression());
                            config.setSpringFilename(this.updateConfig.getSpringFilename());
                            // Properties and filter are set to null here; after the loop, null is
                            // replaced with the stored values unless the user loads new files.
                            config.setProperties(null);
                            config.setFilterConfig(null);
                        } else {
                            CliOutput.printError("未找到id为[" + inputStr + "]的抽取实例");
                            continue;
                        }
                    }
                } else {
                    // With an id already chosen, empty input keeps it. A new id replaces the
                    // stored config and resets the copied defaults.
                    if (inputStr.length() != 0) {
                        try {
                            this.updateConfig = client.getExtractConfig(inputStr);
                        } catch (CDCException e1) {
                            CliOutput.printError("未找到Id为[" + inputStr + "]的抽取实例");
                            continue;
                        }
                        if (this.updateConfig != null) {
                            config.setId(this.updateConfig.getId());
                            config.setCronExpression(this.updateConfig.getCronExpression());
                            config.setSpringFilename(this.updateConfig.getSpringFilename());
                            config.setProperties(null);
                            config.setFilterConfig(null);
                        } else {
                            // No original came back, so the id is cleared and must be entered
                            // again.
                            config.setId(null);
                            CliOutput.printError("未找到id为[" + inputStr + "]的抽取实例");
                            continue;
                        }
                    }
                }
            } else {
                throw new CliParseException("无法识别的{}类型：", AbstractConfigType.class.getName(), this.getType());
            }
            break;
        } while (true);


        // 2 moves the machine on to the cron step.
        return 2;
    }


    /**
     * Returns a command code or 3. Empty input keeps the cron already present, whether it came
     * from an earlier entry or from the stored config; it is rejected only when no cron is set
     * yet.
     */
    protected int generateCronExpression(ExtractConfig config) {
        StringBuilder builder = new StringBuilder();
        String inputStr;
        DO:
        do {
            builder.delete(0, builder.length());
            builder.append("2.请输入调度表达式(例如：0/10 * * * * ?)");
            if (config.getCronExpression() != null) {
                builder.append("(").append(config.getCronExpression()).append(")");
            }
            builder.append(" > ");

            CliOutput.print(builder.toString());

            inputStr = CliInput.readLine().trim();

            // 命令识别
            int cmd = this.resolveCommand(inputStr);
            if (cmd != 0) {
                return cmd;
            }

            if (config.getCronExpression() != null && inputStr.length() == 0) {
                // 使用原来的
                break;
            }

            if (inputStr.length() == 0) {
                CliOutput.printInfo("请输入调度表达式");
                continue;
            }


            // Quartz validation expects a leading seconds field; the sample "0/10 * * * * ?" fires
            // every 10 seconds.
            boolean valid = this.validCronExpression(inputStr);
            if (valid) {
                config.setCronExpression(inputStr);
                break;
            } else {
                CliOutput.printError("调度表达式验证不通过，请重新输入(例如：0/10 * * * * ?)");
                continue;
            }
        } while (true);


        return 3;
    }


    /**
     * Returns a command code or 4. The menu choice 1, 2 or 3 sets the Spring file name to the
     * Oracle, SQL Server or MySQL extract file; any other non-empty input is rejected.
     */
    protected int generateSpringFilename(ExtractConfig config) {
        StringBuilder builder = new StringBuilder();
        String inputStr;
        DO:
        do {
            builder.delete(0, builder.length());
            builder.append("3.请选择Spring配置文件：\n");
            builder.append("  <1>.oracle-extract.xml\n");
            builder.append("  <2>.sqlserver-extract.xml\n");
            builder.append("  <3>.mysql-extract.xml\n");
            builder.append("请选择(请输入1或者2或者3)");
            if (config.getSpringFilename() != null) {
                builder.append("(").append(config.getSpringFilename()).append(")");
            }
            builder.append(" > ");

            CliOutput.print(builder.toString());

            inputStr = CliInput.readLine().trim();

            // 命令识别
            int cmd = this.resolveCommand(inputStr);
            if (cmd != 0) {
                return cmd;
            }

            // Empty input keeps the current file name, which in update mode is the one copied from
            // the stored config.
            if (config.getSpringFilename() != null && inputStr.length() == 0) {
                // 使用原来的
                break;
            }

            if (inputStr.length() == 0) {
                CliOutput.printInfo("请选择Spring配置文件");
                continue;
            }

            if ("1".equals(inputStr)) {
                config.setSpringFilename("oracle-extract.xml");
            } else if ("2".equals(inputStr)) {
                config.setSpringFilename("sqlserver-extract.xml");
            } else if ("3".equals(inputStr)) {
                config.setSpringFilename("mysql-extract.xml");
            } else {
                CliOutput.printError("输入不合法，请重新输入");
                continue;
            }
            break;
        } while (true);


        return 4;
    }


    /**
     * Returns a command code or 5 after loading a properties file into config. Empty input is
     * accepted when properties are already loaded, or in update mode where null means "keep the
     * stored properties".
     */
    protected int generateProperties(ExtractConfig config) {
        StringBuilder builder = new StringBuilder();
        String inputStr;
        DO:
        do {
            builder.delete(0, builder.length());
            builder.append("4.请输入");
            if (AbstractConfigType.update == getType()) {
                builder.append("更新的");
            }
            builder.append("配置属性文件路径：");
            if (this.propFile != null) {
                builder.append("(").append(this.propFile.getName()).append(")");
            }
            builder.append(" > ");

            CliOutput.print(builder.toString());

            inputStr = CliInput.readLine().trim();

            // 命令识别
            int cmd = this.resolveCommand(inputStr);
            if (cmd != 0) {
                return cmd;
            }

            if ((config.getProperties() != null) || (getType() == AbstractConfigType.update)) {
                if (inputStr.length() == 0) {
                    break;
                }
            }

            if (inputStr.length() == 0) {
                CliOutput.printInfo("请输入配置属性文件路径");
                continue;
            }

            // This local shadows the field, which is updated only after a successful load.
            File propFile = new File(inputStr);
            if (!propFile.exists() || !propFile.isFile()) {
                CliOutput.printError("文件不存在，请重新输入");
                continue;
            }


            // The stream is closed in finally on success and on failure, and a close error is only
            // logged, so the loaded properties are kept.
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(propFile);
                OrderlyProperties props = new OrderlyProperties();
                props.load(fis);
                config.setProperties(props);
                this.propFile = propFile;
            } catch (Exception e) {
                // On a failed load, both the file name and the properties are cleared, so the
                // prompt no longer shows the failed file and no partial properties remain.
                this.propFile = null;
                config.setProperties(null);
                CliOutput.printError("读取配置文件错误：" + e.getMessage() + "，请重试");
                CliOutput.writeError(e);
                continue;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        CliOutput.writeError(e);
                    }
                }
            }
            break;

        } while (true);


        return 5;
    }


    /**
     * Returns a command code or 6 after unmarshalling the given XML file into a FilterConfig with
     * JAXB. Empty input follows the same rule as the properties step.
     */
    protected int generateFilterConfig(ExtractConfig config) {
        StringBuilder builder = new StringBuilder();
        String inputStr;
        DO:
        do {
            builder.delete(0, builder.length());
            builder.append("5.请输入");
            if (AbstractConfigType.update == getType()) {
                builder.append("更新的");
            }
            builder.append("表过滤配置XML文件路径：");
            if (this.filterFile != null) {
                builder.append("(").append(this.filterFile.getName()).append(")");
            }
            builder.append(" > ");

            CliOutput.print(builder.toString());

            inputStr = CliInput.readLine().trim();

            // 命令识别
            int cmd = this.resolveCommand(inputStr);
            if (cmd != 0) {
                return cmd;
            }

            if ((config.getFilterConfig() != null) || (getType() == AbstractConfigType.update)) {
                if (inputStr.length() == 0) {
                    break;
                }
            }

            if (inputStr.length() == 0) {
                CliOutput.printInfo("请输入表过滤配置XML文件路径");
                continue;
            }

            File filterFile = new File(inputStr);
            if (!filterFile.exists() || !filterFile.isFile()) {
                CliOutput.printError("文件不存在，请重新输入");
                continue;
            }


            try {
                JAXBContext context = JAXBContext.newInstance(FilterConfig.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                // 禁用外部实体，防止XXE
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // JAXB binds elements by namespace, so the SAX parser must report namespaces.
                parserFactory.setNamespaceAware(true);
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // The file is passed as a URI string, so the XML reader opens it itself and no
                // stream has to be closed here.
                SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
                        new InputSource(filterFile.toURI().toString()));
                FilterConfig filterConfig = (FilterConfig) unmarshaller.unmarshal(source);
                config.setFilterConfig(filterConfig);
                this.filterFile = filterFile;
            } catch (Exception e) {
                // On a parse error, the file name and the filter are cleared together, as in the
                // properties step.
                this.filterFile = null;
                config.setFilterConfig(null);
                CliOutput.printError("读取表过滤XML配置文件错误：" + e.getMessage() + "，请重试");
                CliOutput.writeError(e);
                continue;
            }
            break;

        } while (true);


        return 6;
    }


    /**
     * Returns a command code or 0, which ends the dialog. In update mode the stored auto-start
     * value is loaded each time this step is entered, so going back to step 5 and then forward
     * again shows the stored value as the default once more.
     */
    protected int generateAutoStart(ExtractConfig config) {
        if (getType() == AbstractConfigType.update) {
            config.setAutoStart(this.updateConfig.isAutoStart());
        }

        StringBuilder builder = new StringBuilder();
        String inputStr;
        DO:
        do {
            builder.delete(0, builder.length());
            builder.append("6.请输入");
            if (AbstractConfigType.update == getType()) {
                builder.append("更新的");
            }
            builder.append("自启动参数：(输入true或者false)(").append(config.isAutoStart()).append(") > ");

            CliOutput.print(builder.toString());

            inputStr = CliInput.readLine().trim();

            // 命令识别
            int cmd = this.resolveCommand(inputStr);
            if (cmd != 0) {
                return cmd;
            }

            // Empty input keeps the value shown in brackets in the prompt.
            if (inputStr.length() == 0) {
                break;
            }

            // The match ignores case, so "TRUE" or "False" are accepted; any other text repeats
            // the prompt.
            if ("true".equalsIgnoreCase(inputStr)) {
                config.setAutoStart(true);
                break;
            } else if ("false".equalsIgnoreCase(inputStr)) {
                config.setAutoStart(false);
                break;
            } else {
                CliOutput.printError("输入错误，系统仅识别true和false");
            }
        } while (true);


        return 0;
    }

    /**
     * Prints the key help for the current mode. Only update mode lists "```" for restoring a
     * stored value, matching resolveCommand. An unknown mode throws a CliParseException.
     */
    protected void printInfo() {
        if (AbstractConfigType.insert == getType()) {
            CliOutput.println("[说明] 上一步请输入“`”，下一步请按回车，退出请输入“``”，所有值均不可为空");
        } else if (AbstractConfigType.update == getType()) {
            CliOutput.println("[说明] 上一步请输入“`”，下一步请按回车，退出请输入“``”，重置为原值请输入“```”，不修改当前值请直接按回车");
        } else {
            throw new CliParseException("无法识别的{}类型：", AbstractConfigType.class.getName(), this.getType());
        }
    }


    /**
     * Builds a map of the server's running extracts keyed by id, in the order the server lists
     * them. If two entries share an id, the later one wins.
     */
    protected Map<String, ExtractInfo> getExtractInfos(JMXCDCClient client) {
        if (client == null) {
            throw new CliParseException("JMXCDCClient is null");
        }
        List<ExtractInfo> eis = client.getCDCServerRunningInfo().getExtractServerInfo().getExtracts();
        if (eis != null && !eis.isEmpty()) {
            Map<String, ExtractInfo> extractInfos = new LinkedHashMap<String, ExtractInfo>();
            for (ExtractInfo ei : eis) {
                extractInfos.put(ei.getId(), ei);
            }
            return extractInfos;
        } else {
            // A null or empty list gives the immutable empty map, so callers get a map rather than
            // null.
            return Collections.emptyMap();
        }
    }

    /**
     * Maps the trimmed input to a step code: "`" gives -1 (back), "``" gives -2 (cancel), and
     * "```" gives -3 (restore), the last one only in update mode. 0 means "not a command". In
     * insert mode "```" is therefore treated as ordinary input.
     */
    protected int resolveCommand(String inputStr) {
        if ("`".equals(inputStr)) {
            return -1;
        }
        if ("``".equals(inputStr)) {
            return -2;
        }

        if (AbstractConfigType.update == getType()) {
            if ("```".equals(inputStr)) {
                return -3;
            }
        }

        return 0;
    }

    /**
     * Quartz's validateExpression throws ParseException for an invalid expression; here that
     * becomes false, so the caller can prompt again.
     */
    protected boolean validCronExpression(String cronExpression) {
        try {
            CronExpression.validateExpression(cronExpression);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }


    /**
     * Called on every exit from generateExtractConfig, so files and stored config from one run
     * never appear in the next.
     */
    private void reset() {
        this.propFile = null;
        this.filterFile = null;
        this.updateConfig = null;
    }
}
