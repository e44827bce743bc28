package com.synotra.synotra.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login payload: the user's credentials beside the device, location and message token.
 */
public class Login extends Logout {

    private String login;
    private String password;

    public Login(String login, String password, String deviceId, String latitude, String longitude, String msgtoken) {
        super(deviceId, latitude, longitude, msgtoken);
        this.login = login;
        this.password = password;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject().put("login", login).put("password", password);
    }
}
