/*
 * Address record that travels between Android components as a Parcel: writeToParcel writes all
 * eighteen string fields in declaration order and the Parcel constructor reads them back in that
 * same order. The no-argument constructor leaves every field null for code that fills them
 * directly.
 */
package com.jaldavo.express.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Address implements Parcelable {
	public String sessionId;
	public String id;// ID
	public String userName; // 用户名
	public String address; // 收件地址
	public String addressType; // 1 发件地址,2:收件地址
	public String telephoneNo; // 电话

	public String provinceId;
	public String cityId;
	public String prefectureId;
	/**
	 * Held as a string, like the ids, rather than as a boolean or number.
	 */
	public String isDefault;
	public String userId;
	public String createTime;
	public String modTime;

	public String provinceName;
	public String cityName;
	public String prefectureName;
	// 网点
	public String pointName;
	// 扩展备注信息
	public String str;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {

		@Override
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};

	/**
	 * Reads must stay in exactly the order writeToParcel writes; Parcel values carry no names, so
	 * inserting a field in only one of the two methods shifts every later value into the wrong
	 * field.
	 */
	public Address(Parcel p) {
		sessionId = p.readString();
		id = p.readString();
		userName = p.readString();
		address = p.readString();
		addressType = p.readString();
		telephoneNo = p.readString();
		provinceId = p.readString();
		cityId = p.readString();
		prefectureId = p.readString();
		isDefault = p.readString();
		userId = p.readString();
		createTime = p.readString();
		modTime = p.readString();
		provinceName = p.readString();
		cityName = p.readString();
		prefectureName = p.readString();
		pointName = p.readString();
		str = p.readString();
	}

	public Address() {

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(sessionId);
		out.writeString(id);
		out.writeString(userName);
		out.writeString(address);
		out.writeString(addressType);
		out.writeString(telephoneNo);
		out.writeString(provinceId);
		out.writeString(cityId);
		out.writeString(prefectureId);
		out.writeString(isDefault);
		out.writeString(userId);
		out.writeString(createTime);
		out.writeString(modTime);
		out.writeString(provinceName);
		out.writeString(cityName);
		out.writeString(prefectureName);
		out.writeString(pointName);
		out.writeString(str);
	}
}
