package com.beldalin.library.bloock.constants;

public interface BusinessConstants {
    /**
     * 等待中的蓝牙返回数据类型
     */
    enum BLEDataTypeEnum {
        /**
         * Listed first, so its ordinal is 0; the reply kinds follow it.
         */
        DEFAULT,
        LOCK_REPLY,//锁车返回
        UNLOCK_QUERY_REPLY,//开锁查询返回
        UNLOCK_QUERY_TRANSPORT_REPLY,//开锁查询传输返回
        UNLOCK_REPLY//开锁返回
    }
}
