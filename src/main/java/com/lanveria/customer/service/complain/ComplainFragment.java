/*
 * Drives a two-page complaint screen inside LanveriaKefuComlainActivity: position 0 shows a
 * three-step appeal form and position 1 a list of past appeals. History loads through
 * AppealHistoryCallback, which first fetches reply templates through ServiceReplyCallback while
 * repliesLoaded is false, then calls populateHistory to build ComplainRecord rows with replies,
 * unread flags and a badge count. As the user types, the form copies each step's valid input into
 * appealRecord. When a past record is handed over through the activity's provider, entries are
 * compared against originalRecord and matching rows are coloured. A successful submit resets the
 * form, sets the activity's ready flag and switches to page 1, whose page listener then refetches
 * the history.
 */
package com.lanveria.customer.service.complain;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.ComplainRecord;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.MenuUnreadHelper;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click, touch, input-validation and check listener for its views, so
 * each callback branches on the view id or on step.
 */
public class ComplainFragment extends Fragment implements View.OnClickListener,View.OnTouchListener,LanveriaValiditedItemLayout.InputListener,CompoundButton.OnCheckedChangeListener{
	
	private View complainView;
	private View historyView;
	/*投诉*/
	private View step1Layout;
	private View step2Layout;
	private View step3Layout;
	private Button nextButton;
	private LanveriaValiditedItemLayout stolenIdItem;
	private LanveriaValiditedItemLayout stolenDateItem;
	private LanveriaValiditedItemLayout stolenAmountItem;
	private LanveriaValiditedItemLayout commonIpItem;
	private LanveriaValiditedItemLayout lastAmountItem;
	private LanveriaValiditedItemLayout safeBoxAmountItem;
	private LanveriaValiditedItemLayout firstLoginDateItem;
	private LanveriaValiditedItemLayout lastLoginDateItem;
	private TextView agreementText;
	private RadioButton agreeRadio;
	
	/*历史记录*/
	private ExpandableListView historyList;
	private ComplainListAdapter historyAdapter;

	/**
	 * Created in onCreate; AppealHistoryCallback in the same package uses it to request the reply
	 * templates.
	 */
	IMFileUploadHelper appealApi;

	/**
	 * Selects the page onCreateView builds: 0 for the form, 1 for the history. The value comes
	 * from the arguments written by newInstance.
	 */
	private int position=0;

	//记录表单填写步骤
	private int step=1;

	//记录原始申诉记录，用于与用户填写的内容对比
	private ComplainRecord originalRecord;
	//用户填写的申诉记录
	private ComplainRecord appealRecord;

	//时间格式用于申诉时间显示
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	//高亮颜色，填写数据与原始记录一致时显示的颜色
	private int highlightColor=Color.parseColor("#ff0000");
	//普通文字颜色
	private int normalColor=Color.parseColor("#000000");

	//用于控制输入框文字变化时代码赋值不产生影响
	private boolean suppressWatcher=true;
	//申诉回复
	Map<String ,String> serviceReplies=new HashMap<String, String>();
	/**
	 * ServiceReplyCallback sets this true after a template fetch. populateHistory sets it back to
	 * false when a record's status has no template, so the next history response fetches templates
	 * again before rendering. serviceReplies is keyed "status" plus the record status, e.g.
	 * "status5".
	 */
	boolean repliesLoaded=false;

	/**
	 * Only position goes into the arguments bundle; onCreate reads it back.
	 */
	public static ComplainFragment newInstance(int position, int fragIndex) {
		ComplainFragment fragment = new ComplainFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Runs only for position 1. It wires the expandable list and adapter and registers a page
	 * listener on the activity. It also starts the first history fetch with isNotify false, so the
	 * badge gets the unread count.
	 */
	private void initHistoryView(View view){
		historyList=(ExpandableListView) view.findViewById(R.id.exList_complain_history);
		historyList.setEmptyView(view.findViewById(R.id.layout_show_upfloor));
		historyList.setGroupIndicator(null);
		
		historyAdapter=new ComplainListAdapter(getActivity(), R.layout.lanveria_kefu_complain_history_group_item, R.layout.lanveria_kefu_complain_history_child_item,null);
		historyList.setAdapter(historyAdapter);
		historyAdapter.setChildClickListener(this);
		((LanveriaKefuComlainActivity) getActivity()).addPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// The history page is refetched only when the activity's ready flag is set, which
				// submitAppeal does after a successful submit. Clearing the flag right away limits
				// this to one refetch per submit, while the badge is cleared on every visit.
				if(position==1){
					if (((LanveriaKefuComlainActivity) getActivity()).isReady()) {
						fetchHistory(true);
						((LanveriaKefuComlainActivity) getActivity()).setReady(false);
					}
					((LanveriaKefuComlainActivity) getActivity()).updateBadge(0);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

		//获取申诉记录数据信息
		fetchHistory(false);

		//点击未读记录时标记为已读；返回false保留默认的展开逻辑
		historyList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view,
					int groupPosition, long id) {
				// Marking read clears the flag locally, tells the chat manager the record's id and
				// reply, and redraws the list.
				ComplainRecord record= (ComplainRecord) historyAdapter.getGroup(groupPosition);
				if (record.isUnread()){
					record.setUnread(false);
					((LanveriaKefuComlainActivity) getActivity()).getChatManager().markRead(MenuUnreadHelper.MenuType.COMPLAIN,
							"" + record.getId(), record.getReply(), 0);
					historyAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});

	}
	/**
	 * Parses the history JSON and replaces the adapter contents. It returns without touching the
	 * list when the text is empty, code is not 0, data is missing or the activity is gone. Past
	 * those checks the adapter is cleared first, so an empty data array leaves an empty list. Each
	 * element becomes a ComplainRecord whose reply is chosen by status; the records are then
	 * sorted by id and handed to the adapter.
	 */
	void populateHistory(String s,boolean isNotify){
		try {
			if (TextUtils.isEmpty(s))
				return;
			JSONObject object=new JSONObject(s);
			if (object.optInt("code", -1)!=0)
				return;
			JSONArray data =object.optJSONArray("data");
			if (data == null) {
				return;
			}
			if(getActivity()==null){
				return;
			}
			historyAdapter.clear();

			List<ComplainRecord> history = new LinkedList<ComplainRecord>();
			List<Pair<Integer, String>> keyValue = new ArrayList<Pair<Integer,String>>();

			Log.d("MenuFragment", "getComplainHistoryCount data.length()："+data.length());
			int Length = data.length();
			if(Length <=0) {
				return;
			}

			JSONObject dvo;
			// A failure on one element, such as a non-object entry giving a null dvo, is caught
			// inside the loop, so only that record is dropped.
			for (int i = 0; i < Length; i++) {
				try {
					dvo = data.optJSONObject(i);
					String message = dvo.optString("gid");
					String client_id = dvo.optString("client_id");
					String gid = dvo.optString("gid");
					int id = dvo.optInt("id");
					int device_type = dvo.optInt("device_type");
					long clock = dvo.optLong("clock");
					String reply = dvo.optString("reply");
					long lost_mid = dvo.optLong("lost_mid");
					String lost_time = dvo.optString("lost_time");
					long lost_chip = dvo.optLong("lost_chip");
					String ip = dvo.optString("ip");
					long last_chip = dvo.optLong("last_chip");
					String first_login_time = dvo.optString("first_login_time");
					String last_login_time = dvo.optString("last_login_time");
					long bank = dvo.optLong("bank");
					String err_info = dvo.optString("err_info");
					// status defaults to "0" when absent and decides the reply text below.
					String status=dvo.optString("status","0");
					// Status 6 keeps the reply sent by the server.
					if(status.equals("6")){
						//使用服务器返回的回复
					}else if(status.equals("5") && !TextUtils.isEmpty(serviceReplies.get("status5"))){
						// Without its template, status 5 takes the default reply below like any other status.
						reply=serviceReplies.get("status"+status);
						// Placeholders take plain numbers: a template "#0 of #1" with lost_chip
						// 300 and lost_mid 12 becomes "300 of 12".
						reply = reply.replace("#0", lost_chip+"");
						reply = reply.replace("#1", lost_mid+"");
					}else if(TextUtils.isEmpty(reply) && status.equals("0")){
						Log.d("MenuFragment", "DEFAULT_KEFU_REPLY_TYPE: 1"+Constant.DEFAULT_KEFU_REPLY_TYPE);
						if(Constant.DEFAULT_KEFU_REPLY_TYPE == 1){
							reply = "客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，也可以前往Facebook聯繫小編處理（Fb搜索開心鬥一番）";
						}else if(Constant.DEFAULT_KEFU_REPLY_TYPE == 2){
							reply = "客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，您可以在9：30到18：30聯繫在線客服，或聯繫粉絲頁管理員反饋此問題";
						}else{
							reply = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
						}
					}else{
						// Every other case, including status 0 with a server reply, takes the
						// template for its status in place of the server text.
						reply=serviceReplies.get("status"+status);
						if (TextUtils.isEmpty(reply)) {//未获取到投诉回复时使用默认回复
							Log.d("MenuFragment", "DEFAULT_KEFU_REPLY_TYPE: 2" + Constant.DEFAULT_KEFU_REPLY_TYPE);
							if (Constant.DEFAULT_KEFU_REPLY_TYPE == 1) {
								reply = "客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，也可以前往Facebook聯繫小編處理（Fb搜索開心鬥一番）";
							} else if (Constant.DEFAULT_KEFU_REPLY_TYPE == 2) {
								reply = "客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，您可以在9：30到18：30聯繫在線客服，或聯繫粉絲頁管理員反饋此問題";
							} else {
								reply = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
							}
							// A missing template clears repliesLoaded, so the next history
							// response fetches templates again.
							repliesLoaded = false;
						}
					}

					// The chat manager sees each id and final reply twice: once per record for its
					// unread flag, and once as the whole list for the total unread count.
					keyValue.add(new Pair<Integer, String>(id,reply));
					boolean hasNewID = ((LanveriaKefuComlainActivity) getActivity()).getChatManager().checkUnread(
							MenuUnreadHelper.MenuType.COMPLAIN,
							String.valueOf(id),
							reply, 0);

					ComplainRecord record=new ComplainRecord();
					record.setMessage(message);
					record.setClientId(client_id);
					record.setId(id);
					record.setGid(gid);
					record.setClock(clock);
					record.setDeviceType(device_type);
					record.setLostMid(lost_mid);
					record.setLostTime(lost_time);
					record.setLostChip(lost_chip);
					record.setIp(ip);
					record.setFirstLoginTime(first_login_time);
					record.setLastLoginTime(last_login_time);
					record.setLastChip(last_chip);
					record.setBank(bank);
					record.setReply(reply);
					record.setUnread(hasNewID);
					record.setErrInfo(err_info);
					record.setStatus(status);
					history.add(record);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			int unreadNums= ((LanveriaKefuComlainActivity) getActivity()).getChatManager().countUnread(MenuUnreadHelper.MenuType.COMPLAIN,
					keyValue);

			// Descending by id: ids 3, 9, 5 become 9, 5, 3.
			Collections.sort(history, new Comparator<ComplainRecord>() {//以request Id 倒排序(由大到小)

				@Override
				public int compare(final ComplainRecord d1, final ComplainRecord d2) {
					final Integer pr1 = d1.getId();
					final Integer pr2 = d2.getId();
					return pr2.compareTo(pr1);

				}
			});

			// Reached only when every element failed; the adapter has already been cleared above.
			if(history.size()==0 )
			{
				Log.d("MenuFragment", "--------obtainComplain history size is zero");
				return;
			}
			Log.d("MenuFragment", "obtainUserAppealHistroy  data.length()："+data.length() + ";unreadadbleNums=" + unreadNums);
			// The badge is set only on the first load. A refetch from the page listener runs with
			// isNotify true, and that page clears the badge to 0 itself.
			if(isNotify == false){
				((LanveriaKefuComlainActivity) getActivity()).updateBadge(unreadNums);
			}
			historyAdapter.setItems(history,false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the request with fixed arguments 0 and 50. The response may trigger a second request
	 * for reply templates before populateHistory runs.
	 */
	private void fetchHistory(final boolean isNotify){
		appealApi.obtainUserAppealHistory(0, 50, new AppealHistoryCallback(
				ComplainFragment.this,isNotify));
	}

	/**
	 * Runs only for position 0. It finds the three step layouts and their input items, lets the
	 * agree radio drive the next button at step 3, and registers a page listener that loads a
	 * record handed over from the history page.
	 */
	private void initStepViews(View view){
		step1Layout=view.findViewById(R.id.complain_step1);
		step2Layout=view.findViewById(R.id.complain_step2);
		step3Layout=view.findViewById(R.id.complain_step3);
		nextButton=(Button) view.findViewById(R.id.btn_next);
		
		stolenIdItem=(LanveriaValiditedItemLayout) step1Layout.findViewById(R.id.bvitem_stolen_id);
		stolenDateItem=(LanveriaValiditedItemLayout) step1Layout.findViewById(R.id.bvitem_stolen_date);
		stolenAmountItem=(LanveriaValiditedItemLayout) step1Layout.findViewById(R.id.bvitem_stolen_amount);

		commonIpItem=(LanveriaValiditedItemLayout) step2Layout.findViewById(R.id.bvitem_common_ip);
		lastAmountItem=(LanveriaValiditedItemLayout) step2Layout.findViewById(R.id.bvitem_last_amount);
		firstLoginDateItem=(LanveriaValiditedItemLayout) step2Layout.findViewById(R.id.bvitem_first_login_date);
		lastLoginDateItem=(LanveriaValiditedItemLayout) step2Layout.findViewById(R.id.bvitem_last_login_date);
		safeBoxAmountItem=(LanveriaValiditedItemLayout) step2Layout.findViewById(R.id.bvitem_safe_box_amount);
		
		agreementText=(TextView) step3Layout.findViewById(R.id.tv_complain_agreements);
		agreeRadio=(RadioButton) step3Layout.findViewById(R.id.rb_agree);
		RadioButton disagreeRadio=(RadioButton) step3Layout.findViewById(R.id.rb_disagree);

		agreeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes outside step 3 are ignored. This covers the setChecked in bindListeners
				// and the one in showStep3, which runs before step becomes 3.
				if(step != 3)
				{
					return;
				}
				if(isChecked)
				{
					nextButton.setEnabled(true);
					nextButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
				}
				else
				{
					nextButton.setEnabled(false);
					nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
				}
			}
		});

		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		((LanveriaKefuComlainActivity)getActivity()).addPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// When the form page is shown and the history page left a record in the provider,
				// that record becomes originalRecord and a clone becomes the editable
				// appealRecord. The form is then filled and the provider cleared, so later visits
				// do not reload it.
				if (position == 0) {

					if (((LanveriaKefuComlainActivity) getActivity()).getProvider() != null) {
						originalRecord = ((LanveriaKefuComlainActivity) getActivity()).getProvider();
						if (originalRecord != null) {
							try {
								appealRecord=originalRecord.clone();
								fillFormFromRecord();
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}
						((LanveriaKefuComlainActivity) getActivity()).setProvider(null);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

	}
	/**
	 * Colours each step 1 row that exists in originalRecord: highlightColor when appealRecord
	 * holds the same value, normalColor otherwise. The result starts from lost_mid (true when it
	 * is absent or differs, false when it matches), and any later match sets it to false. Example:
	 * with original lost_mid 12 and lost_chip 300, user input 12 and 500 highlights the id, leaves
	 * the amount normal and returns false. Input 13 and 300 also returns false, because the amount
	 * matches.
	 */
	private boolean compareStolenFields(){
		boolean hasEmptyField=false;
		if(originalRecord.hasField("lost_mid")){
			if(originalRecord.getLostMid()==appealRecord.getLostMid()){
				stolenIdItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				stolenIdItem.setItemColor(normalColor);
				hasEmptyField = true;
			}
		}else{
			hasEmptyField = true;
		}
		if(originalRecord.hasField("lost_time")){
			if(originalRecord.getLostTime().equals(appealRecord.getLostTime())){
				stolenDateItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				stolenDateItem.setItemColor(normalColor);
			}
		}
		if(originalRecord.hasField("lost_chip")){
			if(originalRecord.getLostChip()==appealRecord.getLostChip()){
				stolenAmountItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				stolenAmountItem.setItemColor(normalColor);
			}
		}
		return hasEmptyField;

	}
	/**
	 * Follows the same scheme for step 2, led by ip: the result is true only when ip is absent or
	 * differs and no later field matches. Login times are compared only when the original text is
	 * non-empty, and bank only when it is non-zero. Empty or zero originals leave those rows'
	 * colours unchanged.
	 */
	private boolean compareStep2Fields(){
		boolean hasEmptyField=false;
		if(originalRecord.hasField("ip")){
			if(originalRecord.getIp().equals(appealRecord.getIp())){
				commonIpItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				commonIpItem.setItemColor(normalColor);
				hasEmptyField = true;
			}
		}else{
			hasEmptyField=true;
		}
		if(originalRecord.hasField("last_chip")){
			if(originalRecord.getLastChip()==appealRecord.getLastChip()){
				lastAmountItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				lastAmountItem.setItemColor(normalColor);
			}
		}
		if(originalRecord.hasField("first_login_time")
				&& TextUtils.isEmpty(originalRecord.getFirstLoginTime())==false){
			if(originalRecord.getFirstLoginTime().equals(appealRecord.getFirstLoginTime())){
				firstLoginDateItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				firstLoginDateItem.setItemColor(normalColor);
			}
		}
		if(originalRecord.hasField("last_login_time")
				&& TextUtils.isEmpty(originalRecord.getLastLoginTime())==false){
			if(originalRecord.getLastLoginTime().equals(appealRecord.getLastLoginTime())){
				lastLoginDateItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				lastLoginDateItem.setItemColor(normalColor);
			}
		}
		if(originalRecord.hasField("bank") && originalRecord.getBank()!=0){
			if(originalRecord.getBank()==appealRecord.getBank()){
				safeBoxAmountItem.setItemColor(highlightColor);
				hasEmptyField=false;
			}else{
				safeBoxAmountItem.setItemColor(normalColor);
			}
		}
		return hasEmptyField;
	}
	/**
	 * Clears every input, puts the button back to its disabled next state and finally drops both
	 * records. Later edits then run as a new appeal: collectFormInput creates a fresh
	 * appealRecord, and afterTextChanged skips the comparison because originalRecord is null.
	 */
	private void resetForm(){
		appealRecord=new ComplainRecord();

		stolenIdItem.setEditText("");
		stolenAmountItem.setEditText("");
		stolenDateItem.setEditText("");
		firstLoginDateItem.setEditText("");
		lastLoginDateItem.setEditText("");

		commonIpItem.setEditText("");
		lastAmountItem.setEditText("");
		firstLoginDateItem.setEditText("");
		lastLoginDateItem.setEditText("");
		safeBoxAmountItem.setEditText("");

		nextButton.setEnabled(false);
		nextButton.setText(getString(R.string.lanveria_kefu_next));
		nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		appealRecord=null;
		originalRecord=null;

	}
	/**
	 * The three date edit texts also get the fragment as touch listener, so touching them opens
	 * pickers in onTouch. The agree radio is checked here at step 1, where its listener returns
	 * early.
	 */
	private void bindListeners(){
		nextButton.setEnabled(false);

		nextButton.setOnClickListener(this);

		stolenIdItem.setInputListener(this);
		stolenAmountItem.setInputListener(this);
		stolenDateItem.setInputListener(this);
		
		stolenDateItem.setInputListener(this);
		stolenDateItem.getEidtText().setOnTouchListener(this);
		firstLoginDateItem.getEidtText().setOnTouchListener(this);
		lastLoginDateItem.getEidtText().setOnTouchListener(this);
		commonIpItem.setInputListener(this);
		lastAmountItem.setInputListener(this);
		firstLoginDateItem.setInputListener(this);
		lastLoginDateItem.setInputListener(this);
		safeBoxAmountItem.setInputListener(this);
		
		agreeRadio.setChecked(true);

	}
	/**
	 * Builds part1 + "ID:" + id + part2 and colours "ID:" plus the id red. For example, id "12345"
	 * colours 3 + 5 = 8 characters after part1.
	 */
	private void fillAgreement(){
		// The agreement is built from the current stolen id text, and showStep3 calls this each
		// time step 3 opens.
		String tempString = getString(R.string.lanveria_kefu_complain_agreement_part1)+ "ID:" + stolenIdItem.getText() + getString(R.string.lanveria_kefu_complain_agreement_part2);
		agreementText.setText(tempString);
		// The span offsets are counted on the exact text just set, so they line up with part1,
		// "ID:" and the id.
		SpannableStringBuilder styleTips = new SpannableStringBuilder(agreementText.getText().toString());
		styleTips.setSpan(new ForegroundColorSpan(Color.RED), getString(R.string.lanveria_kefu_complain_agreement_part1).length(), getString(R.string.lanveria_kefu_complain_agreement_part1).length() + stolenIdItem.getText().length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		agreementText.setText(styleTips);
		
	}

	/**
	 * suppressWatcher is false while fields are written, so afterTextChanged returns early instead
	 * of reading a half-filled form. It is set back to true before the comparisons.
	 */
	private void fillFormFromRecord(){
		suppressWatcher=false;
		stolenIdItem.setEditText(""+appealRecord.getLostMid());
		stolenDateItem.setEditText(appealRecord.getLostTime());
		stolenAmountItem.setEditText(""+appealRecord.getLostChip());

		commonIpItem.setEditText(appealRecord.getIp());
		lastAmountItem.setEditText(""+appealRecord.getLastChip());
		firstLoginDateItem.setEditText(appealRecord.getFirstLoginTime());
		lastLoginDateItem.setEditText(appealRecord.getLastLoginTime());
		// The safe box is filled only for a non-zero original bank, matching the bank check in
		// compareStep2Fields.
		if(originalRecord.getBank()!=0){
			safeBoxAmountItem.setEditText(""+appealRecord.getBank());
		}
		suppressWatcher=true;
		// A true result from the step 1 comparison goes straight to step 2 with its rows coloured;
		// otherwise the user starts at step 1.
		if(compareStolenFields()){
			compareStep2Fields();
			showStep2();
		}else{
			showStep1();
		}
	}
	/**
	 * Shows a non-cancellable progress dialog and sends appealRecord, flagging whether it started
	 * from an existing record. On code 0 it resets to an empty step 1, sets the activity's ready
	 * flag and switches to page 1, whose listener then refetches history. Any other code, an
	 * unparsable body or a network error shows a failure toast, and exceptions thrown while
	 * starting are only logged.
	 */
	private void submitAppeal(){
		try{
			final ProgressDialog dialog=ProgressDialog.show(getActivity(), "", getString(R.string.lanveria_kefu_submiting), true,false);
			appealApi.submitAppeal(appealRecord, originalRecord!=null, new StringCallback() {
				@Override
				public void onResponse(String s) {
					Log.d("MenuFragment", "submitUserAppeal onResponse:" + s);
					if(getActivity()==null){
						return;
					}
					try {
						JSONObject object=new JSONObject(s);
						if (object.optInt("code", -1)==0){
							Log.d("MenuFragment", "submitUserAppeal success");
							dialog.dismiss();
							showStep1();
							resetForm();

							((LanveriaKefuComlainActivity) getActivity()).setReady(true);
							((LanveriaKefuComlainActivity) getActivity()).setCurrentPage(1);
						}else{
							dialog.dismiss();
							Toast.makeText(getActivity(),
									getString(R.string.lanveria_kefu_submit_complain_fail),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						dialog.dismiss();
						Toast.makeText(getActivity(),
								getString(R.string.lanveria_kefu_submit_complain_fail),
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d("MenuFragment", "submitUserAppeal onError:" + e);
					if(getActivity()==null){
						return;
					}
					dialog.dismiss();
					Toast.makeText(getActivity(),
							getString(R.string.lanveria_kefu_submit_complain_fail),
							Toast.LENGTH_SHORT).show();
				}
			},getActivity());
		}catch(Exception e){
			Log.d("MenuFragment", "submitUserAppeal Exception:" + e.getMessage());
		}
	}
	/**
	 * Uses the comparison for the current step; at step 3 or any other value it returns true.
	 */
	private boolean validateCurrentStep(){
		boolean result=true;
		switch(step){
		case 1:
			result=compareStolenFields();
			break;
		case 2:
			result=compareStep2Fields();
			break;
		}
		return result;
	}
	/**
	 * Copies the current step's inputs into appealRecord, creating it when null, and returns false
	 * if any checked item is invalid; an invalid item keeps the record's previous value. Step 1
	 * needs all three items valid. Step 2 needs ip and last amount, stores last amount only when
	 * non-empty, checks the safe box only when it has text, and copies both login times unchecked.
	 * Step 3 copies nothing and returns true.
	 */
	private boolean collectFormInput(){
		if(appealRecord==null){
			appealRecord=new ComplainRecord();
		}
		boolean isValid=true;
		switch(step){
		case 1:
			if(!stolenIdItem.isValid()){
				isValid = false;
			}else{
				appealRecord.setLostMid(Long.valueOf(stolenIdItem.getText()));
			}
			if(!stolenDateItem.isValid()){
				 isValid = false;
			}else{
				appealRecord.setLostTime(stolenDateItem.getText());
			}
			if(!stolenAmountItem.isValid()){
				 isValid = false;
			}else{
				appealRecord.setLostChip(Long.valueOf(stolenAmountItem.getText()));
			}
			break;
		case 2:
			if(!commonIpItem.isValid()){
				isValid = false;
			}else{
				appealRecord.setIp(commonIpItem.getText());
			}
			if(!lastAmountItem.isValid()){
				isValid = false;
			}else{
				if (TextUtils.isEmpty(lastAmountItem.getText())==false){
					appealRecord.setLastChip(Long.valueOf(lastAmountItem.getText()));
				}
			}
			if(TextUtils.isEmpty(safeBoxAmountItem.getText())==false){
				if(!safeBoxAmountItem.isValid()){
					isValid = false;
				}else{
					appealRecord.setBank(Long.valueOf(safeBoxAmountItem.getText()));
				}
			}
			appealRecord.setFirstLoginTime(firstLoginDateItem.getText());
			appealRecord.setLastLoginTime(lastLoginDateItem.getText());
			break;
		}
		return isValid;
	}
	/**
	 * Switches only the layouts and step; the button state is left as it is.
	 */
	public void showStep1() {
		step1Layout.setVisibility(View.VISIBLE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.GONE);
		step=1;
	}

	/**
	 * Validation callback for the input items. Numeric items must parse as a long and read the
	 * item's own text rather than the text argument: "12a" fails, "99999999999999999999" fails
	 * because it is beyond the long range, and "-5" passes. Date items must parse with the
	 * yyyy-MM-dd HH:mm pattern and must not be later than the current time. Unknown ids pass.
	 */
	@Override
	public boolean validate(int viewId, String text) {
		boolean result = true;
		if (viewId == R.id.bvitem_stolen_id) {
			try {
				Long.parseLong(stolenIdItem.getText());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else if (viewId == R.id.bvitem_stolen_date || viewId == R.id.bvitem_first_login_date || viewId == R.id.bvitem_last_login_date) {
			try {
				Date d = dateFormat.parse(text);
				Date now=new Date();
				if(now.before(d)){
					result = false;
				}
			} catch (ParseException e) {
				result = false;
			}
		} else if (viewId == R.id.bvitem_stolen_amount) {
			try {
				Long.parseLong(stolenAmountItem.getText());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else if (viewId == R.id.bvitem_last_amount) {
			try {
				Long.parseLong(lastAmountItem.getText());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else if (viewId == R.id.bvitem_safe_box_amount) {
			try {
				Long.parseLong(safeBoxAmountItem.getText());
			} catch (NumberFormatException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Recollects the current step on every edit. The button is enabled when the inputs are valid
	 * and, for an appeal started from an existing record, validateCurrentStep is also true.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if(!suppressWatcher){
			return;
		}
		boolean isValid=collectFormInput();
		if(isValid && (originalRecord==null || (originalRecord!=null && validateCurrentStep()))){
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
		}else{
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		}
	}

	/**
	 * The button starts disabled at step 2 until an edit passes afterTextChanged.
	 */
	public void showStep2() {
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.VISIBLE);
		step3Layout.setVisibility(View.GONE);
		step=2;
		nextButton.setEnabled(false);
		nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
	}

	/**
	 * setChecked runs while step is still 2, so the radio listener ignores it and the button keeps
	 * its state from step 2; only the label changes to commit.
	 */
	public void showStep3() {
		agreeRadio.setChecked(true);
		fillAgreement();
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.VISIBLE);
		step=3;
		nextButton.setText(getString(R.string.lanveria_kefu_commit));
	}
	

	/**
	 * Enables or disables the button from the agree radio's state, whatever view fired and
	 * whatever the step.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(agreeRadio.isChecked()){
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
		}else{
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		}
	}

	/**
	 * Next advances by step: at step 1 with an original record, the step 2 rows are coloured
	 * before they are shown, and step 3 submits. A re-complain click in the history list reads the
	 * record from the view tag, hands it to the activity's provider and switches to page 0. There,
	 * the page listener from initStepViews loads it.
	 */
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.btn_next){
			switch (step) {
				case 1:
					if (originalRecord != null) {
						compareStep2Fields();
					}
					showStep2();
					break;

				case 2:
					showStep3();
					break;
				case 3:
					submitAppeal();
					break;
			}
		}else if(id==R.id.tv_re_complain){
			ComplainRecord record= (ComplainRecord) v.getTag();
			((LanveriaKefuComlainActivity) getActivity()).setProvider(record);
			((LanveriaKefuComlainActivity) getActivity()).setCurrentPage(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is built from the activity, and position decides which view onCreateView
		// builds.
		appealApi = new IMFileUploadHelper(getActivity());
		position = getArguments().getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any position other than 0 or 1 returns the complainView field, which only the position 0
		// branch assigns.
		switch (position) {
		case 0:
			complainView=inflater.inflate(R.layout.lanveria_kefu_complain, null);
			initStepViews(complainView);
			bindListeners();
			return complainView;
		case 1:
			historyView=inflater.inflate(R.layout.lanveria_kefu_complain_history, null);
			initHistoryView(historyView);
			return historyView;
		default:
			return complainView;
		}

	}

	/**
	 * On finger up over one of the three date edit texts, opens a date-time picker and writes the
	 * picked date in dateFormat. Returning false lets the edit text handle the touch too.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_UP){
			int id=v.getId();
			if(id==R.id.et_stolen_date){
				DateTimePickerDialog dialog=new DateTimePickerDialog(getActivity(), new DateTimePickerDialog.OnDateSelectedListener() {
					
					@Override
					public void onDateSelected(Date date) {
						stolenDateItem.setEditText(dateFormat.format(date));
					}
				});
				dialog.show();
			}else if(id==R.id.et_first_login_date){
				DateTimePickerDialog dialog=new DateTimePickerDialog(getActivity(), new DateTimePickerDialog.OnDateSelectedListener() {
					
					@Override
					public void onDateSelected(Date date) {
						firstLoginDateItem.setEditText(dateFormat.format(date));
					}
				});
				dialog.show();
			}else if(id==R.id.et_last_login_date){
				DateTimePickerDialog dialog=new DateTimePickerDialog(getActivity(), new DateTimePickerDialog.OnDateSelectedListener() {
					
					@Override
					public void onDateSelected(Date date) {
						lastLoginDateItem.setEditText(dateFormat.format(date));
					}
				});
				dialog.show();
			}
		}
		return false;
	}
}
