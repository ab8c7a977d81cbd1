/*
 * Management interface for DataCache that declares no attributes or operations.
 */
package cn.jalrenia.cdc.datacache;

public interface DataCacheMBean {

}
