package com.galrifen.Tmsp7.baidulocation.bean;

/**
 * 百度逆地理编码返回的地址信息。
 */
public class AddressModel {
}
