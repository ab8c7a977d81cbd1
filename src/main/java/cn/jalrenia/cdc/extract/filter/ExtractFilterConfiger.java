/*
 * Reads and writes the table filter configuration as XML through JAXB, holding one file name and
 * the FilterConfig tree bound to it. load replaces the held tree with the parsed file; save writes
 * the held tree back to that file, so the file name must be set first.
 */
package cn.jalrenia.cdc.extract.filter;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * 
 * 配置文件解析类
 * 
 *
 */
public class ExtractFilterConfiger {
	/**
	 * Stays null until load or setFilterConfig runs.
	 */
	private FilterConfig filterConfig = null;
	private String configFilename = null;
	
	public ExtractFilterConfiger(String configFilename) {
		this.configFilename = configFilename;
	}
	
	/**
	 * Writes a sample file with one schema S1 that holds one table T1.
	 */
	public static void main(String[] args) {
		ExtractFilterConfiger configer = new ExtractFilterConfiger("F:/TableFilterConfig.xml");
		
		FilterConfig config = new FilterConfig();
		Schema schema = new Schema();
		schema.setName("S1");
		Table table = new Table();
		table.setName("T1");
		schema.getTable().add(table);
		config.getSchema().add(schema);
		configer.setFilterConfig(config);
		try {
			configer.save();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载配置
	 * @throws JAXBException
	 */
	public void load() throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(FilterConfig.class);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        // A null schema turns off XSD validation, so only the JAXB annotations shape the parse.
        unmarshaller.setSchema(null);
        this.filterConfig = (FilterConfig) unmarshaller.unmarshal(new File(configFilename));
	}
	
	/**
	 * 保存配置
	 * @throws JAXBException
	 */
	public void save() throws JAXBException {
        // A context built from a package name finds its classes through the package's
        // ObjectFactory.
        JAXBContext jc = JAXBContext.newInstance("cn.jalrenia.cdc.extract.filter");
        Marshaller marshaller = jc.createMarshaller();
        File f = new File(configFilename);
        // Writes indented XML so the file stays readable and editable by hand.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(filterConfig, f);
	}
	
	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public String getConfigFilename() {
		return configFilename;
	}

	public void setConfigFilename(String configFilename) {
		this.configFilename = configFilename;
	}
	
}
