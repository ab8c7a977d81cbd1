/*
 * Holds configuration key names, all rooted at "cdc", and date and time format patterns. It builds
 * per-extract keys by putting an extract id into a template with MessageFormat.
 */
package cn.jalrenia.cdc.common;

import java.text.MessageFormat;

/**
 * TI-CDC 常量定义
 * 
 */
public class CDCConstants {

	public static final String MDC_EXTRACT = "extract";
	/**
	 * 根配置名固定为 cdc
	 */
    public static final String ROOT = "cdc";

    //属性KEYS 定义
    public static final String CDC_EXTRACT_IDS = ROOT + ".extract.ids";
    public static final String CDC_AUTO_SCAN = ROOT + ".auto.scan";
    public static final String CDC_AUTO_SCAN_INTERVAL= ROOT + ".auto.scan.interval";
    public static final String CDC_CONF_DIR = ROOT + ".conf.dir";
    /**
     * The {0} placeholder takes the extract id, so id "orders" gives cdc.extract.orders.lazy.
     */
    public static final String EXTRACT_LAZY_TEMPLATE = ROOT + ".extract.{0}.lazy";

    /**
     * For id "orders" this becomes cdc.extract.orders.cronExpression.
     */
    public static final String EXTRACT_CRONEXPRESSION_TEMPLATE = ROOT + ".extract.{0}.cronExpression";
    public static final String EXTRACT_SPRING_XML_TEMPLATE = ROOT + ".extract.{0}.spring.xml";

    public static final String CDC_EXTRACT_ID = ROOT + ".extract.id";

    public static final String CDC_DESTINATION_SPLIT = ",";
    
    public static final String GLOBAL_NAME = "global";
    
    /**************************************数据类型定义******************************************/
    //date类型
    public static final String DATE_FORMAT_TYPE = "yyyy-MM-dd";
    //timestamp类型
    public static final String TIMESTAMP_FORMAT_TYPE = "yyyy-MM-dd HH:mm:ss";
    //timestamp 带毫秒类型
    public static final String TIMESTAMP_WITH_MILLIS_FORMAT_TYPE = "yyyy-MM-dd HH:mm:ss.SSS";
    //time类型
    public static final String TIME_FORMAT_TYPE = "HH:mm:ss";
    //date zone类型
    public static final String DATE_ZONE_FORMAT_TYPE = "yyyy-MM-dd Z";
    //timestamp zone类型
    public static final String TIMESTAMP_ZONE_FORMAT_TYPE = "yyyy-MM-dd HH:mm:ss Z";
    //timestamp 带毫秒 zone类型
    public static final String TIMESTAMP_ZONE_WITH_MILLIS_FORMAT_TYPE = "yyyy-MM-dd HH:mm:ss.SSS Z";
    //time zone类型
    public static final String TIME_ZONE_FORMAT_TYPE = "HH:mm:ss Z";

    /**
     * 根据 extractId(channelId)获取 配置 spring xml 文件的 KEY
     */
    public static String getDataExtractSpringXmlKey(String extractId){
    	// The template holds no single quotes, so MessageFormat inserts the id as given: id
    	// "orders" yields cdc.extract.orders.spring.xml. A null id is written as the text "null".
    	return MessageFormat.format(EXTRACT_SPRING_XML_TEMPLATE, extractId);
    }
    /**
     * 根据 extractId(channelId)获取 lazy 配置的 KEY
     */
    public static String getDataExtractLazyKey(String extractId){
    	// Same substitution as the spring xml key, using the lazy template.
    	return MessageFormat.format(EXTRACT_LAZY_TEMPLATE, extractId);
    }

    /**
     * 根据 extractId(channelId)获取 cronExpression 配置的 KEY
     */
    public static String getDataExtractCronExpressionKey(String extractId){
    	// Same substitution, using the cronExpression template.
    	return MessageFormat.format(EXTRACT_CRONEXPRESSION_TEMPLATE, extractId);
    }
    
}
