/*
 * Sends and reads orders: submitting normal and ghost orders, paging the order list, details,
 * cancellation, freight price, and reading or posting a rating. Session-bound calls put
 * AppConfig.sessionId first in the query, with the ?sessionId= prefix passed inside the buildUrl
 * argument. Order submissions return OrderResultBean, everything else a ResultBean, and parse
 * failures give null.
 */
package com.jaldavo.express.api;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.bean.Freight;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.OrderResultBean;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.Valuation;
import com.jaldavo.express.util.GsonUtil;

import java.util.List;

public class OrderService extends BaseService {

	public OrderResultBean sendOrder(Order order) {
		String result = getClient().post(buildUrl("/SendOrderForm"),
				GsonUtil.toJson(order));
		// Any Exception from GsonUtil.fromJson is printed and turned into a null return, so
		// callers must check before reading fields.
		OrderResultBean json = null;
		try {
			json = GsonUtil.fromJson(result, OrderResultBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;

	}

	public ResultBean<List<Order>> getOrderList(int orderState, int page) {
		// Example: orderState 1 and page 3 give GetOrderList?sessionId=<id>&orderState=1&page=3
		// after the base.
		String result = getClient().get(
				buildUrl("/GetOrderList?sessionId=") + AppConfig.sessionId
						+ "&orderState=" + orderState + "&page=" + page);
		Gson gson = new Gson();
		ResultBean<List<Order>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Order>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<Order> getOrderDetails(String orderId) {
		String result = getClient()
				.get(buildUrl("/GetOrderDetails?sessionId=") + AppConfig.sessionId
						+ "&orderId=" + orderId);
		Gson gson = new Gson();
		ResultBean<Order> json = null;
		try {
			// A TypeToken is needed even for a single Order so that the data is built as an Order
			// rather than a map.
			json = gson.fromJson(result,
					new TypeToken<ResultBean<Order>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;

	}

	public ResultBean<String> cancelOrder(String orderId, String remark) {
		// Uri.encode percent-encodes remark, so spaces, & or = in the text stay within the remark
		// parameter.
		String result = getClient().get(
				buildUrl("/SendCancel?sessionId=") + AppConfig.sessionId + "&orderId="
						+ orderId + "&remark=" + Uri.encode(remark));
		return GsonUtil.fromJson(result, ResultBean.class);

	}

	public ResultBean<Freight> getFreightPrice(String sendProvinceId,
			String receiveProvinceId, String weight) {
		// The weight key is sent as Weight, capitalised, unlike the other keys.
		String result = getClient().get(
				buildUrl("/GetFreightPrice?sendProvinceId=") + sendProvinceId
						+ "&receiveProvinceId=" + receiveProvinceId + "&Weight="
						+ weight);
		Gson gson = new Gson();
		ResultBean<Freight> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<Freight>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Posts to /GhostOrderForm and otherwise handles the reply exactly like sendOrder.
	 */
	public OrderResultBean submitGhostOrder(Order order) {
		String result = getClient().post(buildUrl("/GhostOrderForm"),
				GsonUtil.toJson(order));
		OrderResultBean json = null;
		try {
			json = GsonUtil.fromJson(result, OrderResultBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<Valuation> getValuation(String orderId) {
		String result = getClient().get(
				buildUrl("/GetOrderValuation?orderId=") + orderId);
		Gson gson = new Gson();
		ResultBean<Valuation> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<Valuation>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<String> submitValuation(String orderId, String star,
			String content) {
		// The three arguments are copied into a new Valuation and posted as JSON; other Valuation
		// fields stay at their defaults.
		Valuation valuation = new Valuation();
		valuation.orderId = orderId;
		valuation.star = star;
		valuation.content = content;
		String result = getClient().post(buildUrl("/SetOrderValuation"),
				GsonUtil.toJson(valuation));
		return GsonUtil.fromJson(result, ResultBean.class);
	}
}
