/*
 * Base class that holds the optional charset attribute shared by filter configuration elements;
 * XmlTransient keeps the class out of the XML type mapping while its field still maps as an
 * attribute on each subclass's element.
 */
package cn.jalrenia.cdc.extract.filter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 带字符集属性的过滤配置基类(FilterConfig、Schema、Table)
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public class TableCharset implements Serializable {

	private static final long serialVersionUID = 2870427335924154018L;

	/**
	 * 字符集，可为空
	 */
	@XmlAttribute
	protected String charset;

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
