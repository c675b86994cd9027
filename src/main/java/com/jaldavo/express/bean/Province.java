/*
 * Parcelable holder for one province's id, name and spell_name, so a province can be carried in an
 * Intent or Bundle; CREATOR rebuilds it through the Parcel constructor.
 */
package com.jaldavo.express.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Province implements Parcelable {

	public String id;// ID
	public String provinceName; // 名称
	public String spell_name;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Province> CREATOR = new Parcelable.Creator<Province>() {

		@Override
		public Province createFromParcel(Parcel in) {
			return new Province(in);
		}

		@Override
		public Province[] newArray(int size) {
			return new Province[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; if the orders differ, every
	 * string lands in the wrong field.
	 */
	public Province(Parcel p) {
		id = p.readString();
		provinceName = p.readString();
		spell_name = p.readString();
	}

	public Province() {

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(provinceName);
		out.writeString(spell_name);
	}

}
