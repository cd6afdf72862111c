/*
 * Server replacement: answers the commands the app sends (../shared/PROTOCOL.md), from and into the
 * in-memory Data.
 */
package dispatchserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Commands {
	private final Data data;
	private final Gson gson = new Gson();
	private int orderCount;
	/** The key pair the recharge orders are signed with. */
	private final KeyPair signingKey;

	Commands(Data data) {
		this.data = data;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			signingKey = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
		case "FINDJOB":
			return nextMessage(driver);
		case "RWQD":
			return accept(driver, data.order(str(cmd, "orderid")));
		case "NORESP":
			refuse(driver, data.order(str(cmd, "orderid")));
			return "";
		case "CALLORDER":
			Data.RefusedCall call = new Data.RefusedCall();
			call.driverBh = driver == null ? "" : driver.driverBh;
			call.contacttel = str(cmd, "contacttel");
			call.orderstatus = str(cmd, "orderstatus");
			call.remark = str(cmd, "remark");
			data.refusedCalls.add(call);
			return "";
		case "DDXX":
			return openOrders(driver);
		case "RWKS":
			return startTrip(driver, data.order(str(cmd, "orderid")));
		case "NEWORDER":
			return newOrder(cmd);
		case "CHARGERULE":
			return chargeRules(data.agent(str(cmd, "agentID")));
		case "DDJS":
			return settle(driver, cmd);
		case "QUREYCOUPON":
			Data.Voucher voucher = data.voucher(str(cmd, "couponBh"));
			JsonObject coupon = new JsonObject();
			coupon.addProperty("result", voucher == null ? 1 : 0);
			coupon.addProperty("price", voucher == null ? 0 : voucher.price);
			return coupon.toString();
		case "DRIVERLIST":
			return nearbyDrivers(driver, num(cmd, "lat"), num(cmd, "lon"));
		case "NOTICELIST":
			return notices(str(cmd, "driverBh"), page(cmd));
		case "NOTICEREAD":
			Data.Notice notice = data.notice(str(cmd, "nid"));
			if (notice == null) {
				return result("1");
			}
			if (!notice.readBy.contains(str(cmd, "driverBh"))) {
				notice.readBy.add(str(cmd, "driverBh"));
			}
			return result("0");
		case "COMMENTLIST":
			return comments(str(cmd, "driverBh"), page(cmd));
		case "ORDERINCOMELIST":
			return incomeList(driver, str(cmd, "type"), page(cmd));
		case "ORDERINCOMEINFO":
			Data.Settlement settled = data.settlement(str(cmd, "orderid"));
			return settled == null ? "" : gson.toJson(settled);
		case "DRIVERACCOUNTLOG":
			return accountLog(driver, page(cmd));
		case "CHANGEPASSWORD":
			if (driver == null || str(cmd, "newPassword").isEmpty()) {
				return intResult(1);
			}
			driver.password = str(cmd, "newPassword");
			return intResult(0);
		case "ADVICEBACK":
			Data.Advice advice = new Data.Advice();
			advice.driverName = str(cmd, "driverName");
			advice.driverTel = str(cmd, "DriverTel");
			advice.agentID = str(cmd, "agentID");
			advice.adviceContent = str(cmd, "adviceContent");
			if (advice.adviceContent.isEmpty()) {
				return result("1");
			}
			data.advices.add(advice);
			return result("0");
		case "XIAZAIKEHUDUAN":
			return bind(driver, str(cmd, "clienttel"));
		case "DRIVERBINDINGCLIENT":
			List<Data.Binding> mine = new ArrayList<Data.Binding>();
			for (Data.Binding b : data.bindings) {
				if (driver != null && driver.driverBh.equals(b.driverBh)) {
					mine.add(b);
				}
			}
			return gson.toJson(mine);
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
					yesterday += s.driverticheng;
				}
				if (s.settleTime.startsWith(thisMonth)) {
					month += s.driverticheng;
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

	private String nextMessage(Data.Driver driver) {
		for (Data.Message m : data.messages) {
			if (driver != null && driver.driverBh.equals(m.driverBh)) {
				data.messages.remove(m);
				Data.Order order = data.order(m.orderid);
				JsonObject reply = new JsonObject();
				reply.addProperty("cmd", m.cmd);
				reply.addProperty("orderid", m.orderid);
				reply.addProperty("driverbh", m.driverBh);
				if ("CANCELORDER".equals(m.cmd)) {
					if (order != null) {
						order.cancelled = true;
					}
				} else {
					reply.addProperty("startadds", order == null ? "" : order.startaddress);
				}
				return reply.toString();
			}
		}
		return "";
	}

	/** RWQD: the first driver to accept a waiting order gets it. */
	private String accept(Data.Driver driver, Data.Order order) {
		JsonObject reply = new JsonObject();
		reply.addProperty("cmd", "RWQD");
		if (driver != null && order != null && order.driverBh == null && !order.cancelled) {
			order.driverBh = driver.driverBh;
			order.status = 2;
			reply.addProperty("result", "0");
		} else {
			reply.addProperty("result", "1");
		}
		return reply.toString();
	}

	/** NORESP: the refusal is kept, and the order is offered to a driver of the agent who has not refused it. */
	private void refuse(Data.Driver driver, Data.Order order) {
		if (driver == null || order == null || order.driverBh != null) {
			return;
		}
		order.refusedBy.add(driver.driverBh);
		for (Data.Driver next : data.drivers) {
			if (next.agentId.equals(driver.agentId) && !next.regular && "ok".equals(next.status)
					&& !order.refusedBy.contains(next.driverBh)) {
				Data.Message m = new Data.Message();
				m.driverBh = next.driverBh;
				m.cmd = "DISTRIBUTEORDER";
				m.orderid = order.orderid;
				data.messages.add(m);
				return;
			}
		}
	}

	/** The drivers (the asking one aside) within NEARBY_KM of the point, from their last GPS positions. */
	private String nearbyDrivers(Data.Driver asking, double lat, double lon) {
		List<Map<String, Object>> near = new ArrayList<Map<String, Object>>();
		for (Data.Driver d : data.drivers) {
			double km = kilometres(lat, lon, d.lat, d.lon);
			if (d != asking && "ok".equals(d.status) && (d.lat != 0 || d.lon != 0) && km <= NEARBY_KM) {
				boolean driving = false;
				for (Data.Order o : data.orders) {
					driving |= d.driverBh.equals(o.driverBh) && o.status == 3;
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("driverLat", d.lat);
				m.put("driverLon", d.lon);
				m.put("driverTel", d.tel);
				m.put("distance", String.format("%.1f公里", km));
				m.put("driverStatus", driving ? "代驾中" : "空闲");
				m.put("driverName", d.name);
				m.put("driverBh", d.driverBh);
				m.put("driverLevel", d.level);
				near.add(m);
			}
		}
		return gson.toJson(near);
	}

	private static final double NEARBY_KM = 20;

	/** Great-circle distance. */
	static double kilometres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The recharge qualification (a form POST): an account of the agent may recharge (result 1, with
	 * a fresh trade number and the key to sign the order with), anything else may not (result 0).
	 */
	synchronized String recharge(Map<String, String> form) {
		Data.Driver account = data.driver(form.get("accountNum"));
		JsonObject reply = new JsonObject();
		if (account == null || !account.agentId.equals(form.get("agentID"))) {
			reply.addProperty("result", 0);
			return reply.toString();
		}
		reply.addProperty("result", 1);
		reply.addProperty("partner", "2088000000000000");
		reply.addProperty("outTradeNo", "R" + System.currentTimeMillis() + (++orderCount));
		reply.addProperty("subject", "司机账户充值");
		reply.addProperty("body", "司机" + account.driverBh + "账户充值");
		reply.addProperty("totalFee", form.get("amount"));
		reply.addProperty("notifyUrl", "http://127.0.0.1/idriven/driverService/alipaynotify.do");
		reply.addProperty("sellerID", "seller@selvovel.local");
		reply.addProperty("privateKey", Base64.getEncoder().encodeToString(signingKey.getPrivate().getEncoded()));
		return reply.toString();
	}

	private static int page(JsonObject cmd) {
		String page = str(cmd, "page");
		return page.isEmpty() ? 1 : Integer.parseInt(page);
	}

	/** The items of a 1-based page. */
	private static <T> List<T> page(List<T> items, int page, int size) {
		int from = Math.min((page - 1) * size, items.size());
		return new ArrayList<T>(items.subList(from, Math.min(from + size, items.size())));
	}

	private String notices(String driverBh, int page) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Data.Notice n : page(data.notices, page, 10)) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", n.id);
			m.put("flag", n.readBy.contains(driverBh) ? 1 : 0);
			m.put("title", n.title);
			m.put("pushTime", n.pushTime);
			list.add(m);
		}
		return gson.toJson(list);
	}

	private String comments(String driverBh, int page) {
		List<Data.Comment> mine = new ArrayList<Data.Comment>();
		for (Data.Comment c : data.comments) {
			if (c.driverBh.equals(driverBh)) {
				mine.add(c);
			}
		}
		return gson.toJson(page(mine, page, 10));
	}

	/** type 1 yesterday, 2 this month, 3 all of the driver's settled orders; 40 a page. */
	private String incomeList(Data.Driver driver, String type, int page) {
		String prefix = "1".equals(type) ? Clock.yesterday() : "2".equals(type) ? Clock.today().substring(0, 7) : "";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Data.Settlement s : data.settlements) {
			if (driver != null && driver.driverBh.equals(s.driverBh) && s.settleTime.startsWith(prefix)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("dateTime", s.settleTime);
				m.put("incomeAmount", s.driverticheng);
				m.put("orderID", s.orderid);
				list.add(m);
			}
		}
		return gson.toJson(page(list, page, 40));
	}

	private String accountLog(Data.Driver driver, int page) {
		List<Data.AccountEntry> mine = new ArrayList<Data.AccountEntry>();
		for (Data.AccountEntry e : data.accountLog) {
			if (driver != null && driver.driverBh.equals(e.driverBh)) {
				mine.add(e);
			}
		}
		return gson.toJson(page(mine, page, 40));
	}

	/** XIAZAIKEHUDUAN: 0 bound, 1 failed, 2 already bound, 3 the number has used the client already. */
	private String bind(Data.Driver driver, String tel) {
		if (driver == null || tel.isEmpty()) {
			return result("1");
		}
		for (Data.Binding b : data.bindings) {
			if (b.clientTel.equals(tel)) {
				return result("2");
			}
		}
		if (data.clientUsers.contains(tel)) {
			return result("3");
		}
		Data.Binding b = new Data.Binding();
		b.driverBh = driver.driverBh;
		b.clientTel = tel;
		b.createTime = Clock.format(System.currentTimeMillis());
		b.status = "0";
		data.bindings.add(b);
		return result("0");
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

	private static final String[] PAY_MODES = { "现金", "会员卡", "代金券", "挂账", "平台" };

	/**
	 * DDJS: checks and takes the payments (paymode1/2 with their amounts; a member card is paycardid1
	 * with paypwd1, or the scanned code in paypwd1; a voucher is paycardid2 beside a card, else
	 * paycardid1), then closes the order and books its income.
	 */
	private String settle(Data.Driver driver, JsonObject cmd) {
		String orderid = str(cmd, "orderid");
		if (data.settlement(orderid) != null) {
			return result("4");
		}
		Data.Order order = data.order(orderid);
		if (order == null || driver == null || !driver.driverBh.equals(order.driverBh)) {
			return result("1");
		}
		String[] modes = { str(cmd, "paymode1"), str(cmd, "paymode2") };
		double[] amounts = { num(cmd, "payamount1"), num(cmd, "payamount2") };
		boolean withCard = "1".equals(modes[0]) || "1".equals(modes[1]);
		Data.MemberCard card = null;
		Data.Voucher voucher = null;
		double cash = 0;
		for (int i = 0; i < 2; i++) {
			if ("1".equals(modes[i])) {
				boolean scanned = "dimensionalbarcodepay".equals(str(cmd, "paycardid1"));
				card = scanned ? data.card("", str(cmd, "paypwd1")) : data.card(str(cmd, "paycardid1"), "");
				if (card == null || !scanned && !card.password.equals(str(cmd, "paypwd1"))) {
					return result("2");
				}
				if ("stopped".equals(card.status)) {
					return result("5");
				}
				if (card.balance < amounts[i]) {
					JsonObject reply = new JsonObject();
					reply.addProperty("result", "3");
					reply.addProperty("yue", "" + card.balance);
					return reply.toString();
				}
			} else if ("2".equals(modes[i])) {
				voucher = data.voucher(str(cmd, withCard ? "paycardid2" : "paycardid1"));
				if (voucher == null) {
					return result("1");
				}
			} else if ("0".equals(modes[i])) {
				cash += amounts[i];
			}
		}
		for (int i = 0; i < 2; i++) {
			if ("1".equals(modes[i])) {
				card.balance -= amounts[i];
			}
		}
		if (voucher != null) {
			voucher.used = true;
		}
		data.orders.remove(order);

		Data.Settlement s = new Data.Settlement();
		s.orderid = orderid;
		s.driverBh = driver.driverBh;
		s.settleTime = Clock.format(System.currentTimeMillis());
		s.payAmount = amounts[0] + amounts[1];
		s.waitamount = num(cmd, "waitprice");
		s.totalamount = num(cmd, "totalprice") + s.waitamount;
		s.agentticheng = Math.round(s.totalamount * data.commissionRate * 100) / 100.0;
		s.driverticheng = s.totalamount - s.agentticheng;
		s.distance = str(cmd, "distance");
		s.starttime = str(cmd, "starttime");
		s.endtime = str(cmd, "endtime");
		s.startaddress = order.startaddress;
		s.endaddress = str(cmd, "endaddrs");
		StringBuilder paymode = new StringBuilder();
		for (String mode : modes) {
			if (!mode.isEmpty()) {
				paymode.append(paymode.length() == 0 ? "" : "+").append(PAY_MODES[Integer.parseInt(mode)]);
			}
		}
		s.paymode = paymode.toString();
		data.settlements.add(s);

		// the driver keeps the cash; the rest is paid into the account, and the agent's share taken out
		double nonCash = s.payAmount - cash;
		driver.balance += nonCash - s.agentticheng;
		if (nonCash > 0) {
			book(driver, orderid, nonCash, 0);
		}
		book(driver, orderid, 0, s.agentticheng);
		return result("0");
	}

	private void book(Data.Driver driver, String orderid, double income, double amount) {
		Data.AccountEntry entry = new Data.AccountEntry();
		entry.driverBh = driver.driverBh;
		entry.income = income;
		entry.amount = amount;
		entry.action = orderid;
		entry.dateTime = Clock.format(System.currentTimeMillis());
		entry.remark = "操作成功";
		data.accountLog.add(entry);
	}

	private static double num(JsonObject o, String key) {
		String value = str(o, key);
		return value.isEmpty() ? 0 : Double.parseDouble(value);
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
