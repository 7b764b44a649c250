/*
 * Parses a server reply shaped as code, message and data into a status, a message and a payload.
 * The single-argument constructor keeps data as a JSON object, and the two-argument one keeps it
 * as a JSON array. isSuccess treats status 1 as success.
 */
package com.beldalin.library.bloockbusiness.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpResponseModel {
    private int status;
    private String msg = "";
    private JSONObject data;
    private JSONArray array;

    public HttpResponseModel() {
    }

    public HttpResponseModel(String result) {
        // Empty or unparsable input sets status -1 and an empty object, so getData is non-null in
        // those cases. A reply that parses but has no object under data still leaves data null.
        if (TextUtils.isEmpty(result)) {
            status = -1;
            data = new JSONObject();
            return;
        }
        try {
            JSONObject rootJson = new JSONObject(result);
            // optInt yields 0 when code is absent, so such a reply is not a success.
            status = rootJson.optInt("code");
            msg = rootJson.optString("message");
            data = rootJson.optJSONObject("data");
        } catch (Exception e) {
            status = -1;
            data = new JSONObject();
        }
    }

    /**
     * The isArray value is never read; choosing this overload is what selects the array payload.
     */
    public HttpResponseModel(String result, boolean isArray) {
        if (TextUtils.isEmpty(result)) {
            status = -1;
            array = new JSONArray();
            return;
        }
        try {
            JSONObject rootJson = new JSONObject(result);
            status = rootJson.optInt("code");
            msg = rootJson.optString("message");
            array = rootJson.optJSONArray("data");
        } catch (Exception e) {
            status = -1;
            array = new JSONArray();
        }
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONArray getArray() {
        return array;
    }

    public void setArray(JSONArray array) {
        this.array = array;
    }

    public boolean isSuccess() {
        return status == 1;
    }

}
