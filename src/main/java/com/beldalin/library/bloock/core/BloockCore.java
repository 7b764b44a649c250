/*
 * Process-wide singleton holding what one lock session needs: the context, the listener, the
 * allowed MACs and a running log. Each print method writes to logcat and also appends the message
 * plus a newline to the log. onBloockResult passes that log to the listener as its message, so the
 * listener sees every line printed so far.
 */
package com.beldalin.library.bloock.core;

import android.content.Context;
import android.util.Log;

import com.beldalin.library.bloock.listener.BloockListener;
import com.beldalin.library.bloock.model.BloockModel;

import java.util.ArrayList;
import java.util.List;

public class BloockCore {
    private static final String TAG = "BloockCore";
    private static BloockCore mCore;
    private Context mContext;
    private BloockListener mListener;
    private List<String> mListMac = new ArrayList<>();
    private StringBuilder mSbLog = new StringBuilder();//本次通信的日志，断开后清空

    /**
     * Created on the first call; every later call returns the same instance, so values set through
     * one caller are seen by all.
     */
    public static BloockCore the() {
        if (mCore == null) {
            mCore = new BloockCore();
        }
        return mCore;
    }

    public void printd(String msg) {
        Log.d(TAG, msg);
        mSbLog.append(msg).append('\n');
    }

    public void printi(String msg) {
        Log.i(TAG, msg);
        mSbLog.append(msg).append('\n');
    }

    public void printw(String msg) {
        Log.w(TAG, msg);
        mSbLog.append(msg).append('\n');
    }

    public StringBuilder getSbLog() {
        return mSbLog;
    }

    public void onBloockResult(int result) {
        // The one-argument form reports an empty MAC string.
        onBloockResult(result, "");
    }

    public void onBloockResult(int result, String mac) {
        // With no listener set, results are dropped without notice.
        if (mListener != null) {
            mListener.onBloockResult(result, mac, mSbLog.toString());
        }
    }

    public void onBloockSuccess(BloockModel bloockModel) {
        if (mListener != null) {
            mListener.onBloockSuccess(bloockModel);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setListener(BloockListener listener) {
        this.mListener = listener;
    }

    public List<String> getListMac() {
        return mListMac;
    }

    public void setListMac(List<String> macs) {
        // Copies the list, so later changes to the caller's list don't reach the core; a null list
        // throws here.
        mListMac = new ArrayList<>(macs);
    }
}
