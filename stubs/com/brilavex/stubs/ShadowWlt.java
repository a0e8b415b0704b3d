package com.brilavex.stubs;

import ToBmp.Wlt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native wlt photo decoder (library Wlt). The real decoder turns a card's photo
 * into a bitmap only with a valid Termb.Lic licence; that check stays in force, and this stand-in
 * always refuses: it returns LICENCE_REFUSED and writes nothing. It keeps the text arguments of
 * the last call, so a caller can see what reached the decoder.
 */
@Implements(Wlt.class)
public class ShadowWlt {
    public static final int LICENCE_REFUSED = -1;
    public static List<String> lastArgs = new ArrayList<>();

    @Implementation
    protected int GetBmp(String wltPath, String bmpPath, String authPath) {
        lastArgs = Arrays.asList(wltPath, bmpPath, authPath);
        return LICENCE_REFUSED;
    }

    @Implementation
    protected int GetBmpByBuff(byte[] wlt, String picPath, String gdPicPath, byte[] wlt2) {
        lastArgs = Arrays.asList(picPath, gdPicPath);
        return LICENCE_REFUSED;
    }
}
