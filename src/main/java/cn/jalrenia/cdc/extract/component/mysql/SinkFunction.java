/*
 * Callback given each streamed event; false stops the timestamp scan.
 */
package cn.jalrenia.cdc.extract.component.mysql;

public interface SinkFunction<EVENT> {

    boolean sink(EVENT event);

}
