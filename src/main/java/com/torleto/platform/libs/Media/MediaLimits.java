/*
 * Holds maximum width, height and bitrate for media; fields start at zero until defaultLimits()
 * sets 1600, 1600 and 2000000.
 */
package com.torleto.platform.libs.Media;

public class MediaLimits
{
    public int maxWidth = 0;
    public int maxHeight = 0;
    public int bitrate = 0;

    public static MediaLimits defaultLimits()
    {
        final MediaLimits lim = new MediaLimits();
        lim.maxWidth = 1600;
        lim.maxHeight = 1600;
        lim.bitrate = 2000000;
        return lim;
    }
}
