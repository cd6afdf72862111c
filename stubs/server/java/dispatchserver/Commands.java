/*
 * Server replacement: answers the commands the app sends (../shared/PROTOCOL.md), from and into the
 * in-memory Data.
 */
package dispatchserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class Commands {
	private final Data data;
	private final Gson gson = new Gson();

	Commands(Data data) {
		this.data = data;
	}

	synchronized String answer(JsonObject cmd) {
		String name = str(cmd, "cmd");
		Data.Driver driver = data.driver(str(cmd, "driverbh"));
		switch (name) {
		case "LOGIN2":
			return login(cmd);
		case "GPS":
			if (driver != null) {
				driver.lat = Double.parseDouble(str(cmd, "latitude"));
				driver.lon = Double.parseDouble(str(cmd, "longitude"));
			}
			return "";
		case "QUIT":
			if (driver != null) {
				driver.loggedInImei = "";
			}
			return "";
		case "INCOMESTATISTICS":
			return incomeStatistics(driver);
		case "SAMEDES":
			if (driver == null) {
				return result("1");
			}
			driver.returnTrip = "1".equals(str(cmd, "type"));
			return result("0");
		default:
			return "";
		}
	}

	private String login(JsonObject cmd) {
		Data.Driver d = data.driver(str(cmd, "username"));
		String imei = str(cmd, "imei");
		String code;
		if (d == null || !d.password.equals(str(cmd, "userpwd"))) {
			code = "1";
		} else if (!d.imei.isEmpty() && !d.imei.equals(imei)) {
			code = "2";
		} else if (!d.agentId.equals(str(cmd, "agentID"))) {
			code = "3";
		} else if ("stopped".equals(d.status)) {
			code = "4";
		} else if (d.balance < data.minBalance) {
			code = "6";
		} else if (d.licenceExpiry.compareTo(Clock.today()) < 0) {
			code = "7";
		} else if (!d.loggedInImei.isEmpty() && !d.loggedInImei.equals(imei)) {
			code = "8";
		} else {
			code = d.regular ? "5" : "0";
			d.loggedInImei = imei;
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", code);
		reply.put("cmd", "LOGIN2");
		if ("0".equals(code) || "5".equals(code)) {
			reply.put("drivername", d.name);
			reply.put("driverphotourl", d.photo);
			reply.put("driverLevel", "" + d.level);
			reply.put("noticeCount", "" + data.unreadNotices(d.driverBh));
			reply.put("isNewOrder", d.phoneOrder ? "1" : "0");
		}
		return gson.toJson(reply);
	}

	private String incomeStatistics(Data.Driver driver) {
		double yesterday = 0;
		double month = 0;
		String yesterdayDate = Clock.yesterday();
		String thisMonth = Clock.today().substring(0, 7);
		for (Data.Settlement s : data.settlements) {
			if (driver != null && driver.driverBh.equals(s.driverBh)) {
				if (s.settleTime.startsWith(yesterdayDate)) {
					yesterday += s.driverIncome;
				}
				if (s.settleTime.startsWith(thisMonth)) {
					month += s.driverIncome;
				}
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("yesterdayincome", money(yesterday));
		reply.put("monthincome", money(month));
		reply.put("balance", money(driver == null ? 0 : driver.balance));
		return gson.toJson(reply);
	}

	static String money(double amount) {
		return String.format("%.2f", amount);
	}

	private String result(String code) {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", code);
		return reply.toString();
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}
}
