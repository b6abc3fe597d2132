/*
 * Plain holder for one attachment, with local and server ids starting at -1.
 */
package com.torleto.client.model;

public class AttachmentInfo
{
    public int localId = -1;
    public int serverId = -1;
    public String title;
    public String url = "";
    public String imagePath = "";
}
