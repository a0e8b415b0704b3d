package com.brilavex.stubs;

import ToBmp.Wlt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native wlt photo decoder (library Wlt). The real decoder turns a card's photo
 * into a bitmap only with a valid Termb.Lic licence; that check stays in force, and this stand-in
 * always refuses: it returns LICENCE_REFUSED and writes nothing.
 */
@Implements(Wlt.class)
public class ShadowWlt {
    public static final int LICENCE_REFUSED = -1;

    @Implementation
    protected int GetBmp(String wltPath, String bmpPath, String authPath) {
        return LICENCE_REFUSED;
    }

    @Implementation
    protected int GetBmpByBuff(byte[] wlt, String picPath, String gdPicPath, byte[] wlt2) {
        return LICENCE_REFUSED;
    }
}
