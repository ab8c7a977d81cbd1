/*
 * Converts a subscription configuration, an extractId attribute and a filter-config child, to and
 * from XML through JAXB. toByteArray marshals into an in-memory buffer, while fromByteArray and
 * fromFile unmarshal from bytes or from a file. Each call builds a new JAXBContext, and any
 * failure turns into a ParseSubInfoException with code 500 and a fixed message.
 */
package cn.jalrenia.cdc.common.subcription.model;

import cn.jalrenia.cdc.common.subcription.exception.ParseSubInfoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * 订阅信息配置契约对象
 */
@XmlRootElement(name = "subscriptionInfo")
public class SubscriptionInfo {
	
	/**
	 * Error code shared by every ParseSubInfoException thrown in this class.
	 */
	static String ERROR_CODE= "500";

	private String extractId;

	/**
	 * 拼装info数据
	 * @return
	 */
	public static byte[] toByteArray(SubscriptionInfo info)throws ParseSubInfoException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JAXBContext context = JAXBContext.newInstance(SubscriptionInfo.class);
			Marshaller marshaller = context.createMarshaller();
			// A null info or any marshalling error is caught below and reported as the same parse
			// exception.
			marshaller.marshal(info, out);
			return out.toByteArray();
		} catch (Exception e1) {
			throw new ParseSubInfoException(ERROR_CODE,"can not parse the subInfo");
		}
	}

	/**
	 * 解析info数据
	 * @param byteArray 数据字节
	 * @return SubscriptionInfo
	 */
	public static SubscriptionInfo fromByteArray(byte[] byteArray) {
		try {
			JAXBContext context = JAXBContext.newInstance(SubscriptionInfo.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// 禁止DTD和外部实体，防止XXE
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = xif.createXMLStreamReader(new ByteArrayInputStream(byteArray));
			// The context knows only SubscriptionInfo, so a document with another root element
			// fails here instead of at the cast.
			return (SubscriptionInfo) unmarshaller.unmarshal(reader);
		} catch (Exception e) {
			throw new ParseSubInfoException(ERROR_CODE,"can not parse the subInfo");
		}
	}

    public static SubscriptionInfo fromFile(File file) {
        try {
            JAXBContext context = JAXBContext.newInstance(SubscriptionInfo.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            return (SubscriptionInfo) unmarshaller.unmarshal(file);
        } catch (Exception e) {
            throw new ParseSubInfoException(ERROR_CODE,"can not parse the subInfo");
        }
    }



    public SubFilterConfig getSubFilterConfig() {
        return subFilterConfig;
    }

    public void setSubFilterConfig(SubFilterConfig subFilterConfig) {
        this.subFilterConfig = subFilterConfig;
    }

    /**
     * This field has no annotation, so JAXB binds it through the public getter and setter as a
     * child element of subscriptionInfo.
     */
    private SubFilterConfig subFilterConfig;

	/**
	 * required only shapes generated schemas; unmarshalling XML without the attribute leaves
	 * extractId null.
	 */
	@XmlAttribute(required = true,name = "extractId")
	public String getExtractId() {
		return extractId;
	}

	public void setExtractId(String extractId) {
		this.extractId = extractId;
	}
}
