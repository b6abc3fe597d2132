/*
 * Lists image file extensions as lowercase constants, with jpg and jpeg kept separate.
 */
package com.torleto.platform.libs.Media;

public enum ImageType
{
    jpg,
    jpeg,
    png,
    webp,
    gif;
}
