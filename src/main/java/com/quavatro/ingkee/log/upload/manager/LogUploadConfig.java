package com.quavatro.ingkee.log.upload.manager;

import android.content.Context;

/**
 * 日志上传配置
 */
public interface LogUploadConfig {
	
	/**
	 * appContext
	 * @return
	 */
	Context getContext();

	/**
	 * 获取用户id
	 * @return
	 */
	@Deprecated
	String getUid();

	/**
	 * 获取业务名称
	 * @return
	 */
	@Deprecated
	String getBizName();

	/**
	 * 获取轮询后台获取日志上传任务状态的Url
	 * @return
	 */
	String getStatusQueryUrl();

	/**
	 * 获取上传成功后需要向后台确认结果的Url
	 * @return
	 */
	String getResultUpdateUrl();
	
	/**
	 * 获取自定义token的url
	 * @return
	 */
	String getTokenUrl();

}
