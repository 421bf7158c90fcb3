package com.tallevex.tippy.model;

import com.orm.SugarRecord;

/**
 * The signed-in user, filled by Gson from the "value" object of the login reply.
 */
public class User extends SugarRecord {

    private String login_type;

    public User() {
    }

    public String getLogin_type() {
        return login_type;
    }

    public void setLogin_type(String login_type) {
        this.login_type = login_type;
    }
}
