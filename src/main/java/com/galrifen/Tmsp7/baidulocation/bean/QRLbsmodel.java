package com.galrifen.Tmsp7.baidulocation.bean;

/**
 * 二维码定位上传的一条数据。
 */
public class QRLbsmodel {
}
