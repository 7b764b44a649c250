/*
 * Turns a JSON array of terminal records into a list of simple value objects, each storing the
 * record's commids field as its mac and its dataTerminalId field as its id. Missing fields come
 * back as empty strings from optString rather than null.
 */
package com.beldalin.library.bloockbusiness.model;

import com.beldalin.library.bloockbusiness.core.E6BloockCore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloockModel {
    private String mac;
    private String id;

    public static List<BloockModel> createListByJson(JSONArray array){
        List<BloockModel> modelList=new ArrayList<>();
        // A null array, or an element that is not a JSON object, raises an exception here that is
        // logged; models parsed before that point are still returned.
        try {
            for(int i=0;i<array.length();i++){
                BloockModel model=new BloockModel();
                JSONObject obj=array.optJSONObject(i);
                String commids=obj.optString("commids");
                model.setMac(commids);
                String id=obj.optString("dataTerminalId");
                model.setId(id);

                modelList.add(model);
            }
        }catch (Exception e){
            E6BloockCore.the().printw(e.getMessage());
        }
        return modelList;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
