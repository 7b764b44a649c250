/*
 * Pairs a pass flag with a message and exposes both through public fields as well as through
 * getters and setters.
 */
package com.galrifen.Tmsp7.bgservice;

public class ResponseModel {
    public boolean IsPass;
    public String Message;

    public boolean isIsPass() {
        return IsPass;
    }

    public void setIsPass(boolean isPass) {
        IsPass = isPass;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
