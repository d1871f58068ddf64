/*
 * Holds a group's name, headline and admin participant, and builds one from a pulse message by
 * parsing that message's string form as JSON with a shared Gson. The name and headline start as
 * empty strings, so a parsed message that lacks them keeps those defaults. A message whose text is
 * not valid JSON yields null instead of an exception.
 */
package com.jalbeza.kin.pulselib;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessage;

public class GroupInfo {

    private String name = "";
    private String headline = "";
    private Participant groupAdmin;
    private String photo;
    private static final Gson gson = new Gson();
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }
    
    public Participant getGroupAdmin() {
        return groupAdmin;
    }

    public void setGroupAdmin(Participant groupAdmin) {
        this.groupAdmin = groupAdmin;
    }

    /**
     * Returns null when Gson throws a JsonSyntaxException, because the catch leaves groupInfo at
     * its initial null, so callers must null-check the result.
     */
    static GroupInfo getGroupInfoFromPulseMessage(PulseMessage message) {
        final String msgJson = message.toString();
        GroupInfo groupInfo = null;
        try {
            groupInfo = gson.fromJson(msgJson, GroupInfo.class);
        } catch (JsonSyntaxException ignored) {
            
        }
        return groupInfo;
        
    }
}
