/*
 * An Account holding extra local settings; the constructor sets only userid and password, so the
 * other fields start null or false.
 */
package com.lorberex.serversman.beans;

public class LocalAccount extends Account{
    public String egid;
    public String egidPassword;
    public String proxy;
    public String snhost;
    public String broken;
    public String redirect;
    public String location;
    public boolean webaccess;
    public boolean gps;
    public LocalAccount(String userid, String password) {
        super(userid, password);
    }

}
