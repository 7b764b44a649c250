package com.galrifen.Tmsp7.baidulocation.bean;

/**
 * 百度坐标转换接口的返回结果。
 */
public class BaiduConvResult {
}
