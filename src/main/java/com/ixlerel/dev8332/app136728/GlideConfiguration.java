/*
 * Glide module that makes Glide prefer ARGB_8888 when decoding images. It registers no extra
 * components.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
