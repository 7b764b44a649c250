/*
 * Holds the user's service URL, read through the getter.
 */
package com.galrifen.Tmsp7.baidulocation.bean;

/**
 * 当前用户参数：用户的服务地址（替换接口地址中的@ServiceUrl）。
 */
public class UserParam {

	private String SERVICE_URL;

	public String getSERVICE_URL() {
		return SERVICE_URL;
	}
}
