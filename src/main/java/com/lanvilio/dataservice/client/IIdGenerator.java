package com.lanvilio.dataservice.client;

/**
 * 
 * @Title: IIdGenerator.java
 * @Description: ID自增生成器
 */
public interface IIdGenerator {
	/**
	 * 根据名称获取下一个ID
	 *
	 * @param name
	 * @return
	 */
	Long nextId(String name);
	/**
	 * 获取下一个ID
	 *
	 * @param idType
	 * @return
	 */
	Long nextId(Integer idType);
	/**
	 * 获取全部ID数
	 *
	 * @return
	 */
	long countAll();
}
