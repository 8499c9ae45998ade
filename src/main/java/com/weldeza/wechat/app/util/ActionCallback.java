/*
 * Callback contract reporting whether an action succeeded or failed, with no payload.
 */
package com.weldeza.wechat.app.util;

/**
 * 动作执行结果的回调：成功与失败
 */
public interface ActionCallback
{
	void onSuccess();
	void onFailure();
}
