/*
 * Builds the JSON command strings the driver client sends to its server. createCmd matches the
 * command name against a fixed set of names. For a match it puts that command's fields, mostly the
 * driver number plus positional entries of params, into a new JSONObject and returns its text; an
 * unmatched name comes back unchanged. createDDJSCmd assembles the order-end message itself and
 * passes the finished text back through createCmd's DDJS branch. A static charge-rule array, set
 * through setJSONArray, is shared by every CHARGERULE request.
 */
package com.selvovel.util;

import com.selvovel.MyApplication;
import com.selvovel.model.BillingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateJsonCmd {
	/**
	 * Shared across all calls and null until setJSONArray stores an array; while it is null,
	 * CHARGERULE requests carry no chargeRuleList key.
	 */
	static JSONArray chargeRuleList = null; 
	
	/**
	 * 生成json格式数据串
	 * @param cmd 什么功能动作请求
	 * @param driverBh 司机编号
	 * @param params 传递的参数
	 * @return json字符串
	 */
	public static String createCmd(String cmd,String driverBh,String[] params){
		// Every branch reads params by fixed position, so params must hold at least as many
		// entries as that branch uses. A null or short array throws, the catch below prints it,
		// and the method returns cmd as it stood, which is still the bare command name because the
		// reassignment comes last in each branch.
		try {
			JSONObject cmdJsonObj = new JSONObject();
			
			// Each branch writes its own name back as the cmd value and finally replaces cmd with
			// the serialized object, so the parameter doubles as the return value. For example,
			// HEART with a driver number yields an object holding only the cmd and driverbh keys.
			if("HEART".equals(cmd)){
				cmdJsonObj.put("cmd", "HEART");
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("FINDJOB".equals(cmd)){
				cmdJsonObj.put("cmd", "FINDJOB");
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("RWQD".equals(cmd)){
				cmdJsonObj.put("cmd", "RWQD");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("NORESP".equals(cmd)){
				cmdJsonObj.put("cmd", "NORESP");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("DDXX".equals(cmd)){//订单详细信息
				cmdJsonObj.put("cmd", "DDXX");
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("RWKS".equals(cmd)){//任务开始
				cmdJsonObj.put("cmd", "RWKS");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("DDJS".equals(cmd)){//订单结束，直接传入命令串
				// No object is built here: params[0] must already be the complete JSON text, as
				// createDDJSCmd supplies it.
				cmd = params[0];
			}else if("LOGIN".equals(cmd)){
				cmdJsonObj.put("cmd", "LOGIN");
				// Login requests send the application-wide imei value and the credentials from
				// params; the driverBh argument is not used.
				cmdJsonObj.put("imei", MyApplication.imei);
				cmdJsonObj.put("username", params[0]);
				cmdJsonObj.put("userpwd", params[1]);
				System.out.println("createCmd login:"+params[0]);
				cmd = cmdJsonObj.toString();
			}else if("LOGIN2".equals(cmd)){
				cmdJsonObj.put("cmd", "LOGIN2");
				cmdJsonObj.put("imei", MyApplication.imei);
				cmdJsonObj.put("username", params[0]);
				cmdJsonObj.put("userpwd", params[1]);
				cmdJsonObj.put("agentID", params[2]);
				System.out.println("createCmd login:"+params[0]);
				cmd = cmdJsonObj.toString();
			}else if("QUIT".equals(cmd)){
				cmdJsonObj.put("cmd", "QUIT");
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("DRIVERORDER".equals(cmd)){
				cmdJsonObj.put("cmd", "DRIVERORDER");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("registtel", params[0]);
				cmdJsonObj.put("flag", params[1]);
				cmdJsonObj.put("page", params[2]);
				// params[3] is trimmed before use, so it must be non-null; the other three entries
				// are stored as given.
				cmdJsonObj.put("orderid", params[3].trim());
				cmd = cmdJsonObj.toString();
			}else if("DRIVERACCOUNTLOG".equals(cmd)){
				cmdJsonObj.put("cmd", "DRIVERACCOUNTLOG");
				// This branch, like REGISTRATION, CHANGEPASSWORD and NEWORDER, takes the driver
				// number from params and ignores the driverBh argument.
				cmdJsonObj.put("driverbh", params[0]);
				cmdJsonObj.put("page", params[1]);
				cmd = cmdJsonObj.toString();
			}else if("DRIVERACCOUNT".equals(cmd)){
				cmdJsonObj.put("cmd", "DRIVERACCOUNT");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("registtel", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("INCOMESTATISTICS".equals(cmd)){
				cmdJsonObj.put("cmd", "INCOMESTATISTICS");
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("ORDERINCOMELIST".equals(cmd)){
				cmdJsonObj.put("cmd", "ORDERINCOMELIST");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("type", params[0]);
				cmdJsonObj.put("page", params[1]);
				cmd = cmdJsonObj.toString();
			}else if("ORDERINCOMEINFO".equals(cmd)){
				cmdJsonObj.put("cmd", "ORDERINCOMEINFO");
				cmdJsonObj.put("orderid", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("REGISTRATION".equals(cmd)){
				cmdJsonObj.put("cmd", "REGISTRATION");
				cmdJsonObj.put("comid", params[0]);
				cmdJsonObj.put("driverbh", params[1]);
				cmd = cmdJsonObj.toString();
			}else if("CHANGEPASSWORD".equals(cmd)){
				cmdJsonObj.put("cmd", "CHANGEPASSWORD");
				cmdJsonObj.put("newPassword", params[0]);
				cmdJsonObj.put("driverbh", params[1]);
				cmd = cmdJsonObj.toString();
			}else if("NEWORDER".equals(cmd)){
				// Six positional entries are required: driver number, contact phone, name, start
				// address and the two plate fields.
				cmdJsonObj.put("cmd", "NEWORDER");
				cmdJsonObj.put("driverbh", params[0]);
				cmdJsonObj.put("contacttel", params[1]);
				cmdJsonObj.put("usename", params[2]);
				cmdJsonObj.put("startaddress", params[3]);
				cmdJsonObj.put("plate", params[4]);
				cmdJsonObj.put("plate_num", params[5]);
				cmd = cmdJsonObj.toString();
			}else if("CALLORDER".equals(cmd)){
				cmdJsonObj.put("cmd", "CALLORDER");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("contacttel", params[0]);
				cmdJsonObj.put("orderstatus", params[1]);
				cmdJsonObj.put("remark", params[2]);
				cmd = cmdJsonObj.toString();
			}else if("ADVICEBACK".equals(cmd)){
				cmdJsonObj.put("cmd", "ADVICEBACK");
				cmdJsonObj.put("driverName", params[0]);
				cmdJsonObj.put("DriverTel", params[1]);
				cmdJsonObj.put("agentID", params[2]);
				cmdJsonObj.put("adviceContent", params[3]);
				cmd = cmdJsonObj.toString();
			}else if("CHARGERULE".equals(cmd)){
				cmdJsonObj.put("cmd", "CHARGERULE");
				cmdJsonObj.put("agentID", params[0]);
				// The shared rule array is attached only once setJSONArray has stored one.
				if(chargeRuleList!=null)
					cmdJsonObj.put("chargeRuleList", chargeRuleList);
				cmd = cmdJsonObj.toString();
			}else if("NOTICELIST".equals(cmd)){
				cmdJsonObj.put("cmd", "NOTICELIST");
				// NOTICELIST, NOTICEREAD and COMMENTLIST use the key driverBh with a capital B,
				// while the other branches use driverbh.
				cmdJsonObj.put("driverBh", driverBh);
				cmdJsonObj.put("page", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("NOTICEREAD".equals(cmd)){
				cmdJsonObj.put("cmd", "NOTICEREAD");
				cmdJsonObj.put("driverBh", driverBh);
				cmdJsonObj.put("nid", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("QUREYCOUPON".equals(cmd)){
				cmdJsonObj.put("cmd", "QUREYCOUPON");
				cmdJsonObj.put("couponBh", params[0]);
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("XIAZAIKEHUDUAN".equals(cmd)){
				cmdJsonObj.put("cmd", "XIAZAIKEHUDUAN");
				cmdJsonObj.put("clienttel", params[0]);
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("COMMENTLIST".equals(cmd)){
				cmdJsonObj.put("cmd", "COMMENTLIST");
				cmdJsonObj.put("page", params[0]);
				cmdJsonObj.put("driverBh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("DRIVERBINDINGCLIENT".equals(cmd)){
				cmdJsonObj.put("cmd", "DRIVERBINDINGCLIENT");
				cmdJsonObj.put("driverbh", driverBh);
				cmd = cmdJsonObj.toString();
			}else if("CARDRIVER".equals(cmd)){
				cmdJsonObj.put("cmd", "CARDRIVER");
				cmdJsonObj.put("agentID", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("SAMEDES".equals(cmd)){
				cmdJsonObj.put("cmd", "SAMEDES");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("type", params[0]);
				cmd = cmdJsonObj.toString();
			}else if("DRIVERLIST".equals(cmd)){
				cmdJsonObj.put("cmd", "DRIVERLIST");
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("lon", params[0]);
				cmdJsonObj.put("lat", params[1]);
				cmd = cmdJsonObj.toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cmd;
	}
	
	/**
	 * Replaces the shared rule array used by later CHARGERULE requests; passing null stops those
	 * requests from carrying it.
	 */
	public static void setJSONArray(JSONArray list){
		chargeRuleList = list;
	}
	
	/**
	 * 生成订单结束的json格式命令串
	 * @param billingInfo 计费信息对象
	 * @param driverBh 司机编号
	 * @param payMode1 支付模式1
	 * @param payMode2 支付模式2
	 * @param payCardId1 充值卡编号
	 * @param payCardId2 充值卡编号
	 * @param payPwd1 支付密码1
	 * @param payAmount1 支付金额1
	 * @param payAmount2 支付金额2
	 * @param endAddr 结束地址
	 * @param djSeconds 等待时间秒数
	 * @return json字符串
	 */
	public static String createDDJSCmd(BillingInfo billingInfo,String driverBh,String payMode1,
												String payMode2,String payCardId1,String payCardId2,
												String payPwd1,String payAmount1,String payAmount2,
												String endAddr,int djSeconds){
		// The object is created outside the try so that, if a put throws, the fields added before
		// the failure are still serialized and returned.
		JSONObject cmdJsonObj = new JSONObject();
		try {
			cmdJsonObj.put("cmd", "DDJS");
			cmdJsonObj.put("driverbh", driverBh);
			cmdJsonObj.put("orderid", billingInfo.getOrderid());//订单ID
			cmdJsonObj.put("paymode1", payMode1);
			cmdJsonObj.put("paymode2", payMode2);
			cmdJsonObj.put("paycardid1", payCardId1);
			cmdJsonObj.put("paycardid2", payCardId2);
			cmdJsonObj.put("paypwd1", payPwd1);
			cmdJsonObj.put("payamount1", payAmount1);
			cmdJsonObj.put("payamount2", payAmount2);
			cmdJsonObj.put("plate", billingInfo.getPlate());
			cmdJsonObj.put("plate_num", billingInfo.getPlate_num());
			cmdJsonObj.put("totalprice", billingInfo.getDriverSum());//总车款
			cmdJsonObj.put("endaddrs", endAddr);
			cmdJsonObj.put("djtime", djSeconds);
			// Wait fee and wait time are turned into strings by concatenation. djtime stays a
			// number, while distance and the start and end times go in exactly as the getters
			// return them.
			cmdJsonObj.put("waitprice", ""+billingInfo.getWaitSum());//等待费
			cmdJsonObj.put("waittime", ""+billingInfo.getWaitTime());//等待时间
			cmdJsonObj.put("distance", billingInfo.getDistance());//里程数
			cmdJsonObj.put("starttime", billingInfo.getStartTime());//任务开始时间
			cmdJsonObj.put("endtime", billingInfo.getEndTime());//任务结束时间
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Routes through createCmd's DDJS branch, which returns params[0] untouched, so the result
		// is exactly this object's text.
		return createCmd("DDJS", driverBh, new String[]{cmdJsonObj.toString()});
	}
}
