/*
 * Describes one file entry with its metadata, plus the remote credentials and device names used to
 * reach it. Items are equal, and hash alike, by path alone.
 */
package com.lorberex.serversman.beans;

import android.net.Uri;

import com.lorberex.serversman.util.Globals;

import java.io.Serializable;

public class FileItem implements Serializable {

    private static final long serialVersionUID = 1L;
    public String path;
    public String contenttype;//文件类型
    public String name;//文件名
    public String datetime;//文件时间
    public Uri uri;//本地文件的URI
    public long datetimeLong;// 以Long的来表示的文件时间
    public String size;// Bytes

    // 以下是远程共享文件所需所要用到的一些变量
    public String username;// 远程设备用户名
    public String password;// 远程设备的密码
    public String nodename;// 远程设备的Egid
    public String remoteDeviceName;// 远程共享设备的设备名字

    public FileItem parentFileDir;
    public int file_belong_to;// 文件所属公共文件夹

    public boolean isDirectory() {
        // Gives false when contenttype is null; true only for the directory type string that
        // FileType.getMIMEType also returns.
        return Globals.TAG_OF_CONTENT_TYPE_DIR.equals(contenttype);
    }

    public boolean isDiskDevice() {
        // True only for a remote device named exactly "disk"; a null name gives false.
        return remoteDeviceName != null ? remoteDeviceName.equals("disk") : false;
    }


    @Override
    public int hashCode() {
        // Uses path only, in step with equals; a null path hashes to 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileItem other = (FileItem) obj;
        // Two items with null paths are equal even if every other field differs.
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Includes parentFileDir, whose own toString prints its parent in turn, so the text covers
        // the whole chain of parents.
        return "FileItem [path=" + path + ", contenttype=" + contenttype
                + ", name=" + name + ", datetime=" + datetime + ", uri=" + uri
                + ", datetimeLong=" + datetimeLong + ", size=" + size
                + ", username=" + username + ", password=" + password
                + ", nodename=" + nodename + ", remoteDeviceName="
                + remoteDeviceName + ", parentFileDir=" + parentFileDir
                + ", file_belong_to=" + file_belong_to + "]";
    }

}
