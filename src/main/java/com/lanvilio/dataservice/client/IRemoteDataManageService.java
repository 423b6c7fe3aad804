package com.lanvilio.dataservice.client;

import com.lanvilio.dataservice.client.util.Index;

import java.util.List;

/**
 * 
 * @Title: IRemoteDataManageService.java
 * @Description: 集合、索引管理接口(支持查询/增加/删除)
 */
public interface IRemoteDataManageService {
	/**
	 * 路径
	 */
	String PATH_MANAGE_COLLECTION = "DataManage/Collection";
	/**
	 * Relative paths; no leading slash, so they are appended under the client base URL.
	 */
	String PATH_MANAGE_INDEX = "DataManage/Index";

	/**
	 * 查询集合列表
	 *
	 * @return
	 */
	List<String> queryCollections();

	/**
	 * 创建集合
	 *
	 * @param collectionName
	 */
	void createCollection(String collectionName);

	/**
	 * 删除集合
	 *
	 * @param collectionName
	 */
	void dropCollection(String collectionName);

	/**
	 * 查询某集合下的索引
	 *
	 * @param collectionName
	 */
	List<Index> queryIndex(String collectionName);

	/**
	 * 新增索引
	 *
	 * @param collectionName index{name:索引名称，unique:是否唯一，key:索引内容}
	 */
	void createIndex(String collectionName, Index index);

	/**
	 * 删除索引
	 *
	 * @param collectionName
	 * @param name
	 */
	void dropIndex(String collectionName, String name);
}
