/*
 * Binds, through JAXB field access, the subscription filter of one schema: a list of table
 * elements, each holding a list of column elements with a name and an optional type. The getters
 * return the bound lists themselves, so callers see exactly what the unmarshaller produced.
 */
package cn.jalrenia.cdc.common.subcription.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 订阅过滤配置：一个Schema下订阅的表及其列，例如<br>
 * &lt;subFilterConfig schemaName="S"&gt;&lt;table name="T"&gt;&lt;column name="ID" type="Integer"/&gt;&lt;/table&gt;&lt;/subFilterConfig&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SubFilterConfig {

	/**
	 * required=true marks the attribute as mandatory in a JAXB-generated schema; plain
	 * unmarshalling without validation does not reject a missing value.
	 */
	@XmlAttribute(required = true)
	private String schemaName;

	@XmlElement(name = "table")
	private List<Table> tables;

	public String getSchemaName() {
		return schemaName;
	}

	public List<Table> getTables() {
		return tables;
	}

	/**
	 * 订阅的表，须配置列：未配置列的表不返回数据
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Table {

		@XmlAttribute(required = true)
		private String name;

		@XmlElement(name = "column")
		private List<Column> columns;

		public String getName() {
			return name;
		}

		public List<Column> getColumns() {
			return columns;
		}
	}

	/**
	 * 订阅的列及其类型：String、Number、Integer、BigNumber、Binary、Boolean、Date
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Column {

		@XmlAttribute(required = true)
		private String name;

		/**
		 * Unlike the name, the type is optional, so getType may return null.
		 */
		@XmlAttribute
		private String type;

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}
	}
}
