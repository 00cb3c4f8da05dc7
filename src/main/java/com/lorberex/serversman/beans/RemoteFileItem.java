/*
 * A FileItem with a link and a display-ready path and name. It keeps FileItem's equals and
 * hashCode, so two items with the same path are equal whatever their href. toString lists these
 * three fields before the inherited ones.
 */
package com.lorberex.serversman.beans;

public class RemoteFileItem extends FileItem{
    
    public String href;
    public String displaypath;
    public String displayname;
    
    
    

    
    @Override
    public String toString() {
        return "RemoteFileItem [href=" + href + ", displaypath="
                + displaypath + ", displayname=" + displayname + ", path="
                + path + ", contenttype=" + contenttype + ", name=" + name
                + ", datetime=" + datetime + ", uri=" + uri
                + ", datetimeLong=" + datetimeLong + ", size=" + size
                + ", username=" + username + ", password=" + password
                + ", nodename=" + nodename + ", remoteDeviceName="
                + remoteDeviceName + ", parentFileDir=" + parentFileDir
                + ", file_belong_to=" + file_belong_to + "]";
    }
    
    
    
}
