/*
 * District record carried as a Parcel; writeToParcel writes eight strings and then the nested
 * City, and the Parcel constructor reads them in that same order, which is not the declaration
 * order.
 */
package com.jaldavo.express.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Prefecture implements Parcelable {
	public String sessionId;

	public String id;// ID
	public String prefectureName; // 名称
	public String cityId; // 城市id

	public String createTime;
	public String modTime;

	public City city;

	public String prefectureCode;
	public String spell_name;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Prefecture> CREATOR = new Parcelable.Creator<Prefecture>() {

		@Override
		public Prefecture createFromParcel(Parcel in) {
			return new Prefecture(in);
		}

		@Override
		public Prefecture[] newArray(int size) {
			return new Prefecture[size];
		}
	};

	/**
	 * Keep this sequence identical to writeToParcel, because values are matched by position only.
	 */
	public Prefecture(Parcel p) {
		id =p.readString();
		cityId = p.readString();
		prefectureName =p.readString();
		prefectureCode = p.readString();
		modTime = p.readString();
		createTime =p.readString();
		sessionId = p.readString();
		spell_name =p.readString();
		// writeParcelable and readParcelable require City to be Parcelable; City's class loader is
		// passed so the nested object can be rebuilt.
		city = p.readParcelable(City.class.getClassLoader());
	}

	public Prefecture() {

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(cityId);
		out.writeString(prefectureName);
		out.writeString(prefectureCode);
		out.writeString(modTime);
		out.writeString(createTime);
		out.writeString(sessionId);
		out.writeString(spell_name);
		out.writeParcelable(city, flags);
	}

}
