/*
 * Holds an enabled flag and thirteen width/height pairs for camera picture and video sizes. A
 * Builder fills one instance, Parcel methods copy it between processes, and getPictureSizes and
 * getSizes turn chosen pairs into ordered lists of size objects. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, or values end up in the wrong slots.
 */
package com.torrodor.camera;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.camera.util.CameraSize;

import java.util.ArrayList;

public class CameraParams implements Parcelable {
	
	private boolean enabled;
	/**
	 * Each pair stores width at index 0 and height at index 1. Both stay 0 until a setter writes
	 * them, and toSize treats that as unset.
	 */
	private int[] primarySize = new int[2];
	private int[] secondarySize = new int[2];
	private int[] tertiarySize = new int[2];
	private int[] frontPrimarySize = new int[2];
	private int[] frontSecondarySize = new int[2];
	private int[] frontTertiarySize = new int[2];
	private int[] videoPrimarySize = new int[2];
	private int[] videoSecondarySize = new int[2];
	private int[] videoTertiarySize = new int[2];
	private int[] videoQuaternarySize = new int[2];
	private int[] highPrimarySize = new int[2];
	private int[] highSecondarySize = new int[2];
	private int[] defaultSize = new int[2];
	
	public static final Parcelable.Creator<CameraParams> CREATOR = new Parcelable.Creator<CameraParams>() {
		@Override
		public final CameraParams createFromParcel(Parcel source) {
			return new CameraParams(source);
		}

		@Override
		public final CameraParams[] newArray(int size) {
			return new CameraParams[size];
		}
	};
	
	private CameraParams(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Reads the flag and then the arrays in exactly the order writeToParcel writes them. Each
	 * array is read into a length-2 array, so the stored lengths must match.
	 */
	private CameraParams(Parcel source) {
		// Only 1 gives true; any other stored value gives false.
		enabled = source.readInt() == 1;
		
		source.readIntArray(primarySize);
		source.readIntArray(secondarySize);
		source.readIntArray(tertiarySize);
		source.readIntArray(frontPrimarySize);
		source.readIntArray(frontSecondarySize);
		source.readIntArray(frontTertiarySize);
		source.readIntArray(videoPrimarySize);
		source.readIntArray(videoSecondarySize);
		source.readIntArray(videoTertiarySize);
		source.readIntArray(videoQuaternarySize);
		source.readIntArray(highPrimarySize);
		source.readIntArray(highSecondarySize);
		source.readIntArray(defaultSize);
	}
	
	// Returns null when either dimension is unset.
	private static CameraSize toSize(int[] size) {
		// For example, {640, 480} gives a 640x480 size, while {640, 0} or {-1, 480} gives null.
		return (size[0] > 0 && size[1] > 0) ? new CameraSize(size[0], size[1]) : null;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Always returns three entries in primary, secondary, tertiary order. An unset pair appears as
	 * a null entry rather than being left out, so positions stay fixed.
	 */
	public final ArrayList<com.android.camera.a.a> getPictureSizes() {
		final ArrayList<com.android.camera.a.a> sizes = new ArrayList<>();
		sizes.add(toSize(primarySize));
		sizes.add(toSize(secondarySize));
		sizes.add(toSize(tertiarySize));
		return sizes;
	}
	
	/**
	 * A back camera with isHQ returns high primary, high secondary and default (three entries). A
	 * back camera without isHQ returns the four video sizes. A front camera returns the three
	 * front sizes, and isHQ is ignored. Unset pairs appear as nulls; for example, getSizes(true,
	 * true) after useDefaultSize() has 640x480 as its third entry.
	 */
	public final ArrayList<com.android.camera.a.a> getSizes(boolean isBack, boolean isHQ) {
		final ArrayList<com.android.camera.a.a> sizes = new ArrayList<>();
		if (isBack) {
			if (isHQ) {
				sizes.add(toSize(highPrimarySize));
				sizes.add(toSize(highSecondarySize));
				sizes.add(toSize(defaultSize));
			} else {
				sizes.add(toSize(videoPrimarySize));
				sizes.add(toSize(videoSecondarySize));
				sizes.add(toSize(videoTertiarySize));
				sizes.add(toSize(videoQuaternarySize));
			}
		} else {
			sizes.add(toSize(frontPrimarySize));
			sizes.add(toSize(frontSecondarySize));
			sizes.add(toSize(frontTertiarySize));
		}
		return sizes;
	}
	
	public static final class Builder {
		
		/**
		 * The one instance every setter changes. build returns this same object rather than a
		 * copy, so setter calls after build still change the built params.
		 */
		private final CameraParams params;
		
		public Builder(boolean enabled) {
			this.params = new CameraParams(enabled);
		}
		
		public final CameraParams build() {
			return params;
		}
		
		public final Builder setPrimarySize(int w, int h) {
			params.primarySize[0] = w;
			params.primarySize[1] = h;
			return this;
		}
		
		public final Builder setSecondarySize(int w, int h) {
			params.secondarySize[0] = w;
			params.secondarySize[1] = h;
			return this;
		}
		
		public final Builder setTertiarySize(int w, int h) {
			params.tertiarySize[0] = w;
			params.tertiarySize[1] = h;
			return this;
		}
		
		public final Builder setFrontPrimarySize(int w, int h) {
			params.frontPrimarySize[0] = w;
			params.frontPrimarySize[1] = h;
			return this;
		}
		
		public final Builder setFrontSecondarySize(int w, int h) {
			params.frontSecondarySize[0] = w;
			params.frontSecondarySize[1] = h;
			return this;
		}
		
		public final Builder setFrontTertiarySize(int w, int h) {
			params.frontTertiarySize[0] = w;
			params.frontTertiarySize[1] = h;
			return this;
		}
		
		public final Builder setVideoPrimarySize(int w, int h) {
			params.videoPrimarySize[0] = w;
			params.videoPrimarySize[1] = h;
			return this;
		}
		
		public final Builder setVideoSecondarySize(int w, int h) {
			params.videoSecondarySize[0] = w;
			params.videoSecondarySize[1] = h;
			return this;
		}
		
		public final Builder setVideoTertiarySize(int w, int h) {
			params.videoTertiarySize[0] = w;
			params.videoTertiarySize[1] = h;
			return this;
		}
		
		public final Builder setVideoQuaternarySize(int w, int h) {
			params.videoQuaternarySize[0] = w;
			params.videoQuaternarySize[1] = h;
			return this;
		}
		
		/**
		 * The default pair is read only on the back-camera isHQ path of getSizes.
		 */
		public final Builder useDefaultSize() {
			params.defaultSize[0] = 640;
			params.defaultSize[1] = 480;
			return this;
		}
		
	}

	@Override
	public int describeContents() {
		// 0 reports no special contents, such as file descriptors, in the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag is written as 1 or 0, followed by the arrays; this order is the layout the
		// Parcel constructor expects.
		dest.writeInt(enabled ? 1 : 0);
		dest.writeIntArray(primarySize);
		dest.writeIntArray(secondarySize);
		dest.writeIntArray(tertiarySize);
		dest.writeIntArray(frontPrimarySize);
		dest.writeIntArray(frontSecondarySize);
		dest.writeIntArray(frontTertiarySize);
		dest.writeIntArray(videoPrimarySize);
		dest.writeIntArray(videoSecondarySize);
		dest.writeIntArray(videoTertiarySize);
		dest.writeIntArray(videoQuaternarySize);
		dest.writeIntArray(highPrimarySize);
		dest.writeIntArray(highSecondarySize);
		dest.writeIntArray(defaultSize);
	}
	
}
