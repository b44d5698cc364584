package com.quameria.font.icon.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-args constructor leaves fsType 0, the same as INSTALLABLE.
 */
@Data
@NoArgsConstructor
public class FontEmbeddingRestrictions {

	/** Installable embedding (fsType 0). */
	public static final FontEmbeddingRestrictions INSTALLABLE = new FontEmbeddingRestrictions(0);

	/** Restricted license embedding. */
	public static final int RESTRICTED_LICENSE = 0x0002;
	/** Preview and print embedding. */
	public static final int PREVIEW_AND_PRINT = 0x0004;
	/** Editable embedding. */
	public static final int EDITABLE = 0x0008;
	/** No subsetting permitted. */
	public static final int NO_SUBSETTING = 0x0100;
	/** Bitmap embedding only. */
	public static final int BITMAP_ONLY = 0x0200;

	/** Raw OS/2 fsType field. */
	private int fsType;

	/**
	 * Rejects any bit above the low 16, so 0x10000 and negative values throw.
	 */
	public FontEmbeddingRestrictions(int fsType) {
		// fsType is stored as an unsigned 16-bit field
		if ((fsType & ~0xffff) != 0) {
			throw new IllegalArgumentException("fsType must be an unsigned 16-bit value");
		}
		this.fsType = fsType;
	}

	public static FontEmbeddingRestrictions of(int fsType) {
		return new FontEmbeddingRestrictions(fsType);
	}

	/**
	 * True only when no bit is set; every has check is then false.
	 */
	public boolean installable() {
		return this.fsType == 0;
	}

	/**
	 * A combined mask is true when any one of its bits is set.
	 */
	public boolean has(int flag) {
		return (this.fsType & flag) != 0;
	}
}
