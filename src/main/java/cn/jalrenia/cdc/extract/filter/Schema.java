package cn.jalrenia.cdc.extract.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly: each schema element holds its table elements and a name attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "table"
})
@XmlRootElement(name = "schema")
public class Schema
    extends TableCharset implements Serializable
{

	private static final long serialVersionUID = -2552514830840956152L;
	@XmlElement(required = true)
    protected List<Table> table;
    // Marked required, but load runs without validation, so getName can return null for a file
    // missing the attribute.
    @XmlAttribute(required = true)
    protected String name;

    /**
     * 获取表列表.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the table property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTable().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Table }
     * 
     * @return
     *     表列表
     */
    public List<Table> getTable() {
        // Created lazily so the returned list is never null and additions go straight into this
        // object.
        if (table == null) {
            table = new ArrayList<Table>();
        }
        return this.table;
    }

    /**
     * 获取Schema名称.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * 设置Schema名称.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
