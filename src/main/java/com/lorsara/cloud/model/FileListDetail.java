/*
 * Public-field holder for one parsed listing line: its text columns, the file name and a folder
 * flag.
 */
package com.lorsara.cloud.model;

public class FileListDetail
{
    public String permissions;
    public String numOfLinks;
    public String owner;
    public String group;
    public String size;
    public String modifyDate;
    public String filename;
    public boolean isFolder;
}
