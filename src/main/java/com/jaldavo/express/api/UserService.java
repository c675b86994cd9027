/*
 * Covers the user-facing endpoints: home pictures, notices, feedback, login and registration,
 * phone verification codes, password and phone changes, news messages and version checks. Each
 * method builds a URL with buildUrl, sends it through the shared HttpClient and parses the reply
 * into a ResultBean. Most session-bound calls read AppConfig.sessionId, but changeCellPhone and
 * changePassword take the session id from the User argument. List replies use Gson with a
 * TypeToken; other replies go through GsonUtil.
 */
package com.jaldavo.express.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.bean.FeedBack;
import com.jaldavo.express.bean.News;
import com.jaldavo.express.bean.NewsPicture;
import com.jaldavo.express.bean.Notice;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.bean.Version;
import com.jaldavo.express.util.GsonUtil;
import com.jaldavo.express.util.Md5Util;

import java.util.HashMap;
import java.util.List;

public class UserService extends BaseService {

	public ResultBean<List<NewsPicture>> getPagePictures() {
		String result = getClient().get(buildUrl("/GetPagePictures"));
		Gson gson = new Gson();
		ResultBean<List<NewsPicture>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<NewsPicture>>>() {
					}.getType());
		} catch (Exception e) {
			// Any Exception during parsing is printed and null returned, as in getNotices.
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<List<Notice>> getNotices(int afficheSize, int afficheType) {
		// Example: afficheSize 5 and afficheType 1 produce ?afficheSize=5&afficheType=1 after
		// /GetAfficheinfo.
		String result = getClient().get(
				buildUrl("/GetAfficheinfo") + "?afficheSize=" + afficheSize
						+ "&afficheType=" + afficheType);
		Gson gson = new Gson();
		ResultBean<List<Notice>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<Notice>>>() {
					}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public ResultBean<String> addFeedback(FeedBack feedback) {
		String result = getClient().post(buildUrl("/AddFeedback"),
				GsonUtil.toJson(feedback));
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> login(User user) {
		String result = getClient().post(buildUrl("/Login"),
				GsonUtil.toJson(user));
		// The null check keeps Log.i from receiving a null message when the request returns
		// nothing.
		if (result != null) {
			Log.i("tag", result);
		}

		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> sendVerificationCode(String mobileNo) {
		// One currentTimeMillis value feeds both the signature and the time parameter, so the two
		// always match.
		long time = System.currentTimeMillis();
		// The sign is the Md5Util.md5 result of mobile number, fixed constant and time joined in
		// that order, then upper-cased; for mobile 139 and time 1234 the hashed text is 139, then
		// the constant, then 1234.
		String sign = Md5Util
				.md5(mobileNo + "SIGN_SALT_PLACEHOLDER" + time)
				.toUpperCase();
		// Logs the exact URL requested next, built from the same sign and time.
		Log.e("--",
				buildUrl("/VerificationCode") + "?mobileNo=" + mobileNo
						+ "&sign=" + sign + "&time="
						+ time);
		String result = getClient().get(
				buildUrl("/VerificationCode") + "?mobileNo=" + mobileNo
						+ "&sign=" + sign + "&time="
						+ time);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> verifyPhone(String mobileNo, String verifyCode) {
		// The map keys become the JSON field names of the posted body.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobileNo", mobileNo);
		params.put("verifyCode", verifyCode);
		String result = getClient().post(buildUrl("/PhoneVerification"),
				GsonUtil.toJson(params));
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> getCurrentTime() {
		String result = getClient().get(buildUrl("/GetCurrentTime_1"));
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> register(User user) {
		String result = getClient().post(buildUrl("/Register"),
				GsonUtil.toJson(user));
		// String concatenation turns a null reply into the text null, so this log line needs no
		// null check.
		Log.i("tag", "注册：" + result);
		return GsonUtil.fromJson(result, ResultBean.class);

	}

	public ResultBean<String> deleteNews(String id) {
		String result = getClient().get(
				buildUrl("/DeleteNewsById") + "?sessionId=" + AppConfig.sessionId
						+ "&id=" + id);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<Version> checkVersion(String versionNo, String sysType) {
		String result = getClient().get(
				buildUrl("/CheckSysVersion") + "?versionNo=" + versionNo
						+ "&sysType=" + sysType);
		// Version.class lets parseResult type the single version object in the reply.
		return GsonUtil.parseResult(result, Version.class);

	}

	public ResultBean<String> markNewsRead(String id) {
		String result = getClient().get(
				buildUrl("/UpdateNewsIsReade") + "?sessionId=" + AppConfig.sessionId
						+ "&id=" + id);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> retrievePassword(User user) {
		// All three values come from the User argument rather than AppConfig, so the caller fills
		// mobileNo, verifyCode and newPassword first.
		String result = getClient().get(
				buildUrl("/RetrievePassword") + "?mobileNo=" + user.mobileNo
						+ "&verifyCode=" + user.verifyCode + "&newPassword="
						+ user.newPassword);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<List<FeedBack>> getFeedbacks() {
		String result = getClient().get(
				buildUrl("/GetFeedBack") + "?sessionId=" + AppConfig.sessionId);
		Gson gson = new Gson();
		ResultBean<List<FeedBack>> json = null;
		try {
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<FeedBack>>>() {
					}.getType());
		} catch (Exception e) {
		}
		// Exceptions above are dropped without printing, so a malformed reply looks the same to
		// callers as no reply: null.
		return json;
	}

	public ResultBean<String> changeCellPhone(User user) {
		// The session id comes from user.sessionId, not AppConfig, so the caller must set it on
		// the User.
		String result = getClient().get(
				buildUrl("/ModifyCellPhone") + "?sessionId=" + user.sessionId
						+ "&oldMobileNo=" + user.oldMobileNo + "&newMobileNo="
						+ user.newMobileNo + "&verifyCode=" + user.verifyCode);
		if (result != null) {
			Log.i("tag", result);
		}

		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> clearNews() {
		String result = getClient().get(
				buildUrl("/ClearNewsByUserId") + "?sessionId=" + AppConfig.sessionId);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<String> changePassword(User user) {
		// As in changeCellPhone, the session id is read from the User argument.
		String result = getClient().get(
				buildUrl("/ChangePassword") + "?sessionId=" + user.sessionId
						+ "&mobileNo=" + user.mobileNo + "&oldPassword="
						+ user.oldPassword + "&newPassword=" + user.newPassword);
		return GsonUtil.fromJson(result, ResultBean.class);
	}

	public ResultBean<List<News>> getNews() {
		String result = getClient().get(
				buildUrl("/GetNewsByUserId") + "?sessionId=" + AppConfig.sessionId);
		Gson gson = new Gson();
		ResultBean<List<News>> json = null;
		try {
			// Only JsonSyntaxException is caught here, unlike getFeedbacks and getNotices.
			json = gson.fromJson(result,
					new TypeToken<ResultBean<List<News>>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}
}
