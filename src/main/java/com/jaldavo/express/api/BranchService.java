/*
 * Fetches network point data: details by id, a list near a longitude and latitude, a search by
 * region ids and name, and error reports for a point. Lists are parsed with Gson and a TypeToken,
 * single results and status replies through GsonUtil.
 */
package com.jaldavo.express.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.Branch;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.util.GsonUtil;

import java.util.HashMap;
import java.util.List;

public class BranchService extends BaseService {

	public ResultBean<Branch> getBranchDetails(String id) {
		// The query prefix sits inside the path argument, which works because buildUrl only
		// concatenates strings.
		String result = getClient().get(
				buildUrl("/GetNetworkPointDetails?id=") + id);
		return GsonUtil.parseResult(result, Branch.class);
	}

	public ResultBean<List<Branch>> getBranchList(String lon, String lat) {
		String result = getClient().get(
				buildUrl("/GetNetworkPointList?lon=") + lon + "&lat=" + lat);
		Gson gson = new Gson();
		ResultBean<List<Branch>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Branch>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<List<Branch>> queryBranches(String provinceId,
			String cityId, String prefectureId, String pointName) {
		// An Address is reused as the search body; only the four search fields are filled before
		// Gson serializes it, and Gson by default leaves null fields out of the JSON.
		Address address = new Address();
		address.provinceId = provinceId;
		address.cityId = cityId;
		address.prefectureId = prefectureId;
		address.pointName = pointName;
		Gson gson = new Gson();
		String result = getClient().post(buildUrl("/QueryNetworkPoint"),
				gson.toJson(address));
		ResultBean<List<Branch>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Branch>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<String> reportPointError(String pointId, String pointDec) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pointId", pointId);
		// The map keys become the JSON field names, so the second key must stay point_dec.
		params.put("point_dec", pointDec);
		String result = getClient().post(buildUrl("/SetPointuperror"),
				GsonUtil.toJson(params));
		return GsonUtil.fromJson(result, ResultBean.class);
	}

}
