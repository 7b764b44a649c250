package com.galrifen.Tmsp7.baidulocation.bean;

/**
 * 百度逆地理编码接口的返回结果。
 */
public class BaiduGeoResult {
}
