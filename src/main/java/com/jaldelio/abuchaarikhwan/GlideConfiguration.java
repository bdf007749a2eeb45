package com.jaldelio.abuchaarikhwan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that makes images decode as ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Each decoded pixel takes four bytes, so images use twice the memory of the RGB_565
        // alternative in exchange for alpha and full color depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
