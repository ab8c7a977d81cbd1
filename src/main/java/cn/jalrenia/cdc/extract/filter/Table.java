/*
 * JAXB-mapped table entry of the filter configuration, with a required name attribute and the
 * optional charset inherited from TableCharset. Equality and hash use the name alone, so list
 * operations can match a Table built elsewhere with the same name.
 */
package cn.jalrenia.cdc.extract.filter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * 过滤配置中的表，名称相同即为同一张表
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Table extends TableCharset implements Serializable {

	private static final long serialVersionUID = -4380329861413066547L;

	@XmlAttribute(required = true)
	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	@Override
	public boolean equals(Object obj) {
		// Charset is ignored: two tables named "orders" with different charsets are equal, and two
		// tables with null names are equal too.
		return obj instanceof Table && java.util.Objects.equals(name, ((Table) obj).name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(name);
	}
}
