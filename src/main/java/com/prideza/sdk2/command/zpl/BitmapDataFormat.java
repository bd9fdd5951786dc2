package com.prideza.sdk2.command.zpl;

/**
 * How ^GF carries image data: ASCII hex, or ASCII hex in ZPL's compression scheme.
 */
public enum BitmapDataFormat {
    ASCII,
    COMPRESS
}
