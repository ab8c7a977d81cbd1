package cn.jalrenia.cdc.extract.filter;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the cn.jalrenia.cdc.extract.filter package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cn.jalrenia.cdc.extract.filter
     * 
     */
    
    public ObjectFactory() {
    }
    /**
     * Used when the JAXB context is built from the package name in ExtractFilterConfiger.save.
     * Each factory method only calls the matching no-argument constructor.
     */
    public FilterConfig createFilterConfig() {
        return new FilterConfig();
    }
    /**
     * Create an instance of {@link Table }
     * 
     */
    public Table createTable() {
        return new Table();
    }

    /**
     * Create an instance of {@link Schema }
     * 
     */
    public Schema createSchema() {
        return new Schema();
    }

}
