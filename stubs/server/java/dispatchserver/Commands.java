/*
 * Server replacement: answers the commands the app sends (../shared/PROTOCOL.md), from and into the
 * in-memory Data.
 */
package dispatchserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Commands {
	private final Data data;
	private final Gson gson = new Gson();
	private int orderCount;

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
		case "DDXX":
			return openOrders(driver);
		case "RWKS":
			return startTrip(driver, data.order(str(cmd, "orderid")));
		case "NEWORDER":
			return newOrder(cmd);
		case "CHARGERULE":
			return chargeRules(data.agent(str(cmd, "agentID")));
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

	private String openOrders(Data.Driver driver) {
		List<Data.Order> mine = new ArrayList<Data.Order>();
		for (Data.Order o : data.orders) {
			if (driver != null && driver.driverBh.equals(o.driverBh) && !o.cancelled) {
				List<Map<String, String>> sameDes = new ArrayList<Map<String, String>>();
				for (Data.Driver d : data.drivers) {
					if (d.returnTrip && d.agentId.equals(driver.agentId)) {
						Map<String, String> m = new LinkedHashMap<String, String>();
						m.put("displayName", d.name);
						m.put("registTel", d.tel);
						m.put("driverBh", d.driverBh);
						sameDes.add(m);
					}
				}
				o.sameDesDrivers = gson.toJson(sameDes);
				o.is_same_des = !sameDes.isEmpty();
				mine.add(o);
			}
		}
		if (mine.isEmpty()) {
			return "";
		}
		JsonObject reply = new JsonObject();
		reply.add("order", gson.toJsonTree(mine));
		return reply.toString();
	}

	private String startTrip(Data.Driver driver, Data.Order order) {
		if (order == null || order.cancelled || driver == null || !driver.driverBh.equals(order.driverBh)) {
			return result("1");
		}
		order.status = 3;
		return result("0");
	}

	private String newOrder(JsonObject cmd) {
		Data.Driver driver = data.driver(str(cmd, "driverbh"));
		if (driver == null || str(cmd, "contacttel").isEmpty()) {
			return intResult(1);
		}
		Data.Order o = new Data.Order();
		o.orderid = "N" + (1000 + ++orderCount);
		o.driverBh = driver.driverBh;
		o.daijiatime = Clock.format(System.currentTimeMillis());
		o.startaddress = str(cmd, "startaddress");
		o.endaddress = "";
		o.contact = str(cmd, "usename");
		o.tel = str(cmd, "contacttel");
		o.remark = "";
		o.status = 2;
		o.user_type = 2;
		o.plate = str(cmd, "plate");
		o.plate_num = str(cmd, "plate_num");
		o.companyClientName = "";
		o.mmb_card = o.tel;
		o.startLonLat = driver.lon + "," + driver.lat;
		data.orders.add(o);
		return intResult(0);
	}

	/** The agent's rules, shaped after the tables charge_rule and charge_rule_value. */
	private String chargeRules(Data.Agent agent) {
		if (agent == null) {
			return result("1");
		}
		List<Map<String, Object>> rules = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
		for (Data.ChargeRule r : agent.chargeRules) {
			Map<String, Object> rule = new LinkedHashMap<String, Object>();
			rule.put("id", r.id);
			rule.put("charge_type", r.charge_type);
			rule.put("rule_type", r.rule_type);
			rule.put("timestamp", r.timestamp);
			rules.add(rule);
			for (Data.ChargeRuleValue v : r.values) {
				Map<String, Object> value = new LinkedHashMap<String, Object>();
				value.put("rule_id", r.id);
				value.put("start_time", v.start_time);
				value.put("end_time", v.end_time);
				value.put("scope_min", v.scope_min);
				value.put("scope_max", v.scope_max);
				value.put("scope_value", v.scope_value);
				value.put("create_time", r.timestamp);
				values.add(value);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", "0");
		reply.put("charge_rule", rules);
		reply.put("charge_rule_value", values);
		return gson.toJson(reply);
	}

	private String intResult(int code) {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", code);
		return reply.toString();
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
