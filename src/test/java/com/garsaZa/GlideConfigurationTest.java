/*
 * Checks that Glide, built from the application context, picked up the manifest module's decode
 * format of PREFER_ARGB_8888.
 */
package com.garsaZa;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideAppliesTheModuleFromTheManifest() throws Exception {
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The getter is private, so reflection reads it.
		final Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}
}
