package com.garsaZa;

/**
 * The largest bitmap the GPU takes, recorded by MaxTextureSizeLinearLayout on its first
 * accelerated draw; 0 until then.
 */
final class MaxTextureSize {

	static volatile int maxWidth;
	static volatile int maxHeight;

	private MaxTextureSize() {
	}
}
