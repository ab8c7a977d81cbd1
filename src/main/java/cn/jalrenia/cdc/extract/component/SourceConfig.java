/*
 * Holds a source's connection settings, date and time formats, size limits and table filter, all
 * set through setters. Setting tableConfigXml loads the filter at once through
 * ExtractFilterConfiger, so filter relies on that setter, or a readTableFilterInfos call, having
 * run. Both size setters reject values below 1 with a CDCException. filter then decides from the
 * loaded configuration whether a schema and table are selected.
 */
package cn.jalrenia.cdc.extract.component;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.extract.filter.ExtractFilterConfiger;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.extract.filter.Table;

import java.util.List;

import javax.xml.bind.JAXBException;

/**
 * DATABASE CONFIG INFO
 *
 */
public class SourceConfig {

    protected String driver = "oracle.jdbc.driver.OracleDriver";
    protected String url;
    protected String username;
    protected String password;
    protected String dateFormat;
    protected String datetimeFormat;
    protected String timeFormat;
    protected String tableConfigXml;
    protected FilterConfig filterConfig = null;
	protected int entryListMaxSize;
	protected int rowDataMaxSize;
	protected boolean containsDdl;
	
	/**
	 * Scans the schemas in order and returns the first whose name matches exactly,
	 * case-sensitively, or null if none matches.
	 */
	private static Schema getFilterSchema(FilterConfig config, String schemaName){
		List<Schema> schemas = config.getSchema();
		for(Schema schema : schemas){
			if(schema.getName().equals(schemaName)){
				return schema;
			}
		}
		return null;
	}
	
    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDatetimeFormat() {
		return datetimeFormat;
	}

	public void setDatetimeFormat(String datetimeFormat) {
		this.datetimeFormat = datetimeFormat;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
  
	public String getTableConfigXml() {
		return tableConfigXml;
	}

	public void setTableConfigXml(String tableConfigXml) {
		this.tableConfigXml = tableConfigXml;
		// The filter is loaded as a side effect of this setter. The checked JAXBException is
		// wrapped in ExtractException, which this setter throws without a throws clause, so
		// ExtractException must be unchecked.
		try {
			readTableFilterInfos();
		} catch (JAXBException e) {
			throw new ExtractException(e);
		}
	}
	
	public FilterConfig getFilterConfig(){
		return filterConfig;
	}
	
	public int getEntryListMaxSize() {
		return entryListMaxSize;
	}

	public void setEntryListMaxSize(int entryListMaxSize) {
		// Checked when the value is set, so 0 or a negative size fails at configuration time and
		// the message includes the bad value.
		if(entryListMaxSize < 1){
			throw new CDCException(new StringBuilder("参数cdc.extract.size.entry.max的有效值为大于或等于1的正整数，错误的参数值：").append(entryListMaxSize).toString());
		}
		this.entryListMaxSize = entryListMaxSize;
	}

	public int getRowDataMaxSize() {
		return rowDataMaxSize;
	}

	public void setRowDataMaxSize(int pollDataMaxSize) {
		// Same lower bound of 1 as the entry list size, reported under its own property name.
		if(pollDataMaxSize < 1){
			throw new CDCException(new StringBuilder("参数cdc.extract.size.row.max的有效值为大于或等于1的正整数，错误的参数值：").append(pollDataMaxSize).toString());
		}
		this.rowDataMaxSize = pollDataMaxSize;
	}

	/**
	 * 	读取字典表XML信息
	 * @throws JAXBException 解析过程中发生异常
	 */
	public void readTableFilterInfos() throws JAXBException {
		// Each call builds a new configer and replaces filterConfig as a whole.
		ExtractFilterConfiger configer = new ExtractFilterConfiger(tableConfigXml);
		configer.load();
		filterConfig = configer.getFilterConfig();
	}

	
	public boolean isContainsDdl() {
		return containsDdl;
	}

	public void setContainsDdl(boolean containsDdl) {
		this.containsDdl = containsDdl;
	}	
		
	/**
	 * A schema missing from the config rejects everything. A listed schema with no tables accepts
	 * all of its tables. Otherwise only an exact table-name match passes. If schema A lists only
	 * T1, then (A, T1) is true, (A, T2) is false, and (B, T1) is false when B is not listed.
	 */
	public boolean filter(String schemaName, String tableName, String filedName){
		boolean result = false;
    	Schema schema = getFilterSchema(filterConfig, schemaName);
    	if(schema == null){
    		result = false;
    	}else{
    		List<Table> tables = schema.getTable();
    		if(tables == null || tables.isEmpty()){
        		result = true;
        	}else{
    			for(Table table : tables){
    				if(table.getName().equals(tableName)){
    					result = true;
    					break;
    				}
    			}
    		}
    	}
    	return result;
 	}
}
