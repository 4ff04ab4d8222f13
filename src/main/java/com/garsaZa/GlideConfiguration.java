package com.garsaZa;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(final f_2 builder) {
		// Overwrites this field on the builder with PREFER_ARGB_8888 each time it runs.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
