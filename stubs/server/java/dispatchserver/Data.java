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

	/** A settled order, as income and the account log read it back. */
	public static class Settlement {
		public String orderid;
		public String driverBh;
		/** yyyy-MM-dd HH:mm:ss; a seed entry gives daysAgo instead. */
		public String settleTime;
		public int daysAgo;
		public double totalamount;
		public double driverIncome;
	}

	public static class Notice {
		public String id;
		public String title;
		public String pushTime;
		public String content;
		/** The drivers who have read it. */
		public List<String> readBy = new ArrayList<String>();
	}

	public static class Update {
		public int verCode;
		public String verName;
		public String updateInfo;
		public String apkUrl;
	}

	/** The lowest balance a driver may work with. */
	public double minBalance;
	public List<Driver> drivers = new ArrayList<Driver>();
	public List<Settlement> settlements = new ArrayList<Settlement>();
	public List<Notice> notices = new ArrayList<Notice>();
	public Update update = new Update();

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
