package com.lanvilio.dataservice.client;

import com.lanvilio.dataservice.client.util.Pager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 
 * @Title: IRemoteDataService.java
 * @Description: 远程/本地集合数据服务
 */
public interface IRemoteDataService {

	/**
	 * 路径
	 */
	String SINGLE_PATH = "Entity/";
	/**
	 * Endpoint paths relative to the service base URL, combined by appending under it.
	 */
	String BATCH_PATH = "Entity/batch/";
	String COUNT_PATH = "Entity/count/";
	String SUBDOC_PATH = "Entity/sub/";


	/**
	 * 单条插入
	 *
	 * @param collectionName
	 * @param obj
	 * @return
	 */
	long insertOne(String collectionName, Object obj);

	/**
	 * 批量插入
	 *
	 * @param collectionName
	 * @param objList
	 * @return
	 */
	long insertMany(String collectionName, Collection<?> objList);

	/**
	 * 更新子集或创建子集同时跟新
	 *
	 * @param collectionName
	 * @param cond  用于匹配更新的子集文档
	 * @param itemToRemove
	 * @param itemToAdd
	 * @return 影响行数
	 */
	long updateArrayItem(String collectionName, Map<String, ?> cond, Map<String, ?> itemToRemove, Map<String, ?> itemToAdd);

	/**
	 * 根据条件修改一个文档内容，使用原生JSon命令格式.
	 *
	 * @param collectionName
	 * @param id
	 * @param content
	 * @return 影响行数
	 */
	long updateOne(String collectionName, Object id, Object content);

	/**
	 * 根据条件修改文档内容，使用原生JSon命令格式.
	 *
	 * @param collectionName
	 * @param filter
	 * @param content
	 * @return 影响行数
	 */
	long updateMany(String collectionName, Map<String, ?> filter, Object content);

	/**
	 * 根据条件删除第一个文档
	 *
	 * @param collectionName
	 * @param id
	 * @return 影响行数
	 */
	long deleteOne(String collectionName, Object id);

	/**
	 * 根据条件删除文档
	 *
	 * @param collectionName
	 * @param filter
	 * @return 影响行数
	 */
	long deleteMany(String collectionName, Map<String, ?> filter);

	/**
	 * 根据条件查询文档（分页）
	 *
	 * @param collectionName
	 * @param columns
	 * @return
	 */
	Pager<Map<String, ?>> query(String collectionName, String columns, Pager<Map<String, ?>> pager, Map<String, ?> filter);

	/**
	 * 根据条件查询记录数
	 *
	 * @param collectionName
	 * @param filter
	 * @return
	 */
	long queryCount(String collectionName, Map<String, ?> filter);

	/**
	 * 根据条件查询文档（集合）
	 *
	 * @param collectionName
	 * @return
	 */
	List<Map<String, Object>> query(String collectionName, String columns, final Map<String, ?> filter);

	/**
	 * 根据条件查询一个文档
	 *
	 * @param collectionName
	 * @param columns
	 * @return
	 */
	Map<String, Object> queryOne(String collectionName, String columns, final Map<String, ?> filter);

	/**
	 * 多线程插入
	 *
	 * @param collectionName
	 * @param obj
	 */
	void largeConcurrentInsert(String collectionName, Object obj);

	/**
	 * 批量插入（不存在插入，存在更新）
	 *
	 * @param collectionName
	 * @param objList
	 * @return
	 */
	long saveOrUpdate(String collectionName, Collection<?> objList);

}
