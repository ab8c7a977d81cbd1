package cn.jalrenia.cdc.dataservice;

/**
 * JMX接口：数据服务进程接口管理定义，用于查看进程运行状态情况，进行管理操作 
 *
 */
public interface DataServiceMBean {
	//TODO：定义JMX接口
}
