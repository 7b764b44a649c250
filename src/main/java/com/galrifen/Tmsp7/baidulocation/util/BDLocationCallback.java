/*
 * Single-method callback through which a Baidu BDLocation fix is passed to a receiver.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import com.baidu.location.BDLocation;

/**
 * 回传位置接口
 *
 */
public interface BDLocationCallback {
	public void uploadBDLocation(BDLocation location);
}
