package cn.jalrenia.cdc.server;

/**
 * CDC服务组件
 */
public interface ICDCServer {
}
