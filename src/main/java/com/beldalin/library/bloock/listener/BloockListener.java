package com.beldalin.library.bloock.listener;

import com.beldalin.library.bloock.model.BloockModel;

public interface BloockListener {
    /**
     * @param result  结果码
     * @param mac     当前操作的设备地址，可为空
     * @param message 本次通信的日志
     */
    void onBloockResult(int result, String mac, String message);

    void onBloockSuccess(BloockModel bloockModel);
}
