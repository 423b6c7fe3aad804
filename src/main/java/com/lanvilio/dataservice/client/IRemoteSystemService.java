package com.lanvilio.dataservice.client;

import java.util.List;
import java.util.Map;

/**
 * 
 * @Title: IRemoteSystemService.java
 * @Description: 远程系统状态监控接口
 */
public interface IRemoteSystemService {

	/**
	 * 获取远程JVM基本信息 peak_thread_num(峰值线程数)、be_free_memory(程序剩余可用内存)、be_total_memory(程序已分配内存)
	 * be_max_memory(程序最大可分配内存)、system_free_memory(剩余系统可用内存)、system_total_memory(系统内存大小)
	 *
	 * @return
	 */
	Map<String, String> querySystemRunInfo();

	/**
	 * 获取远程JVM信息 peak_thread_num(<String,String>峰值线程数)、be_free_memory(程序剩余可用内存)、be_total_memory(程序已分配内存)
	 * be_max_memory(程序最大可分配内存)、system_free_memory(剩余系统可用内存)、system_total_memory(系统内存大小)、id(String)、url(String)
	 *
	 * @return Map<String, Map<String, Object>>
	 */
	Map<String, Map<String, Object>> queryDataServiceRunInfo();

	/**
	 * 获取远程日志查询转
	 *
	 * @return<主log4j根日志级别Map<loggerName,loggLevel>（Map<String,String>）、其它日志级别 Map<loggerName,loggLevel>（Map<String,String>Map）>
	 */
	Map<String, List<Map<String, Object>>> queryLogInfos();

	/**
	 * 获取远程日志等级
	 *
	 * @return
	 */
	Map<String, String> queryLogLevel();
}
