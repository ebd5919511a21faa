package com.bravorio.lagumegizoffln;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 uses four bytes per pixel, keeping full color and alpha.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // decode bitmaps as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
