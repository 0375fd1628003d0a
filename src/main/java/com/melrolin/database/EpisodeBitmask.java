/*
 * Wraps an int of episode flags with chainable set, clear, toggle and test operations that change
 * the held value in place.
 */
package com.melrolin.database;

/**
 * flags for Episodes bitmask
 * 
 */
public class EpisodeBitmask {
	public static final int AUTOFLATTERED = 0x02;

	private int mBitmask;

	public EpisodeBitmask(int bitmask) {
		mBitmask = bitmask;
	}

	/**
	 * The cast keeps only the low 32 bits of the long.
	 */
	public EpisodeBitmask(long bitmask) {
		this((int) bitmask);
	}

	public EpisodeBitmask clearFlag(int flag) {
		// For example, mask 0x03 cleared of 0x02 becomes 0x01; a flag that was not set stays
		// unset.
		mBitmask = (~flag) & mBitmask;
		return this;
	}

	public int getBitmask() {
		return mBitmask;
	}

	public boolean isSet(int flag) {
		return (flag & mBitmask) != 0;
	}

	public EpisodeBitmask setFlag(int flag) {
		mBitmask |= flag;
		return this;
	}

	public String toString() {
		return "autoflattered: "
				+ this.isSet(AUTOFLATTERED) + "\n";

	}

	public EpisodeBitmask toggleFlag(int flag) {
		mBitmask ^= flag;
		return this;
	}

}
