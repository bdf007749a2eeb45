/*
 * Glide module that sets the default bitmap decode format to ARGB_8888, using four bytes per
 * pixel, and registers no extra components.
 */
package com.jaldelio.abuchaarikhwan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that makes images decode as ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty because no custom loaders, decoders or encoders are added.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
