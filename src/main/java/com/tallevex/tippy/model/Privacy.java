/*
 * Plain holder for one policy document, keeping its language, version, checks, optional checks and
 * body as strings. It is filled through the no-argument constructor and the setters. It does not
 * extend SugarRecord, so unlike the other models here it has no storage methods of its own.
 */
package com.tallevex.tippy.model;

public class Privacy {

    private String language, version, checks, checks_optional, body;

    public Privacy() {
    }

    public String getBody() {
        return body;
    }

    public String getChecks() {
        return checks;
    }

    public String getChecks_optional() {
        return checks_optional;
    }

    public String getLanguage() {
        return language;
    }

    public String getVersion() {
        return version;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChecks(String checks) {
        this.checks = checks;
    }

    public void setChecks_optional(String checks_optional) {
        this.checks_optional = checks_optional;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
