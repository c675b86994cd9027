/*
 * Parcelable holder for one city's id, name and spell_name, so a city can be carried in an Intent
 * or Bundle; CREATOR rebuilds it through the Parcel constructor.
 */
package com.jaldavo.express.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class City implements Parcelable {

	public String id;// ID
	public String cityName; // 名称
	public String spell_name;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {

		@Override
		public City createFromParcel(Parcel in) {
			return new City(in);
		}

		@Override
		public City[] newArray(int size) {
			return new City[size];
		}
	};

	/**
	 * Reads the three strings in the order writeToParcel writes them; a change to one order needs
	 * the same change to the other.
	 */
	public City(Parcel p) {
		id = p.readString();
		cityName = p.readString();
		spell_name = p.readString();
	}

	public City() {

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(cityName);
		out.writeString(spell_name);
	}

}
