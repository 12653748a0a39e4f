/*
 * Builds a "dsc_data" Core event from a social-profile JSON object, copying the social type,
 * picture, name and the optional email and gender into the properties set up by the base
 * constructor.
 */
package com.caltanix.sdk.bi.events;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

public class BiKpiDscDataEvent extends BiBaseEvent implements Proguard {
    public BiKpiDscDataEvent(JSONObject dataJson){
        super("dsc_data",EventTag.Core);
        ContextConstantUtils.getCurrentUser();

        try {

            // social_type, pic and name are read with getString, which throws when a key is
            // missing; the catch then leaves the event with only the keys added so far.
            String socialType = dataJson.getString("social_type");
            if (socialType.equals("fb")) {
                socialType = "facebook";
            }
            properties.addProperty("social_type", socialType);

            String icon = dataJson.getString("pic");
            if (!TextUtils.isEmpty(icon)) {
                properties.addProperty("icon", icon);
            }

            String nick_name = dataJson.getString("name");
            if (!TextUtils.isEmpty(nick_name)) {
                properties.addProperty("nick_name", nick_name);
            }

            // email and gender are checked with has() first, so a missing one is skipped without
            // ending the block. An email here replaces any stored email the base constructor
            // already added.
            String email = (dataJson.has("email")) ? dataJson.getString("email") : null;
            if (!TextUtils.isEmpty(email)) {
                properties.addProperty("email", email);
            }

            String gender = (dataJson.has("gender")) ? dataJson.getString("gender") : null;
            if (!TextUtils.isEmpty(gender)) {
                properties.addProperty("gender", gender);
            }

        }catch (Exception e ){
            e.printStackTrace();
        }
    }
}
