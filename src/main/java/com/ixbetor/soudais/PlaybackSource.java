package com.ixbetor.soudais;

/**
 * Where the player takes a remote track from.
 */
public enum PlaybackSource {
	/**
	 * This is stored in preferences by name, so renaming a constant makes stored values fail in
	 * valueOf.
	 */
	STREAM
}
