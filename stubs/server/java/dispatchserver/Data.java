/*
 * Server replacement (the dispatch server the app talks to, which can't be had): its in-memory state,
 * loaded from seed.json beside it. The commands read and change it.
 */
package dispatchserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Data {

	public static class Driver {
		public String driverBh;
		public String password;
		public String agentId;
		public String name;
		public String tel;
		public int level;
		public String photo;
		/** "ok" or "stopped". */
		public String status;
		public double balance;
		/** The phone the account is bound to ("" for any). */
		public String imei;
		/** The phone the driver is logged in on now ("" when logged out). */
		public String loggedInImei;
		/** yyyy-MM-dd. */
		public String licenceExpiry;
		public boolean regular;
		public boolean phoneOrder;
		public boolean returnTrip;
		public double lat;
		public double lon;
	}

	/** An order as DDXX lists it (the field names are the reply's). */
	public static class Order {
		public String orderid;
		public String driverBh;
		public String daijiatime;
		public String startaddress;
		public String endaddress;
		public String contact;
		public String tel;
		/** A fixed price; 0 when the meter prices the trip. */
		public int yjamount;
		public int billingmode;
		public String remark;
		/** 3/5 on account only, 4/5 platform offered. */
		public int settlemode;
		/** 2 confirmed, 3 trip started (awaiting settlement). */
		public int status;
		/** 1 member, 2 non-member, 3 company, 4 hotel, 5 on account. */
		public int user_type;
		public String plate;
		public String companyClientName;
		public String plate_num;
		public String mmb_card;
		public String sameDesDrivers;
		public Boolean is_same_des;
		/** "lon,lat" of the pickup. */
		public String startLonLat;
		public boolean cancelled;
		/** The drivers who refused it while it waited for dispatch. */
		public List<String> refusedBy = new ArrayList<String>();
	}

	/** What FINDJOB hands a driver next: DISTRIBUTEORDER (an order offered) or CANCELORDER. */
	public static class Message {
		public String driverBh;
		public String cmd;
		public String orderid;
	}

	/** A call the driver turned down as an order (CALLORDER). */
	public static class RefusedCall {
		public String driverBh;
		public String contacttel;
		public String orderstatus;
		public String remark;
	}

	/** One row of charge_rule with its rows of charge_rule_value. */
	public static class ChargeRule {
		public String id;
		/** 1 by distance, 2 by time. */
		public int charge_type;
		/** 1 driving fee, 2 waiting fee. */
		public int rule_type;
		public String timestamp;
		public List<ChargeRuleValue> values = new ArrayList<ChargeRuleValue>();
	}

	public static class ChargeRuleValue {
		public int start_time;
		public int end_time;
		public int scope_min;
		public int scope_max;
		public int scope_value;
	}

	public static class Agent {
		public String id;
		public String name;
		public List<ChargeRule> chargeRules = new ArrayList<ChargeRule>();
	}

	/** A settled order, as income reads it back (the field names are ORDERINCOMEINFO's). */
	public static class Settlement {
		public String orderid;
		public String driverBh;
		/** yyyy-MM-dd HH:mm:ss; a seed entry gives daysAgo instead. */
		public String settleTime;
		public int daysAgo;
		public double payAmount;
		public double totalamount;
		public double waitamount;
		public double agentticheng;
		public double driverticheng;
		public String distance;
		public String starttime;
		public String endtime;
		public String startaddress;
		public String endaddress;
		public String paymode;
	}

	/** One line of a driver's account (the field names are DRIVERACCOUNTLOG's). */
	public static class AccountEntry {
		public String driverBh;
		public double income;
		public double amount;
		/** The order it belongs to. */
		public String action;
		public String dateTime;
		public String remark;
	}

	public static class MemberCard {
		public String cardNo;
		public String password;
		/** What the member's QR code says. */
		public String code;
		/** The holder's phone, which also names the card. */
		public String holderPhone;
		public double balance;
		/** "ok" or "stopped". */
		public String status;
	}

	public static class Voucher {
		public String couponBh;
		public double price;
		public boolean used;
	}

	public static class Notice {
		public String id;
		public String title;
		public String pushTime;
		public String content;
		/** The drivers who have read it. */
		public List<String> readBy = new ArrayList<String>();
	}

	/** A customer's comment on a driver (the field names are COMMENTLIST's). */
	public static class Comment {
		public String driverBh;
		public String content;
		public String createTime;
		public String clientTel;
		/** 0 to 10. */
		public int score;
	}

	/** A customer phone the driver recommended the client app to (DRIVERBINDINGCLIENT's fields). */
	public static class Binding {
		public String driverBh;
		public String clientTel;
		public String createTime;
		/** "1" the gift was given, "0" not yet. */
		public String status;
		public double giftAmount;
	}

	/** Feedback a driver sent (ADVICEBACK). */
	public static class Advice {
		public String driverName;
		public String driverTel;
		public String agentID;
		public String adviceContent;
	}

	public static class Update {
		public int verCode;
		public String verName;
		public String updateInfo;
		public String apkUrl;
	}

	/** The agent's share of a settled order. */
	public double commissionRate;
	/** The lowest balance a driver may work with. */
	public double minBalance;
	public List<Agent> agents = new ArrayList<Agent>();
	public List<Driver> drivers = new ArrayList<Driver>();
	/** The open orders (settled ones leave this list); one waiting for dispatch has no driver yet. */
	public List<Order> orders = new ArrayList<Order>();
	public List<Message> messages = new ArrayList<Message>();
	public List<RefusedCall> refusedCalls = new ArrayList<RefusedCall>();
	public List<Settlement> settlements = new ArrayList<Settlement>();
	public List<Notice> notices = new ArrayList<Notice>();
	public List<AccountEntry> accountLog = new ArrayList<AccountEntry>();
	public List<MemberCard> cards = new ArrayList<MemberCard>();
	public List<Voucher> vouchers = new ArrayList<Voucher>();
	public List<Comment> comments = new ArrayList<Comment>();
	public List<Binding> bindings = new ArrayList<Binding>();
	/** Phones that have already ordered through the client app. */
	public List<String> clientUsers = new ArrayList<String>();
	public List<Advice> advices = new ArrayList<Advice>();
	public Update update = new Update();
	/** The help page's text. */
	public String help;

	public static Data seed() {
		try (Reader in = new InputStreamReader(Data.class.getResourceAsStream("seed.json"),
				StandardCharsets.UTF_8)) {
			Data data = new Gson().fromJson(in, Data.class);
			for (Settlement s : data.settlements) {
				if (s.settleTime == null) {
					s.settleTime = Clock.format(System.currentTimeMillis() - s.daysAgo * Clock.DAY);
				}
			}
			return data;
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	public Order order(String orderid) {
		for (Order o : orders) {
			if (o.orderid.equals(orderid)) {
				return o;
			}
		}
		return null;
	}

	public Settlement settlement(String orderid) {
		for (Settlement s : settlements) {
			if (s.orderid.equals(orderid)) {
				return s;
			}
		}
		return null;
	}

	public MemberCard card(String cardNo, String code) {
		for (MemberCard c : cards) {
			if (c.cardNo.equals(cardNo) || c.code.equals(code) || cardNo.equals(c.holderPhone)) {
				return c;
			}
		}
		return null;
	}

	public Voucher voucher(String couponBh) {
		for (Voucher v : vouchers) {
			if (v.couponBh.equals(couponBh) && !v.used) {
				return v;
			}
		}
		return null;
	}

	public Notice notice(String id) {
		for (Notice n : notices) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	public Agent agent(String id) {
		for (Agent a : agents) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	public int unreadNotices(String driverBh) {
		int count = 0;
		for (Notice n : notices) {
			count += n.readBy.contains(driverBh) ? 0 : 1;
		}
		return count;
	}

	public Driver driver(String driverBh) {
		for (Driver d : drivers) {
			if (d.driverBh.equalsIgnoreCase(driverBh == null ? "" : driverBh)) {
				return d;
			}
		}
		return null;
	}
}
