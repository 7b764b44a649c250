/*
 * Resolves URL templates by putting the current user's service address in place of the @ServiceUrl
 * marker.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import com.galrifen.Tmsp7.baidulocation.ClientApplication;

/**
 * @本功能模块实现的主要功能:实现和服务器的交互的抽象类，主要包括Post/Get提交等等基础功能。
 */
public abstract class ServerProxy {

	public static String getActualUrl(final String aimUrl)
	{    
		//用当前用户的服务地址替换@ServiceUrl
		ClientApplication app = ClientApplication.getInstance();
		
		if(app.getCurrentUser() != null && aimUrl != null && !aimUrl.trim().equals("") && app.getCurrentUser().getSERVICE_URL() != null && !app.getCurrentUser().getSERVICE_URL().trim().equals("")){
	       return aimUrl.replace("@ServiceUrl", app.getCurrentUser().getSERVICE_URL());
		}else{
			return ""; 
		}
	}
}
