/*
 * Callback interface through which a numeric result status and a message are delivered to the
 * caller.
 */
package com.beldalin.library.bloockbusiness.listener;

public interface E6BloockListener {
    void onBloockResult(int status, String msg);
}
