/*
 * An Account for a remote user whose constructor fills every extra field; passMatch has package
 * access, unlike the public fields.
 */
package com.lorberex.serversman.beans;

public class RemoteAccount extends Account{
    boolean passMatch;
    public String proxy;
    public String snhost;
    public String suffix;
    public RemoteAccount(String userid, String password,String snhost,String suffix,String proxy,boolean passMatch) {
        super(userid, password);
        this.snhost=snhost;
        this.suffix=suffix;
        this.proxy=proxy;
        this.passMatch=passMatch;
    }

}
