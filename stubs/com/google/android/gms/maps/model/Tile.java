package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the map tile that the tile-provider binder interface carries: a width, a height
 * and the tile's image bytes, written to and read from a Parcel in that order.
 */
public final class Tile implements Parcelable {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public static final Parcelable.Creator<Tile> CREATOR = new Parcelable.Creator<Tile>() {
		@Override
		public Tile createFromParcel(Parcel in) {
			return new Tile(in.readInt(), in.readInt(), in.createByteArray());
		}

		@Override
		public Tile[] newArray(int size) {
			return new Tile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Plain layout; the library's writes safe-parcel field headers.
		out.writeInt(width);
		out.writeInt(height);
		out.writeByteArray(data);
	}
}
