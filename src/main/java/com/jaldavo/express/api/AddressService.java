/*
 * Wraps the address endpoints of the express server: each method builds a URL with
 * BaseService.buildUrl, sends it through the instance's lazily created HttpClient, and turns the
 * JSON reply into a ResultBean. Calls that carry a session read AppConfig.sessionId at call time,
 * so it must be set before they run. Lists are parsed with Gson and a TypeToken; single objects
 * and status replies go through GsonUtil.
 */
package com.jaldavo.express.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.util.GsonUtil;

import java.util.List;

public class AddressService extends BaseService {

	public ResultBean<List<Province>> getProvinces() {
		String result = getClient().get(buildUrl("/GetProvince"));
		Gson gson = new Gson();
		ResultBean<List<Province>> json = null;
		try {
			// The anonymous TypeToken subclass keeps ResultBean<List<Province>> as a runtime type,
			// so Gson builds Province objects for the items instead of generic maps.
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Province>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			// A malformed reply is printed and dropped, leaving json null; a null reply string
			// also makes Gson return null, so callers must check the result.
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<List<Address>> getAddressList(int addressType) {
		// Example: addressType 2 with session id s1 requests the base followed by
		// /GetAddressList?sessionId=s1&addressType=2.
		String result = getClient().get(
				buildUrl("/GetAddressList") + "?sessionId=" + AppConfig.sessionId
						+ "&addressType=" + addressType);
		Gson gson = new Gson();
		ResultBean<List<Address>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Address>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<String> addAddress(Address address) {
		String result = getClient().post(buildUrl("/AddAddress"),
				GsonUtil.toJson(address));
		// ResultBean.class has no type argument, so the String type of the result is assumed, not
		// checked while parsing.
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<List<City>> getCities(String provinceId) {
		String result = getClient().get(
				buildUrl("/GetCity") + "?provinceId=" + provinceId);
		Gson gson = new Gson();
		ResultBean<List<City>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<City>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<Address> getDefaultAddress(int addressType) {
		String result = getClient().get(
				buildUrl("/GetDefaultAddress") + "?sessionId=" + AppConfig.sessionId
						+ "&addressType=" + addressType);
		return GsonUtil.parseResult(result, Address.class);
	}

	public ResultBean<String> modifyAddress(Address address) {
		String result = getClient().post(buildUrl("/ModifyAddress"),
				GsonUtil.toJson(address));
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<List<Prefecture>> getPrefectures(String cityId) {
		String result = getClient().get(
				buildUrl("/GetPrefecture") + "?cityId=" + cityId);
		Gson gson = new Gson();
		ResultBean<List<Prefecture>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Prefecture>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<String> deleteAddress(String id) {
		String result = getClient().get(
				buildUrl("/DelAddress") + "?sessionId=" + AppConfig.sessionId
						+ "&id=" + id);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<Address> getIdsByNames(String name) {
		Address address = new Address();
		// Only str is set on a fresh Address, which is then posted whole as JSON to
		// /GetIdsByNames.
		address.str = name;
		String result = getClient().post(buildUrl("/GetIdsByNames"),
				GsonUtil.toJson(address));
		return GsonUtil.parseResult(result, Address.class);

	}

}
