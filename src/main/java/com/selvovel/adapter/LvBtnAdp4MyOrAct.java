/*
 * Binds order maps into ListView rows and turns each row's buttons into phone calls, settlement or
 * the start of driving. getView fills the shared holder field and, for orders flagged is_same_des,
 * builds a list of other drivers with the same destination from a JSON string, skipping the
 * current driver. Click handlers read the row position back from the clicked view's id and look
 * the map up in mAppList at click time. Status 3 gates the actions: while any order has it, other
 * orders can be neither called nor started. Settling merges the map with its mileage_resume row
 * from SQLite and opens the fee screen.
 */
package com.selvovel.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovel.R;
import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.model.BillingInfo;
import com.selvovel.model.OrderInfo;
import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LvBtnAdp4MyOrAct extends BaseAdapter {  
    
    private Context mContext = null;  
    private LayoutInflater mInflater = null;  
    /**
     * Points at whichever row was bound last, so the listeners below never read it and go through
     * the clicked view's id instead.
     */
    private buttonViewHolder holder = null;  
    private ArrayList<HashMap<String, Object>> mAppList;
    /**
     * Rebuilt for each same-destination row, so each row's click handlers keep their own reference
     * (rowDrivers) rather than reading this field.
     */
    private List<SameDesDriver> array;
    /**
     * Supplies the current driver's number, whether an order is marked as being driven, and the
     * intents for the fee and driving screens.
     */
    private UtilTools tools;
      
    public LvBtnAdp4MyOrAct(Context c,ArrayList<HashMap<String, Object>> appList) {  
    	// The caller's list is held by reference, so removeItem changes the caller's list too.
    	this.mAppList = appList;
        this.mContext = c;  
        tools = new UtilTools(mContext);
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    } 
      
    public int getCount() {  
        return mAppList.size();  
    }  
  
    public Object getItem(int position) {  
        return mAppList.get(position);  
    }  
  
    public long getItemId(int position) {  
        // Ids are positions, so they shift when removeItem drops an entry.
        return position;  
    }  
    /**
     * mAppList中删除项
     * @param position
     */
    public void removeItem(int position){
    	// Later entries move down one index; notifyDataSetChanged rebinds the rows so that the
    	// button ids set from positions match the list again.
    	mAppList.remove(position);
    	notifyDataSetChanged();
    }
  
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	// A recycled row brings its holder in the tag; only a new row pays for the findViewById
    	// lookups.
    	if(convertView != null){  
    		holder = (buttonViewHolder) convertView.getTag();  
    	}else{  
    		convertView = mInflater.inflate(R.layout.listitem_myorder, null);  
    		holder=new buttonViewHolder();  
    		holder.danhao=(TextView)convertView.findViewById(R.id.orderid);
    		holder.daijiashijian=(TextView)convertView.findViewById(R.id.daijiatime);
    		holder.kaishidizhi=(TextView)convertView.findViewById(R.id.stratAddress);
    		holder.jieshudizhi=(TextView)convertView.findViewById(R.id.EndAddress);
    		holder.kehumingc=(TextView)convertView.findViewById(R.id.CustomerName);
    		holder.lianxidianhua=(TextView)convertView.findViewById(R.id.ContactPhoneNumber);
    		holder.remark=(TextView)convertView.findViewById(R.id.orderremark);
    		holder.tvDoCall=(TextView)convertView.findViewById(R.id.tv_listitem_myorder_docall);
    		holder.tvState=(TextView)convertView.findViewById(R.id.order_state);
    		holder.tvChDriver=(TextView)convertView.findViewById(R.id.tv_listitem_myorder_chdrive);

    		holder.tvType = (TextView) convertView.findViewById(R.id.tv_listitem_myorder_type);
    		holder.tvPlate = (TextView) convertView.findViewById(R.id.tv_listitem_myorder_plate);
    		holder.tvPlNum = (TextView) convertView.findViewById(R.id.tv_listitem_myorder_plate_num);
    		holder.tvRefresh = (TextView) convertView.findViewById(R.id.tv_listitem_myorder_refresh);
    		holder.laySameDes = (LinearLayout) convertView.findViewById(R.id.linear_listitem_myorder_same_des);
    		holder.laySameDesParent = (RelativeLayout) convertView.findViewById(R.id.linear_listitem_myorder_same_des_parent);
    		holder.viewSameDesParent = convertView.findViewById(R.id.view_listitem_myorder_same_des_parent);
    		
    		convertView.setTag(holder); 
    	}    
    	HashMap<String, Object> appInfo = mAppList.get(position);  
    	// A null entry skips all binding and returns the view as inflated or recycled.
    	if(appInfo !=null){     
    		String danhao = (String)appInfo.get("orderid");  
    		String daijiaString = ((String) appInfo.get("daijiatime"));
    		String kaishidizhi = (String) appInfo.get("stratAddress");
    		String jieshudizhi = (String) appInfo.get("endAddress");
    		String kehumingc = (String) appInfo.get("customerName");
    		String lianxidianhua = (String) appInfo.get("contactPhoneNumber");
    		String remark = (String) appInfo.get("remark");
    		String sameDesDrivers = (String) appInfo.get("sameDesDrivers");
    		String companyClientName = (String) appInfo.get("companyClientName");
    		MyLog.d("共同目的地司机 == "+sameDesDrivers);
    		// user_type and is_same_des are unboxed, so each map needs an Integer and a Boolean
    		// under these keys, or a NullPointerException or ClassCastException is thrown.
    		int type = (Integer) appInfo.get("user_type");
    		String plate = (String) appInfo.get("plate");
    		String plate_num = (String) appInfo.get("plate_num");
    		boolean is_same_des = (Boolean) appInfo.get("is_same_des");
    		
            holder.danhao.setText(danhao);
    		holder.daijiashijian.setText(daijiaString);
    		holder.kaishidizhi.setText(UtilTools.formatString(kaishidizhi));
    		holder.jieshudizhi.setText(UtilTools.formatString(jieshudizhi));
    		holder.kehumingc.setText(kehumingc);
    		holder.lianxidianhua.setText(lianxidianhua);
    		holder.remark.setText(remark);
    		
    		// A blank name or the literal text "null" yields no suffix; otherwise the trimmed name
    		// is wrapped, so " ABC " gives "(ABC)" after the type label.
    		if (!companyClientName.trim().equals("") && !companyClientName.trim().equals("null")) {
    			companyClientName = "("+companyClientName.trim()+")";
			} else {
				companyClientName = "";
			}
    		holder.tvType.setText(UtilTools.getType(type) + companyClientName);
    		holder.tvPlate.setText(plate);
    		holder.tvPlNum.setText(plate_num);
    		
    		// Rows without a shared destination hide both the driver list and its companion view.
    		if (!is_same_des) {
    			holder.laySameDesParent.setVisibility(View.GONE);
    			holder.viewSameDesParent.setVisibility(View.GONE);
           	}else {
           		
           		holder.laySameDesParent.setVisibility(View.VISIBLE);
           		holder.viewSameDesParent.setVisibility(View.VISIBLE);
           		// The refresh button only sends a broadcast and does not change this adapter's
           		// data.
           		holder.tvRefresh.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendRefreshAction();
					}
				});
           		
           		//司机分割
           		array = new ArrayList<LvBtnAdp4MyOrAct.SameDesDriver>();
           		try {
           			// sameDesDrivers must be a JSON array of objects with displayName, registTel
           			// and driverBh. Entries whose driverBh matches the current driver are dropped,
           			// so three entries that include this driver give two rows. A parse error is
           			// printed, and the entries added before it are kept.
           			JSONArray jsonArray = new JSONArray(sameDesDrivers);
           			for (int i = 0; i < jsonArray.length(); i++) {
           				JSONObject jsonObject = jsonArray.getJSONObject(i);
           				SameDesDriver item = new SameDesDriver();
           				item.setName(jsonObject.getString("displayName"));
           				item.setNum(jsonObject.getString("registTel"));
           				if (!jsonObject.getString("driverBh").equals(tools.getDriverBh())) {
           					array.add(item);
           				}
           			}
           		} catch (JSONException e) {
           			e.printStackTrace();
           		}
           		
           		// A recycled row still holds the drivers it showed before.
           		holder.laySameDes.removeAllViews();
           		// This row's own drivers: array is replaced when the next row is bound.
           		final List<SameDesDriver> rowDrivers = array;
           		// Each driver becomes a horizontal line holding the name, a hidden number and a
           		// call icon; tapping the line dials that driver.
           		if (array.size()!=0) {
           			for (int i = 0; i < array.size(); i++) {
           				
           				LinearLayout layout = createLayout(LinearLayout.HORIZONTAL);
           				layout.setPadding(0, 3, 0, 3);
           				TextView textNameView = new TextView(mContext);
           				TextView textNumView = new TextView(mContext);
           				TextView textCallView = new TextView(mContext);
           				textCallView.setBackgroundResource(R.drawable.icon_do_tel);
           				textNameView.setText(array.get(i).getName());
           				textNumView.setText(array.get(i).getNum());
           				textNumView.setVisibility(View.GONE);

           				//布局， 控件添加至父布局
           				layout.addView(textNameView);
           				layout.addView(textNumView);
           				layout.addView(textCallView);
           				
           				textNameView.setTextColor(Color.BLACK);
           				textNumView.setTextColor(Color.BLACK);
           				
           				holder.laySameDes.addView(layout);
           				// The id is the index into this row's drivers, read back by the click
           				// handler to pick the number.
           				layout.setId(i);
           				layout.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										takePhone(rowDrivers.get(v.getId()).getNum());
									}
								});
					}
           		}
           	}
    		
    		// Re-enabled on every bind because a recycled row may have been disabled as a
    		// pending-settlement order.
    		holder.tvDoCall.setEnabled(true);
    		
    		/**
    		 * 设置待结算列表字体的显示颜色；
    		 * holder.tvState：记录订单状态
    		 */
    		int status = getStatusByPosition(position);
    		if (status == 3&&!tools.isDriving(danhao)) {
				holder.tvChDriver.setBackgroundResource(R.drawable.selector_btn_settle);
				holder.tvState.setTextColor(mContext.getResources().getColor(R.color.h_red));
				holder.tvState.setText("待结算");
				holder.tvDoCall.setEnabled(false);
				holder.tvDoCall.setBackgroundResource(R.drawable.btn_cnt_customer_disable);
			}else {
				holder.tvState.setTextColor(mContext.getResources().getColor(R.color.black));
				holder.tvState.setText("已确认");
				holder.tvChDriver.setBackgroundResource(R.drawable.selector_btn_chdriver);
				holder.tvDoCall.setBackgroundResource(R.drawable.selector_btn_cnt_customer);
			}
    		
    		//给holder设置监听器；
    		holder.tvDoCall.setId(position);
    		holder.tvDoCall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String lianxidianhua = (String)mAppList.get(v.getId()).get("contactPhoneNumber");
					
					//处理待结算点击的逻辑
					boolean hasUnSettle = getHasUnSettle(mAppList);
				    boolean isUnSettle = (getStatusByPosition(v.getId())==3)?true:false;
				    
				    // Calling is refused only when some order is pending settlement and this one
				    // is not; with no status 3 order, or on the pending order itself, the number
				    // is dialled.
				    if (hasUnSettle&&!isUnSettle) {
				    	showToast("有\"待结算\"订单,不能给客户拨打电话!");
					}else {
						takePhone(lianxidianhua);
					}
				}
			});
    		
    		holder.tvChDriver.setId(position);
    		holder.tvChDriver.setOnClickListener(new View.OnClickListener() {   				
    			@Override
    			public void onClick(View v) {
					//处理待结算点击的逻辑
					boolean hasUnSettle = getHasUnSettle(mAppList);
				    boolean isUnSettle = (getStatusByPosition(v.getId())==3)?true:false;
				    // There are three cases. If this order is the pending one, it resumes driving
				    // when still marked as driven and otherwise goes to settlement. If another
				    // order is pending, a toast refuses. If no order has status 3, a dialog offers
				    // to start. isUnSettle implies hasUnSettle, so no fourth case arises.
				    if (hasUnSettle&&isUnSettle) {
				    	String orderid = mAppList.get(v.getId()).get("orderid").toString();
				    	if (tools.isDriving(orderid)) {
				    		showDialog("您在上次代驾过程中,APP异常退出,确认继续代驾?", mAppList.get(v.getId()),true);
						}else {
							settleOrder(v.getId());
						}
			    	}else if (hasUnSettle&&!isUnSettle) {
			    		showToast("请先完成\"待结算\"的订单!");
					}else {
						showDialog("是否准备代驾?", mAppList.get(v.getId()),false);
					}
    			}
    		});      
    	}     
          
        return convertView;  
    }  
    
    /**
     * name comes from displayName and num from registTel in the same-destination JSON.
     */
    class SameDesDriver{
    	String name,num;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNum() {
			return num;
		}

		public void setNum(String num) {
			this.num = num;
		}
    }
     
    /**
     * Full width and content height; the plain ViewGroup.LayoutParams is set before the layout is
     * added to its LinearLayout parent.
     */
    public LinearLayout createLayout(int iOrientation) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		//设置布局方式
		layout.setOrientation(iOrientation);
		return layout;
	} 
    
    /**
     * 判断当前订单中是否有待结算的订单
     * @param adpList
     * @return
     */
    private boolean getHasUnSettle(ArrayList<HashMap<String, Object>> adpList){
    	// Stops at the first entry whose trimmed status is "3"; an empty list gives false. Every
    	// entry needs a status value, since toString is called on it.
    	boolean flag = false;
    	for (HashMap<String, Object> hp : adpList) {
			if ("3".equals(hp.get("status").toString().trim())) {
				flag = true;
				break;
			}else {
				flag = false;
			}
		}
    	return flag;
    }
    
    /**
     * 拨打客户电话
     * @param lianxidianhua
     */
    private void takePhone(String lianxidianhua){
    	// ACTION_CALL dials straight away rather than opening the dialer, which on Android
    	// requires the CALL_PHONE permission.
    	Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		Uri telUri = Uri.parse("tel:"+lianxidianhua);
		intent.setData(telUri);
		mContext.startActivity(intent);
    }
    
    /**
	 * 通过position得到status,订单状态(3:代表待结算)
	 * @param position
	 * @return
	 */
	private int getStatusByPosition(int position){
		// A status that is not an integer string throws NumberFormatException out to getView or
		// the click handler that asked.
		return Integer.parseInt(mAppList.get(position).get("status").toString());
	}
	
	/**
	 * 吐司提示
	 */
	private void showToast(String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 点击带结算,跳转至输入费用界面
	 * @param position
	 */
	private void settleOrder(int position){
		
		// Unlike showDialog, settlemode, yjamount and billingmode are parsed here without a
		// fallback, so a non-numeric value throws before the fee screen opens.
		BillingInfo billing = new BillingInfo();
		
		Map<String, Object> infoMap = mAppList.get(position);
		String orderID = infoMap.get("orderid").toString();
		billing.setOrderid(orderID);
		billing.setSettleMode(Integer.parseInt(infoMap.get("settlemode").toString()));
		billing.setYjamount(Integer.parseInt(infoMap.get("yjamount").toString()));
		billing.setBillingMode(Integer.parseInt(infoMap.get("billingmode").toString()));
		
		int user_type = (Integer) infoMap.get("user_type");
		billing.setUserType(user_type);
		billing.setPlate(infoMap.get("plate").toString());
		billing.setPlate_num(infoMap.get("plate_num").toString());
		billing.setRemark(infoMap.get("remark").toString());
		billing.setMmb_card(infoMap.get("contactPhoneNumber").toString());
		billing.setCompanyClientName(infoMap.get("companyClientName").toString());
		//from db
		SQLiteDatabase db = null;
		Cursor cursor = null;
		MySQLiteOpenHelper helper = null;
		try {
			helper = new MySQLiteOpenHelper(mContext);
			db = helper.getReadableDatabase();
			String sql = "select mileage, fee_dj, start_time, wait_time, driver_time, end_time from mileage_resume where order_id = ?;";
			// Only the first matching mileage_resume row is used; mileage (metres) becomes the km
			// text the meter shows, with one decimal.
			cursor = db.rawQuery(sql, new String[]{orderID});
			//查询到数据,代表已开始代驾
			if (cursor!=null&&cursor.moveToFirst()) {
				// For example, 12345 metres becomes "12.3"; String.format uses the default locale,
				// so the decimal separator can differ.
				billing.setDistance(String.format("%.1f", cursor.getDouble(0) / 1000));
				billing.setAmount(cursor.getString(1));
				billing.setStartTime(cursor.getString(2));
				billing.setWaitTime(cursor.getInt(3));
				billing.setDjTime(cursor.getInt(4));
				billing.setEndTime(cursor.getString(5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closes the cursor, database and helper in that order; an error in any of them is
			// printed, and the closes after it are skipped.
			try {
				cursor.close();
				db.close();
				helper.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		// BillingInfo travels as an intent extra, so it must be Serializable or Parcelable.
		// Without a mileage row, its distance and time fields keep whatever its constructor set.
		Intent intent = tools.getFillFeeAction();
		intent.putExtra("BillingInfo", billing);
		mContext.startActivity(intent);
	}
	
	/**
	 * Only a positive button is set, so other ways of dismissing the dialog do nothing further.
	 * infoMap is captured directly, unlike the position ids, so the dialog uses this map object
	 * even if the list changes meanwhile.
	 */
	private void showDialog(String title,final HashMap<String, Object> infoMap,final boolean isBelongGoOn){
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setMessage(title);
    	builder.setTitle("消息");
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderid(infoMap.get("orderid").toString());
				orderInfo.setTel(infoMap.get("contactPhoneNumber").toString());
				orderInfo.setStartAddress(infoMap.get("stratAddress").toString());
				orderInfo.setEndAddress(infoMap.get("endAddress").toString());
				orderInfo.setDaijiaTime(infoMap.get("daijiatime").toString());
				orderInfo.setContact(infoMap.get("customerName").toString());
				orderInfo.setYjamount(Integer.parseInt(infoMap.get("yjamount").toString()));
				orderInfo.setCompanyClientName(infoMap.get("companyClientName").toString());
				orderInfo.setRemark(infoMap.get("remark").toString());
				orderInfo.setBillingmode(Integer.parseInt(infoMap.get("billingmode").toString()));
				
				int user_type = (Integer) infoMap.get("user_type");
				orderInfo.setUserType(user_type);
				orderInfo.setPlate(infoMap.get("plate").toString());
				orderInfo.setPlate_num(infoMap.get("plate_num").toString());
				orderInfo.setMmb_card(infoMap.get("contactPhoneNumber").toString());
				
				// A non-numeric settlemode falls back to -1 here instead of aborting; isBelongGoOn
				// is true only on the resume path from the status 3 case.
				int settleMode = -1;
				try {
					settleMode = Integer.parseInt(infoMap.get("settlemode").toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				orderInfo.setSettleMode(settleMode);
				orderInfo.setBelongGoOn(isBelongGoOn);
				
				Intent intent = tools.getDrivingAction();
				intent.putExtra("orderInfo", orderInfo);
				mContext.startActivity(intent);
			}
		}).show();
    }
	
	/**
	 * 立即刷新订单列表
	 */
	private void sendRefreshAction(){
		// Broadcasts the ORDER_LIST action with no extras and leaves this adapter's data
		// untouched.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.ORDER_LIST");
		mContext.sendBroadcast(intent);
	}
      
    /**
     * Caches one row's child views; laySameDes is emptied and refilled on each same-destination
     * bind.
     */
    class buttonViewHolder {  
        TextView danhao,daijiashijian,kaishidizhi,jieshudizhi,kehumingc,lianxidianhua,remark,tvDoCall,tvState,tvChDriver,
        tvType,tvPlate,tvPlNum,tvRefresh;
        LinearLayout laySameDes;
        RelativeLayout laySameDesParent;
        View viewSameDesParent;
    }  
  
    
}
