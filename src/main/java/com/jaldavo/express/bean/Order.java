/*
 * Order record carried between Android components as a Parcel, covering sender, parcel, recipient,
 * price, state, appointment window and courier details. writeToParcel writes every field and the
 * Parcel constructor reads them back in exactly the same sequence. That sequence differs from the
 * declaration order: id is read late among the strings, the three int flags follow almost all the
 * strings, and the courier name and phone come last.
 */
package com.jaldavo.express.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {
	public String sessionId;

	public String id;
	public String sendUserName; // 寄件人
	public String sendAddress; // 寄件人地址
	public String sendTelephoneNo; // 寄件人电话
	public String sendCityName; // 寄件人地址区
	public String sendProvinceName; // 寄件人地址

	public String parcelName; // 物品类型
	public String remark; // 所需时限
	public String payment; // 付款方式
	public String parcelWeight; // 包裹重量

	public String receiptUserName;// 收件人
	public String receiptAddress; // 收件地址
	public String receiptCityName; // 收件人地址区
	public String receiptProvinceName; // 收件人地址
	public String receiptTelephoneNo; // 收件人电话

	public int orderChannel; // 订单途径，0无数据
	public int isValuation; // 是否已评价（0 未评价 1已评价）
	public int isPay; // 是否支付(0 未支付 1已支付)

	public String orderDetail;
	public String createTime;
	public String productType;
	public String userId;
	public String orderPrice;
	// 1 待处理，2 已分配订单 3 运送中 4 已签收 5已取消
	public String orderState;
	public String orderStateDis;
	public String appointmentStartTime;
	public String appointmentEndTime;
	public String orderId;
	public String mailNo;
	public String modTime;

	// 配送员
	public String courierName;
	public String courierPhone;

	/**
	 * Empty constructor for building an order in code; every field starts null or 0.
	 */
	public Order() {
	}

	/**
	 * Each read must mirror the matching write in writeToParcel in both position and type; a
	 * readInt where a string was written, or a swapped pair, silently misassigns every value after
	 * it.
	 */
	public Order(Parcel in) {
		sessionId = in.readString();
		sendUserName = in.readString();
		sendAddress = in.readString();
		sendTelephoneNo = in.readString();
		sendCityName = in.readString();
		sendProvinceName = in.readString();

		parcelName = in.readString();
		remark = in.readString();
		payment = in.readString();
		parcelWeight = in.readString();

		receiptUserName = in.readString();
		receiptAddress = in.readString();
		receiptCityName = in.readString();
		receiptProvinceName = in.readString();
		receiptTelephoneNo = in.readString();

		userId = in.readString();
		orderDetail = in.readString();
		createTime = in.readString();
		productType = in.readString();
		orderPrice = in.readString();
		orderState = in.readString();
		orderStateDis = in.readString();
		appointmentStartTime = in.readString();
		appointmentEndTime = in.readString();

		orderId = in.readString();
		// id is transferred here, after orderId, not in the position where it is declared.
		id = in.readString();
		modTime = in.readString();
		mailNo = in.readString();

		orderChannel = in.readInt();
		isValuation = in.readInt();
		isPay = in.readInt();

		courierName = in.readString();
		courierPhone = in.readString();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(sessionId);
		out.writeString(sendUserName);
		out.writeString(sendAddress);
		out.writeString(sendTelephoneNo);
		out.writeString(sendCityName);
		out.writeString(sendProvinceName);

		out.writeString(parcelName);
		out.writeString(remark);
		out.writeString(payment);
		out.writeString(parcelWeight);

		out.writeString(receiptUserName);
		out.writeString(receiptAddress);
		out.writeString(receiptCityName);
		out.writeString(receiptProvinceName);
		out.writeString(receiptTelephoneNo);

		out.writeString(userId);
		out.writeString(orderDetail);
		out.writeString(createTime);
		out.writeString(productType);
		out.writeString(orderPrice);
		out.writeString(orderState);
		out.writeString(orderStateDis);
		out.writeString(appointmentStartTime);
		out.writeString(appointmentEndTime);

		out.writeString(orderId);
		out.writeString(id);
		out.writeString(modTime);
		out.writeString(mailNo);

		out.writeInt(orderChannel);
		out.writeInt(isValuation);
		out.writeInt(isPay);

		// The courier fields are written last, so the constructor reads them last too.
		out.writeString(courierName);
		out.writeString(courierPhone);

	}

	/**
	 * Used by Android to rebuild Order objects from a Parcel, singly or as arrays; it delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {

		@Override
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}

		@Override
		public Order[] newArray(int size) {
			return new Order[size];
		}
	};

}
