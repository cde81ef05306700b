package com.ixlerel.dev8332.app136728;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Glide is asked to prefer ARGB_8888 bitmaps, at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
