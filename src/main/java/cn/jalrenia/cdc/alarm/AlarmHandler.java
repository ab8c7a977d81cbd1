package cn.jalrenia.cdc.alarm;

import cn.jalrenia.cdc.common.CDC;

/**
 * 报警
 *
 */
public interface AlarmHandler extends CDC {
    /**
     * 报警
     * @param extract 数据抽取标识
     * @param title 标题
     * @param msg 消息内容
     */
    void sendAlarm(String extract, String title, String msg);

}
