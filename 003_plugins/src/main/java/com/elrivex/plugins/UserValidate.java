/*
 * Queries a remote web service by appending the username to a fixed URL, reading the whole
 * response as text with IOUtils and parsing it as a JSON object. One method tests its status field
 * and the other returns its uuid field. Both catch JSON and I/O failures, print the stack trace
 * and fall back to false or null.
 */
package com.elrivex.plugins;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserValidate {

    public boolean isPremium(String username) {


        String usernameValidator = "http://tools.plugin-site.example/minecraft/validator/" + username;

        try {
            String data = IOUtils.toString(new URL(usernameValidator));
            JSONObject result = new JSONObject(data);
            // A response without a status field makes get throw JSONException, so the catch
            // answers false.
            if (result.get("status").equals("premium")) {
                return true;
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    public String getUUID(String username) {

        String uuidAPI = "http://tools.plugin-site.example/minecraft/uuid/" + username;


        try {

            String data = IOUtils.toString(new URL(uuidAPI));
            JSONObject result = new JSONObject(data);
            return result.get("uuid").toString();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
