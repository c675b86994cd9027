/*
 * Calls the bill and history endpoints: collectible history, subscriptions, order queries by mail
 * number, and clearing or cancelling history. All except subscribe send AppConfig.sessionId in the
 * query; subscribe posts the Bill as JSON. Replies become ResultBean values through Gson or
 * GsonUtil.
 */
package com.jaldavo.express.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.bean.Bill;
import com.jaldavo.express.bean.QueryBean;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.util.GsonUtil;

import java.util.List;

public class BillService extends BaseService {

	public ResultBean<List<Bill>> getCollectiblesHistory() {
		String result = getClient().get(
				buildUrl("/GetCollectiblesHistoryList") + "?sessionId="
						+ AppConfig.sessionId);
		Gson gson = new Gson();
		ResultBean<List<Bill>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Bill>>>() {
					}.getType());
		} catch (Exception e) {
			// This catch takes any Exception, not just JsonSyntaxException, so every parse failure
			// returns null.
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<String> subscribe(Bill bill) {
		String result = getClient().post(buildUrl("/SetSubscription"),
				GsonUtil.toJson(bill));
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<QueryBean> queryOrders(String mailNo) {
		// Example: mail number A1 sends ?mailNo=A1&sessionId= followed by the current session id.
		String result = getClient().get(
				buildUrl("/QueryOrderList") + "?mailNo=" + mailNo
						+ "&sessionId=" + AppConfig.sessionId);
		// QueryBean.class lets parseResult type the single result object.
		return GsonUtil.parseResult(result, QueryBean.class);
	}

	public ResultBean<String> clearHistory() {
		String result = getClient().get(
				buildUrl("/ClearHistory") + "?sessionId=" + AppConfig.sessionId);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> cancelHistory(String id) {
		String result = getClient().get(
				buildUrl("/SetHistoryCancel") + "?sessionId=" + AppConfig.sessionId
						+ "&id=" + id);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

}
