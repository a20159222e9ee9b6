/*
 * Backs a chat ListView: it holds the in-memory list of MqttMessage items, maps each type and
 * direction to one of eighteen view types, and binds text, robot menus, hints, images and voice
 * clips into ViewHolder fields. Sent messages whose status is not yet final are published from
 * inside getView through sendMessageInBackground. That method stores them in the local message
 * table, arms a 30 second fail timer and updates the row from the publish callback on the UI
 * thread. History comes first from that table, through two AsyncTask loaders sharing
 * historyOffset, hasMoreHistory and the loading flag, then from the network by a time cursor.
 * Voice clips share one MediaPlayer and static playback flags, and refreshes and scrolls go
 * through a Handler holding the adapter weakly.
 */
package com.lanveria.customer.service.main;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.LanveriaImageBrowser;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.domain.DaoMaster;
import com.lanveria.customer.service.domain.DaoSession;
import com.lanveria.customer.service.domain.Message;
import com.lanveria.customer.service.domain.MessageDao;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.utils.AvatarLoader;
import com.lanveria.customer.service.utils.DateUtils;
import com.lanveria.customer.service.utils.DensityUtils;
import com.lanveria.customer.service.utils.DeviceIds;
import com.lanveria.customer.service.utils.DialogUtils;
import com.lanveria.customer.service.utils.EmotionPanel;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.ImageUtils;
import com.lanveria.customer.service.utils.MessageConverter;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.google.protobuf.GeneratedMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener,
        View.OnLongClickListener {

    /**
     * Static, so shared by every adapter instance: true from the moment PlaybackPreparedListener
     * starts a clip until stopVoicePlayback runs.
     */
    public static boolean playing = false;
    /**
     * Set by PlaybackCompletionListener when a clip ends and cleared by playVoice; while it is
     * true, isRepeatClick stops counting clicks on the same row.
     */
    public static boolean playbackCompleted = false;
    /**
     * Position of the previous voice-row click and the number of clicks on it in a row, used only
     * by isRepeatClick and shared across instances.
     */
    private static int lastClickedPosition = -1;
    private static int sameClickCount = 0;
    /**
     * Rows in display order; loaded history is inserted at the front by prependMessages, new
     * messages are appended by addMessage. Null only after the no-argument constructor.
     */
    List<MqttMessage> messages = null;
    /**
     * Shared player for voice clips; stopVoicePlayback and PlaybackCompletionListener release it
     * and set it to null, and playVoice builds a new one when it finds null.
     */
    MediaPlayer mediaPlayer;
    private LayoutInflater inflater;
    /**
     * Set only when the constructor's context is a BaseActivity; hostActivity is the same context
     * cast to Activity.
     */
    private BaseActivity activity;
    private Activity hostActivity;
    private AnimationDrawable voiceAnimation = null;
    private String identity;
    private String sessionKey;
    private String targetId;
    private boolean autoScroll = true;
    /**
     * Message and row holder of the clip now playing, set by PlaybackPreparedListener so that a
     * click on any voice row can stop that clip first.
     */
    private MqttMessage pendingMessage;
    private ViewHolder holder;
    /**
     * True while the local table may still hold older pages; both history loaders clear it when
     * they read the last partial page or find nothing, after which loads go to the network.
     */
    private boolean hasMoreHistory = true;
    /**
     * Number of rows already paged out of the local table, counted back from the newest; reset to
     * zero when local history ends.
     */
    private int historyOffset = 0;
    /**
     * Guards against overlapping history loads; set by loadMore and loadMoreHistory and cleared
     * when their AsyncTask finishes.
     */
    private boolean loading;
    private boolean use24Hour;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private MessageDao messageDao;
    private SQLiteDatabase database;
    private String currentUser;
    /**
     * Maps index to row id for this user's stored rows in reverse query order; the history loaders
     * use only its size, so the row count is the one read at construction.
     */
    private SparseArray<Long> messageIds = new SparseArray<Long>();
    protected ConversationManager chatManager;
    /**
     * Posts refresh and scroll requests to the looper of the thread that built the adapter;
     * MessageHandler describes the what codes.
     */
    Handler handler = new MessageHandler(this);
    /**
     * Holds the adapter through a WeakReference so queued messages do not keep it alive. What 0
     * refreshes the list, 1 scrolls to the last row, 2 scrolls to the position in arg1, and other
     * codes are ignored.
     */
    private static final class MessageHandler extends Handler {
        private WeakReference<MessageAdapter> adapterRef;

        public MessageHandler(MessageAdapter adapter) {
            adapterRef = new WeakReference<MessageAdapter>(adapter);
        }

        private void notifyAdapterChanged() {
            WeakReference<MessageAdapter> weakReference = adapterRef;
            if (null != weakReference) {
                MessageAdapter adapter = weakReference.get();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            WeakReference<MessageAdapter> weakReference = adapterRef;
            if (null != weakReference) {
                MessageAdapter adapter = weakReference.get();
                switch (msg.what) {
                    case 0:
                        notifyAdapterChanged();
                        break;
                    case 1:
                        // Scrolling needs the host BaseActivity's list; with any other host the
                        // request is dropped.
                        if(adapter.hostActivity instanceof BaseActivity) {
                            ListView messageListView = ((BaseActivity) adapter.hostActivity).getMessageListView();
                            // The size check keeps setSelection from receiving -1 on an empty
                            // list.
                            if(adapter.messages.size() > 0)
                                messageListView.setSelection(adapter.messages.size() - 1);
                        }
                        break;
                    case 2:
                        int selection = msg.arg1;
                        if(adapter.hostActivity instanceof BaseActivity)
                            ((BaseActivity) adapter.hostActivity).getMessageListView().setSelection(selection);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ClipboardManager clipboardManager;
    /**
     * Used to upload images and voice clips again when they are resent before they got an upload
     * URL; it must be set with setUploader before such a resend.
     */
    protected IMFileUploadHelper uploader;
    /**
     * Network history cursor; getCursor fills it from computeCursor when empty, and it stays
     * cached until setCursor replaces it.
     */
    protected String cursor;

    /**
     * Long-press copy menu and avatar user-info popup, both built once in the constructor.
     */
    protected PopupWindow longClickMenu;
    protected PopupWindow userInfoPopup;

    /**
     * Message whose text the copy menu copies, taken from the long-pressed view's tag.
     */
    private MqttMessage copyMessage;
    /**
     * Daemon timer, created on first use by scheduleFailTimeout.
     */
    private Timer timer;
    /**
     * One fail-timeout task per message, keyed by the message object itself.
     */
    private Map<MqttMessage, TimerTask> scheduledTasks = new HashMap<MqttMessage, TimerTask>();
    /**
     * Messages whose download is running, so binding the same row again does not start a second
     * download.
     */
    private List<MqttMessage> downloadingMessages = new ArrayList<MqttMessage>();
    /**
     * Database helper shared by all instances; built again only when the application context
     * differs from the one it was made for.
     */
    private static DaoMaster.DevOpenHelper sharedHelper;
    private static Context sharedHelperContext;

    /**
     * The context must be a BaseActivity; otherwise only an error is logged and activity stays
     * null while the database and popup setup use it. The order matters: chatManager is needed by
     * initDatabase and setupUserInfoPopup, and inflater by both popup builders.
     */
    public MessageAdapter(Context context, String identity,
            String sessionKey, String targetId, MqttMessage.ChatType chatType) {
        this.identity = identity;
        this.sessionKey = sessionKey;
        this.targetId = targetId;
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }else{
            Log.e("MessageAdapter", "adapter is illegal");
        }
        // Read once here, so a later change to the 24-hour setting affects only adapters built
        // after it.
        chatManager = ConversationManager.getInstance(context);
        use24Hour = chatManager.getConfig().isUse24Hour();
        messages = new ArrayList<MqttMessage>();
        inflater = LayoutInflater.from(context);
        hostActivity = (Activity) context;
        // The adapter is its own error listener; see onError.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(this);
        initDatabase();
        setupCopyMenu();
        setupUserInfoPopup();
    }

    /**
     * Leaves every field without an initialiser empty; getCount and getItem treat the null message
     * list as empty.
     */
    public MessageAdapter() {
    }

    /**
     * Picks the row layout from message type and direction. HINT and SPLIT use one layout for both
     * directions, a sent ROBOT message uses the plain sent-text layout, and the default branch
     * splits text rows into voice-call, video-call and plain layouts by message attributes.
     */
    private View createRowView(MqttMessage message, int position) {
        View view = null;
        switch (message.getType()) {
            case IMAGE:
                view = message.direct == MqttMessage.Direct.RECEIVE ?
                        inflater.inflate(R.layout.row_received_picture, null) :
                        inflater.inflate(R.layout.row_sent_picture, null);
                break;
            case LOCATION:
                view = message.direct == MqttMessage.Direct.RECEIVE ?
                        inflater.inflate(R.layout.row_received_location, null) :
                        inflater.inflate(R.layout.row_sent_location, null);
                break;
            case VOICE:
                view = message.direct == MqttMessage.Direct.RECEIVE ?
                        inflater.inflate(R.layout.row_received_voice, null) :
                        inflater.inflate(R.layout.row_sent_voice, null);
                break;
            case VIDEO:
                view = message.direct == MqttMessage.Direct.RECEIVE ?
                        inflater.inflate(R.layout.row_received_video, null) :
                        inflater.inflate(R.layout.row_sent_video, null);
                break;
            case HINT:
                view = inflater.inflate(R.layout.row_received_hint, null);
                break;
            case ROBOT:
                view = message.direct == MqttMessage.Direct.RECEIVE ?
                        inflater.inflate(R.layout.row_received_menu, null) :
                        inflater.inflate(R.layout.row_sent_message, null);
                break;
            case FILE:
                view = message.direct == MqttMessage.Direct.RECEIVE ?
                        inflater.inflate(R.layout.row_received_file, null) :
                        inflater.inflate(R.layout.row_sent_file, null);
                break;
            case SPLIT:
                view = inflater.inflate(R.layout.row_history_hint, null);
                break;
            default:
                if (message.getBooleanAttribute("is_voice_call", false)) {
                    view = message.direct == MqttMessage.Direct.RECEIVE ?
                            inflater.inflate(R.layout.row_received_voice_call, null) :
                            inflater.inflate(R.layout.row_sent_voice_call, null);
                } else if (message.getBooleanAttribute("is_video_call",
                        false)) {
                    view = message.direct == MqttMessage.Direct.RECEIVE ?
                            inflater.inflate(R.layout.row_received_video_call, null) :
                            inflater.inflate(R.layout.row_sent_video_call, null);
                } else {
                    view = message.direct == MqttMessage.Direct.RECEIVE ?
                            inflater.inflate(R.layout.row_received_message, null) :
                            inflater.inflate(R.layout.row_sent_message, null);
                }
                break;
        }
        return view;
    }

    /**
     * Shows the title, two non-breaking spaces, then each menu item's text as a RobotLinkSpan that
     * keeps the item's raw JSON for sending. With an empty array only the title is shown. A
     * JSONException stops before setText, so the view keeps its earlier text.
     */
    private void setLinkText(TextView tvTitle, String rawTitle, JSONArray menus) {
        int count = menus.length();
        Spanned title = null;
        try {
            if (count > 0) {
                CharSequence titleMenus;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                SpannableString menuText = null;
                ClickableSpan clickableSpan = null;
                for (int j = 0; j < count; j++) {
                    String jsonStr = menus.getString(j);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String text = jsonObject.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
                    menuText = new SpannableString(text);
                    clickableSpan = new RobotLinkSpan(jsonStr, text);
                    menuText.setSpan(clickableSpan, 0, text.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    sb.append(menuText);
                }
                titleMenus = sb;
                title = (Spanned) TextUtils.concat(rawTitle,
                        Html.fromHtml("&nbsp;&nbsp;"), titleMenus);
            } else {
                title = (Spanned) TextUtils.concat(rawTitle);
            }

            tvTitle.setText(title);
            // LinkMovementMethod routes taps to the ClickableSpans; without it the items render
            // but ignore taps.
            tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sent rows load the user's own avatar, received rows go through loadAvatarFromUrl. Tapping
     * the avatar of a sent, non-hint row opens the user-info popup, shifted right by half the
     * avatar's width and up so its top sits 30dp above the avatar's top edge.
     */
    private void bindAvatar(final MqttMessage message, ImageView avatarView) {
        if (message.direct == MqttMessage.Direct.SEND) {
            AvatarLoader.loadAvatar(activity, avatarView);
        } else {
            AvatarLoader.loadAvatarFromUrl(activity, "", avatarView);
        }
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (message.getDirect() == MqttMessage.Direct.SEND &&
                        message.getType() != MqttMessage.Type.HINT) {
                    userInfoPopup.showAsDropDown(view, view.getWidth() / 2,
                            -(view.getHeight() + DensityUtils.dp2px(activity, 30.0F)));
                }
            }
        });
    }

    /**
     * Fills the layout with one TextView per menu item. optionType is the first item's type: 11 is
     * a rating row laid out horizontally with a heart icon before each option, and other types
     * stack items vertically. A tap records the item index on the message and, unless the role is
     * the default one, opens comments for item type 21 or publishes the item's JSON as a new ROBOT
     * message.
     */
    private void renderMenuItems(final MqttMessage message, LinearLayout llLayout, JSONArray menus,
                                 final int optionType) {
        int count = 0;
        try {
            // Cleared first so that binding the same row again does not stack duplicate items.
            llLayout.removeAllViews();
            if (optionType == 11) {
                llLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            //设置第一个心是实心
            boolean satisfied = true;
            count = menus.length();

            for (int i = 0; i < count; i++) {
                final String jsonStr = menus.getString(i);
                JSONObject menuObject = new JSONObject(jsonStr);
                final int itemType = menuObject.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);

                TextView tvMenu = new TextView(activity);
                final String itemText = menuObject.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
                int menuTag = menuObject.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_VALUE);
                // Items are numbered from 1, so the third becomes "3." plus its text, except in a
                // rating row or when the item's value is 0.
                if (optionType == 11 || menuTag == 0) {
                    tvMenu.setText(itemText);
                } else {
                    tvMenu.setText((i + 1) + "." + itemText);
                }
                tvMenu.setTextSize(15);
                tvMenu.setMaxWidth(
                        DensityUtils.dp2px(hostActivity, 200.0F));
                tvMenu.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                // The colour comes from a colour-state-list XML resource; the parser is closed in
                // finally, and any failure only loses the colour.
                try {
                    XmlResourceParser xmlResourceParser =
                            activity.getResources().getXml(R.drawable.lanveria_kefu_menu_msg_text_color);
                    try {
                        ColorStateList csl = ColorStateList.createFromXml(
                                activity.getResources(), xmlResourceParser);
                        tvMenu.setTextColor(csl);
                    } finally {
                        xmlResourceParser.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Indices tapped earlier on this message keep the clicked colour, which overrides
                // the state list set above.
                for (final int viewIndex : message.getViewIndexs()) {
                    if (viewIndex == i) {
                        tvMenu.setTextColor(hostActivity.getResources().
                                getColor(R.color.lanveria_kefu_robot_msg_clicked));
                    }
                }
                // An acked message, such as a rating already given, has every item disabled.
                if (message.isAcked()) {
                    tvMenu.setEnabled(false);
                }
                final int viewIndex = i;
                final TextView tempView = tvMenu;
                tempView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The colour changes at once; the index stored below keeps it on the next
                        // bind.
                        tempView.setTextColor(hostActivity.getResources().
                                getColor(R.color.lanveria_kefu_robot_msg_clicked));
                        if (chatManager.isDefaultRole()) {
                            ToastUtils.showToast(activity,
                                    activity.getString(R.string.lanveria_kefy_self_service_not_available),
                                    Toast.LENGTH_SHORT);
                        } else {
                            // Only a rating acks the message, so after the next bind its options
                            // are disabled while other menus stay tappable.
                            if (optionType == 11) {
                                message.setAcked(true);
                            }
                            message.setViewIndexs(viewIndex);

                            // Type 21 opens the comments screen instead of sending anything; the
                            // cast requires the host to be a BaseActivity.
                            if (itemType == 21) {
                                ((BaseActivity) hostActivity).openComments();
                            } else {
                                // The protocol type is the ROBOT ordinal plus one, as a string,
                                // and the payload is the item's raw JSON, while the local copy
                                // shows only the item text.
                                GeneratedMessage chatMessage =
                                        BoyimProto.ChatMessage.newBuilder().setHeader(chatManager.getHeader())
                                                .setSessionId(ConversationManager.getInstance(hostActivity).getConfig().getSessionId())
                                                .setSeqId(System.currentTimeMillis())
                                                .setType("" + (MqttMessage.Type.ROBOT.ordinal() + 1)).setMsg(jsonStr).build();
                                final MqttMessage clientMqttMessage =
                                        new MqttMessage(chatMessage.toByteArray());
                                clientMqttMessage.setTextMessageBody(itemText);
                                clientMqttMessage.setType(MqttMessage.Type.ROBOT);
                                clientMqttMessage.setMsgTime(System.currentTimeMillis());
                                clientMqttMessage.direct = MqttMessage.Direct.SEND;

                                // Published with a null listener, so this message is neither added
                                // to the list nor given a status here.
                                chatManager.publish(hostActivity, targetId, sessionKey,
                                        clientMqttMessage, null);
                            }
                        }
                    }
                });

                // paramsTV carries 3dp top and bottom margins; in a rating row it is applied to
                // the heart icon, and the text gets paramsLin with a 4dp left margin instead.
                LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsTV.bottomMargin = DensityUtils.dp2px(activity, 3.0F);
                paramsTV.topMargin = DensityUtils.dp2px(activity, 3.0F);
                if (optionType
                        == 11) {
                    // 评价view
                    LinearLayout lin = new LinearLayout(activity);
                    LinearLayout.LayoutParams paramsLin = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    ImageView imageView = new ImageView(activity);
                    // Only the first rating option gets the filled heart, because satisfied is
                    // cleared right after it.
                    if (satisfied) {
                        imageView.setImageResource(R.drawable.lanveria_kefu_satisfacted_heart);
                        satisfied = false;
                    } else {
                        imageView.setImageResource(R.drawable.lanveria_kefu_notsatisfacted_heart);
                    }
                    // From the second option on, a 20dp left margin separates each heart from the
                    // option before it.
                    if (i != 0) {
                        paramsTV.leftMargin = DensityUtils.dp2px(activity, 20.0F);
                    }
                    lin.addView(imageView, paramsTV);
                    paramsLin.leftMargin = DensityUtils.dp2px(activity, 4.0F);
                    lin.addView(tempView, paramsLin);
                    llLayout.addView(lin);
                } else {
                    llLayout.addView(tempView, paramsTV);
                }
            }
        } catch (JSONException e) {
            // A malformed item ends the loop, so items after it are missing while earlier ones
            // stay in place.
            Log.d("MessageAdapter", e.getMessage());
        }
    }

    /**
     * Sent robot rows show the chosen text with emoticons plus the send status; a status other
     * than SUCCESS, FAIL or INPROGRESS sends the message through sendAndSave. Received rows parse
     * the body as JSON and show either head or foot text alone, a head with a menu list, or a head
     * with inline links, depending on the links array.
     */
    private void bindRobotMessage(final MqttMessage message, final ViewHolder holder, final int position) {
        if (message.direct == MqttMessage.Direct.SEND) {
            holder.content.setTag(message);
            holder.content.setOnLongClickListener(this);
            final Spannable span = EmotionPanel.buildSpannable(activity, message.getTextMessageBody());
            ((TextView)holder.content).setText(span, TextView.BufferType.SPANNABLE);

            switch (message.status) {
                case SUCCESS:
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL:
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    holder.sendingProgress.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                default:
                    sendAndSave(message, holder);
            }
        } else {
            holder.chatContainer.setTag(message);
            holder.chatContainer.setOnLongClickListener(this);
            Log.d("MessageAdapter", "Robot message:" + message.getTextMessageBody());
            try {
                String robotMsg = message.getTextMessageBody();
                JSONObject robotMsgJson = new JSONObject(robotMsg);
                String menu = robotMsgJson.optString(Constant.ROBOT_MESSAGE_LINKS);
                Log.d("MessageAdapter", "Robot message linkes:" + menu);
                // A JSON null comes back from optString as the text "null", so that case and a
                // missing or empty value all mean there is no menu.
                if (TextUtils.isEmpty(menu) || "null".equals(menu)) {
                    holder.linksLayout.setVisibility(View.GONE);
                    //机器人消息中没有Links的样式处理，那么尝试获取Foot数据作为显示
                    String itemText = robotMsgJson.optString(Constant.ROBOT_MESSAGE_FOOT);
                    // The head is used when there is no foot, and either is rendered as HTML.
                    if (TextUtils.isEmpty(itemText)) {
                        itemText = robotMsgJson.optString(Constant.ROBOT_MESSAGE_HEAD);
                    }
                    int padding = DensityUtils.dp2px(activity, 15.0F);
                    holder.titleText.setPadding(0, padding, 0, padding);
                    holder.titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    holder.titleText.setText(Html.fromHtml(itemText));
                } else {
                    holder.linksLayout.setVisibility(View.VISIBLE);
                    JSONArray menus = new JSONArray(menu);
                    int count = menus.length();
                    if (count > 0) {
                        JSONObject firstItem = new JSONObject(menus.getString(0));
                        int itemType = firstItem.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);
                        // The first item's type picks the style. Types 1, 2 and 11 always get a
                        // menu list, 31 only with exactly three items and 21 only with exactly
                        // two; other counts of 31 or 21 become inline links, and any other type
                        // sets neither title nor items.
                        if (itemType
                                == 1 ||
                                itemType == 2 ||
                                itemType == 11 ||
                                (count == 3 && itemType == 31) ||
                                        (count == 2 && itemType == 21)) {
                            // 普通菜单处理
                            String head = robotMsgJson.getString(Constant.ROBOT_MESSAGE_HEAD);
                            holder.titleText.setText(head);
                            renderMenuItems(message, holder.linksLayout, menus, itemType);
                        } else if (itemType == 31 ||
                                itemType == 21) {
                            holder.linksLayout.setVisibility(View.GONE);
                            holder.titleText.setPadding(0,15,0,15);
                            holder.titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            String title = robotMsgJson.getString(Constant.ROBOT_MESSAGE_HEAD);
                            setLinkText(holder.titleText, title, menus);
                        }
                    }

                }
            } catch (Exception e) {
                // Any parse error is only logged, so the row keeps whatever its layout shows by
                // default.
                e.printStackTrace();
            }
        }
    }

    /**
     * When the hint contains the reconnect string resource, that part becomes a link; otherwise,
     * or when linkifyText returns false, the whole hint is shown as plain text.
     */
    private void bindHintMessage(final MqttMessage message, final ViewHolder holder,
            final int position, View parentView) {
        final String hint = new String(message.getTextMessageBody());
        Log.d("MessageAdapter", "handleHintMessage send text:" + hint);
        TextView tvContent = (TextView) holder.content;
        String hintMsg = activity.getResources().getString(R.string.lanveria_kefu_reconnect_message);
        if (hint.contains(hintMsg)) {
            if (!linkifyText(tvContent, message, hint, hintMsg)) {
                tvContent.setText(hint);
            }
        } else {
            tvContent.setText(hint);
        }
    }

    /**
     * 动态设置语音消息的展示宽度
     */
    private void setVoiceBubbleWidth(ViewHolder holder, long length) {
        // The width in dp grows with the clip length in seconds, steeply at first and flatter
        // later: 2 or less gives 84, 5 gives 8*3+84=108, 10 gives 148, 20 gives 2*10+148=168, 40
        // gives 10+188=198, 50 gives 208, and anything above 50 is fixed at 225.
        int voiceL;
        ViewGroup.LayoutParams params = ((RelativeLayout) holder.content).getLayoutParams();
        if (length <= 2)
            voiceL = 84;
        else if (length <= 10)
            voiceL = (int) (8 * (length - 2) + 84);
        else if (length <= 30)
            voiceL = (int) (2 * (length - 10) + 148);
        else if (length > 50)
            voiceL = 225;
        else
            voiceL = (int) (1 * (length - 30) + 188);
        // Converted to pixels for the screen density before being applied to the bubble.
        params.width = DensityUtils.dp2px(hostActivity, voiceL);
        ((RelativeLayout) holder.content).setLayoutParams(params);
    }

    /**
     * 设置提示消息的文本
     */
    private boolean linkifyText(final TextView tv, final MqttMessage message, String textContent,
            String linkText) {
        // Only the text before the link is kept: the result is that text, two non-breaking spaces,
        // then the link text, and anything after the link in the hint is dropped.
        int beforeIdx = textContent.indexOf(linkText);
        if (beforeIdx <= (beforeIdx + linkText.length())) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            SpannableString linkSpString = new SpannableString(linkText);
            String beforeText = textContent.substring(0, beforeIdx);
            // Once acked, the link is drawn in the clicked colour with no click span, so reconnect
            // can be triggered once per hint.
            if (message.isAcked()) {
                tv.setClickable(false);
                linkSpString.setSpan(new ForegroundColorSpan(activity.getResources().
                        getColor(R.color.lanveria_kefu_robot_msg_clicked)), 0, linkText.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                linkSpString.setSpan(new AckClickSpan(message), 0, linkText.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            sb.append(linkSpString);
            Spanned content = (Spanned) TextUtils.concat(beforeText,
                    Html.fromHtml("&nbsp;&nbsp;"), sb);

            tv.setText(content);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {

            // Returning false makes bindHintMessage show the hint unchanged.
            return false;
        }

        return true;
    }

    /**
     * 判断语音,视频,文件是否已在本地，不在则开始下载
     */
    private boolean ensureMediaDownloaded(final MqttMessage message, MqttMessage.Type type) {
        // Returns true only when the file already exists locally. Otherwise it starts a download
        // when an upload URL is known and none is running yet, and returns false. The download callback stores the path and
        // refreshes the list, so the next bind finds the file.
        File mediaFile = null;
        // A missing path and a path to a missing file both lead to the download branch.
        if (!TextUtils.isEmpty(message.getSourceRealPath(activity))) {
            mediaFile = new File(message.getSourceRealPath(activity));
        }
        if (mediaFile != null && mediaFile.exists()) {
            return true;
        }
        // Nothing is started without an upload URL, and a message already in downloadingMessages
        // is skipped, so repeated binds of one row share a single download.
        if (!TextUtils.isEmpty(message.getUploadUrl()) && !downloadingMessages.contains(message)) {
            downloadingMessages.add(message);
            // The callback gets the parent directory and file name of the expected local path, so
            // the saved file is where the next existence check looks.
            File targetFile = new File(message.getSourceRealPath(activity));
            OkHttpUtils
                    .get()
                    .url(message.getUploadUrl())
                    .build()
                    .execute(new FileCallBack(targetFile.getParent(), targetFile.getName()) {

                        @Override
                        public void inProgress(float progress, long total) {
                        }

                        @Override
                        public void onResponse(File localFile) {
                            // On success the message takes the saved file's absolute path and
                            // SUCCESS, and the refresh binds the row again, this time finding the
                            // file.
                            String path = localFile.getAbsolutePath();
                            Log.d("MessageAdapter", "onResponse. " + localFile.getAbsolutePath());
                            message.setSourceRealPath(path);
                            downloadingMessages.remove(message);
                            message.setStatus(MqttMessage.Status.SUCCESS);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onBefore(Request request) {
                            // The row is marked in progress while the request runs; an error marks
                            // it FAIL.
                            message.setStatus(MqttMessage.Status.INPROGRESS);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            message.setStatus(MqttMessage.Status.FAIL);
                            notifyDataSetChanged();
                        }
                    });
        }

        return false;
    }

    /**
     * Text rows show the body with emoticons and open the copy menu on long press. For sent rows
     * the status drives the spinner and fail icon; RESEND publishes again without writing to the
     * table, and any unlisted status sends and stores the message, which is how a newly added
     * outgoing text gets sent.
     */
    private void bindTextMessage(final MqttMessage message, final ViewHolder holder,
            final int position) {
        final Spannable span = EmotionPanel.buildSpannable(activity, message.getTextMessageBody());
        ((TextView) holder.content).setText(span, TextView.BufferType.SPANNABLE);
        holder.content.setTag(message);
        holder.content.setOnLongClickListener(this);
        if (message.direct == MqttMessage.Direct.SEND) {
            Log.d("MessageAdapter", "send text:" + message.getTextMessageBody() + ";status=" + message.status);
            switch (message.status) {
                case SUCCESS:
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL:
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    holder.sendingProgress.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case RESEND:
                    sendMessage(message, holder);
                    break;
                default:
                    sendAndSave(message, holder);
                    break;
            }
        }
    }

    /**
     * Does nothing until ensureMediaDownloaded reports the file as local; a running download
     * refreshes the list and brings the row back here. With read permission it decodes only the
     * image bounds, loads a down-sampled copy with Picasso and opens the image browser on tap;
     * without permission a placeholder is shown.
     */
    private void bindImageMessage(final MqttMessage message, final ViewHolder holder,
            final int position, View parentView) {
        boolean result = ensureMediaDownloaded(message, MqttMessage.Type.IMAGE);
        if (!result) {
            Log.d("lanveria_kefu", "handleImageMessage checkIfFileExist result : false");
            return;
        }
        boolean hasBeenAllowed = PermissionUtils.checkPermissionFromContext(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                101,
                false);
        if (hasBeenAllowed) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so the
            // size is known without loading the image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message.getSourceRealPath(activity), options);

            int inSampleSize =
                    ImageUtils.calculateInSampleSize(options, 400,
                            400);
            RequestCreator creator = Picasso.with(activity).load(message.getSourceUri());
            // Each side is divided by the sample size, with 1 as the floor so resize never gets 0;
            // if calculateInSampleSize returns 4 for a 1600x1200 image, the request becomes
            // 400x300.
            int resizeWidth = options.outWidth / inSampleSize == 0 ? 1 : options.outWidth / inSampleSize;
            int resizeHeight = options.outHeight / inSampleSize == 0 ? 1 : options.outHeight / inSampleSize;

            creator.resize(resizeWidth, resizeHeight).into((holder).avatarView);
            if (chatManager.isAgent()) {
                (holder).avatarView.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
            } else {
                (holder).avatarView.setBackgroundResource(R.drawable.lanveria_kefu_chatto_bg);
            }
            (holder).avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String imgPath = message.getSourceRealPath(activity);
                    if (TextUtils.isEmpty(imgPath)) {
                        return;
                    }
                    Intent intent = new Intent(activity, LanveriaImageBrowser.class);
                    intent.putExtra("imagePaths", new String[]{imgPath});
                    activity.startActivity(intent);
                }
            });
        } else {
            Picasso.with(activity)
                    .load(R.drawable.appkefu_panel_pic_icon_pressed)
                    .into(holder.avatarView);
        }
        // INPROGRESS also shows the upload percentage in labelText.
        if (message.direct == MqttMessage.Direct.SEND) {
            switch (message.status) {
                case SUCCESS:
                    (holder).sendingProgress.setVisibility(View.GONE);
                    (holder).statusIcon.setVisibility(View.GONE);
                    (holder).labelText.setVisibility(View.GONE);
                    break;
                case FAIL:
                    (holder).sendingProgress.setVisibility(View.GONE);
                    (holder).statusIcon.setVisibility(View.VISIBLE);
                    (holder).labelText.setVisibility(View.GONE);
                    break;
                case INPROGRESS:
                    (holder).sendingProgress.setVisibility(View.VISIBLE);
                    (holder).statusIcon.setVisibility(View.GONE);
                    (holder).labelText.setVisibility(View.VISIBLE);
                    (holder).labelText.setText(message.getCurUploadLenght() + "%");
                    break;
                case RESEND:
                    // Without an upload URL the file never reached the server, so it is uploaded
                    // again, which needs uploader set; with a URL only the message is published
                    // again.
                    if (TextUtils.isEmpty(message.getUploadUrl())) {
                        uploader.uploadFile(message,
                                new File(message.getSourceRealPath(activity)),
                                MqttMessage.Type.IMAGE);
                    } else {
                        sendMessage(message, holder);
                    }
                    break;
                default:
                    sendAndSave(message, holder);
                    break;
            }
        }
    }

    /**
     * As with images, the row stays unbound until the clip is local. The bubble shows the length
     * followed by two single quotes and takes its width from setVoiceBubbleWidth, and its position
     * tag lets the click handler recognise repeat clicks.
     */
    private void bindVoiceMessage(final MqttMessage message, final ViewHolder holder,
            final int position, View parentView) {
        boolean result = ensureMediaDownloaded(message, MqttMessage.Type.VOICE);
        if (!result) {
            Log.d("lanveria_kefu", "handleVoiceMessage checkIfFileExist result : false");
            return;
        }
        (holder).labelText.setText(message.getVoiceLength() + "''");
        ((RelativeLayout) (holder).content).setTag(position);
        setVoiceBubbleWidth(holder, message.getVoiceLength());

        ((RelativeLayout) (holder).content).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = Integer.parseInt(v.getTag().toString());
                Uri localUri = message.getSourceUri();
                Log.d("lanveria_kefu",
                        "do adapter OnClickListener sourceUri=" + localUri + ";position=" + pos + ";isPlaying="
                                + playing);
                String filePath = "";
                if (localUri != null) {
                    filePath = localUri.getPath();
                }
                // A clip already playing is stopped first, using the message and holder saved when
                // it started. isRepeatClick then decides: a second click on the row that was
                // playing returns true, so that click only stops playback, and a third click
                // starts it again.
                if (playing) {
                    MessageAdapter.this.stopVoicePlayback(getPendingMessage(), getViewHolder());
                }
                if (!isRepeatClick(pos)) {
                    playVoice(filePath, message, holder);
                }
            }
        });
        if (message.direct == MqttMessage.Direct.SEND) {
            switch (message.status) {
                case SUCCESS:
                    (holder).sendingProgress.setVisibility(View.GONE);
                    (holder).statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL:
                    (holder).sendingProgress.setVisibility(View.GONE);
                    (holder).statusIcon.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    (holder).sendingProgress.setVisibility(View.VISIBLE);
                    (holder).statusIcon.setVisibility(View.GONE);
                    break;
                case RESEND:
                    // Same resend rule as images: upload again when there is no upload URL,
                    // otherwise publish again.
                    if (TextUtils.isEmpty(message.getUploadUrl())) {
                        uploader.uploadFile(message,
                                new File(message.getSourceRealPath(activity)),
                                MqttMessage.Type.VOICE);
                    } else {
                        sendMessage(message, holder);
                    }
                    break;
                default:
                    sendAndSave(message, holder);
                    break;
            }
        }
    }

    /**
     * Swaps the icon for a direction-specific animation drawable and starts it; the drawable is
     * kept in voiceAnimation so stopVoicePlayback can stop it.
     */
    final void startVoiceAnimation(MqttMessage message, ViewHolder holder) {
        if (message.direct == MqttMessage.Direct.RECEIVE) {
            (holder).avatarView.setImageResource(R.anim.lanveria_kefu_voice_from_icon);
        } else {
            (holder).avatarView.setImageResource(R.anim.lanveria_kefu_voice_to_icon);
        }
        voiceAnimation = (AnimationDrawable) (holder).avatarView.getDrawable();
        voiceAnimation.start();
    }

    /**
     * Can be called from the publish callback or the timer thread, so all view and table work is
     * posted to the UI thread. FILE rows use INVISIBLE instead of GONE, so they keep their space.
     * The stored row is updated only when the converted message has a key, and ROBOT messages or
     * the skip-storage flag "1" skip both the update and this refresh.
     */
    private void refreshMessageStatus(final MqttMessage message, final ViewHolder holder) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.getType() == MqttMessage.Type.VIDEO) {
                    holder.content.setVisibility(View.GONE);
                }

                Log.d("MessageAdapter", "message status : " + message.status);
                if (message.status == MqttMessage.Status.SUCCESS) {
                    if (message.getType() == MqttMessage.Type.FILE) {
                        holder.sendingProgress.setVisibility(View.INVISIBLE);
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.sendingProgress.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                } else if (message.status == MqttMessage.Status.FAIL) {
                    if (message.getType() == MqttMessage.Type.FILE) {
                        holder.sendingProgress.setVisibility(View.INVISIBLE);
                    } else {
                        holder.sendingProgress.setVisibility(View.GONE);
                    }
                    holder.statusIcon.setVisibility(View.VISIBLE);
                }
                if (message.getType() != MqttMessage.Type.ROBOT &&
                        !"1".equals(chatManager.getConfig().getSkipStorageFlag())) {
                    Message tmp = MessageConverter.toMessage(message);
                    Object key = messageDao.getKey(tmp);
                    if (key != null) {
                        messageDao.update(tmp);
                    }
                    notifyDataSetChanged();
                }
            }
        });
        // Then queues a refresh and a scroll to the last row through the handler.
        refreshList();
    }

    /**
     * Builds the long-press copy popup once; being focusable with a transparent background, it
     * closes on outside touches. Its copy item closes the popup and copies the copy content of
     * copyMessage.
     */
    private void setupCopyMenu() {
        clipboardManager =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 获取longclickbuton视图
        final View longClickMenuView =
                inflater.inflate(R.layout.lanveria_kefu_longclick_menu_layout,
                        null);
        longClickMenu = new PopupWindow(longClickMenuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        longClickMenu.setOutsideTouchable(true);
        longClickMenu.setTouchable(true);
        longClickMenu.setFocusable(true);
        longClickMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        longClickMenuView.findViewById(R.id.menu_copy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissCopyMenu();
                // Copied text is the message content as written.
                String copyText = copyMessage.getCopyContent();
                Log.d("MessageAdapter", "copy text is:" + copyText);
                copyToClipboard(copyText);
            }
        });
    }

    /**
     * Builds the popup shown from a sent avatar. Its text becomes nickname, a slash and user id
     * only when the nickname differs from the empty string; otherwise the layout's own text stays.
     */
    private void setupUserInfoPopup() {
        View view = inflater.inflate(R.layout.lanveria_kefu_show_user_info, null);
        userInfoPopup = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        userInfoPopup.setOutsideTouchable(true);
        userInfoPopup.setTouchable(true);
        userInfoPopup.setFocusable(true);
        userInfoPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String nickName = chatManager.getConfig().getNickName();
        String userId = chatManager.getConfig().getUserId();
        if (!"".equals(nickName)) {
            userId = nickName + "/" + userId;
            ((TextView) view.findViewById(R.id.show_user_info)).setText(userId);
        }
    }

    /**
     * Reads every stored row from the current user, reverses the list and maps positions to ids,
     * so index 0 holds the last row of the query result.
     */
    private void loadMessageIds() {
        QueryBuilder<Message> builder = this.messageDao.queryBuilder();
        List<Message> messages =
                builder.where(MessageDao.Properties.From.eq(this.currentUser)).list();
        Collections.reverse(messages);
        int index = 0;
        for (Message message : messages) {
            messageIds.put(index, message.getId());
            index++;
        }
    }

    /**
     * Reuses the static helper unless it is missing or was built for another application context,
     * then opens a writable database and a fresh DAO session per adapter. currentUser must be set
     * before loadMessageIds, which filters on it.
     */
    private void initDatabase() {
        Context appContext = activity.getApplicationContext();
        if (sharedHelper == null || sharedHelperContext != appContext) {
            sharedHelper = new DaoMaster.DevOpenHelper(appContext, "lanveria_kefu.db", null);
            sharedHelperContext = appContext;
        }
        database = sharedHelper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
        messageDao = daoSession.getMessageDao();
        currentUser = this.chatManager.getHandleKey();
        loadMessageIds();
    }

    public void dismissCopyMenu() {
        if (longClickMenu.isShowing()) {
            longClickMenu.dismiss();
        }
    }

    /**
     * Asks the host's feedback API for network history starting from the current cursor; tipCount
     * is passed on unchanged.
     */
    public void requestMessages(int pullCount, int tipCount) {
        String cursor = getCursor();
        activity.getFeedbackApi().obtainNetworkHistory(cursor, pullCount, null, tipCount);
    }

    /**
     * Only appends; nothing is redrawn until notifyDataSetChanged or refreshList runs.
     */
    public void addMessage(MqttMessage message) {
        if (messages == null) {
            messages = new ArrayList<MqttMessage>();
        }
        messages.add(message);
    }

    public void sendMessage(MqttMessage message, ViewHolder holder) {
        sendMessageInBackground(message, holder, false);
    }

    /**
     * Sets INPROGRESS before the optional table write, which gives the message its id. It then
     * asks the host, which must be a BaseActivity, to schedule its session timers, shows the
     * spinner, arms the 30 second fail timer and publishes. Success cancels the timer and sets
     * SUCCESS, failure sets FAIL, and both update the row through refreshMessageStatus.
     */
    public void sendMessageInBackground(final MqttMessage message, final ViewHolder holder, boolean write2db) {
        Log.d("MessageAdapter", "sendMsgInBackground message=" + message.getType());
        message.setStatus(MqttMessage.Status.INPROGRESS);
        if (write2db) {
            saveMessageToDb(message);
        }
        ((BaseActivity) hostActivity).scheduleSessionTimers();
        holder.statusIcon.setVisibility(View.GONE);
        holder.sendingProgress.setVisibility(View.VISIBLE);
        scheduleFailTimeout(message, holder);
        chatManager.publish(hostActivity, targetId, sessionKey, message,
                new ClientActionListener(hostActivity, ClientActionListener.ActionType.PUBLISH,
                        targetId) {
                    @Override
                    public void onPublishSuccess() {
                        cancelScheduledTask(message);
                        message.setStatus(MqttMessage.Status.SUCCESS);
                        chatManager.markConnected(false);
                        refreshMessageStatus(message, holder);
                    }

                    @Override
                    public void onPublishFailure(Throwable eThrowable) {
                        message.setStatus(MqttMessage.Status.FAIL);
                        refreshMessageStatus(message, holder);
                    }
                });
    }


    public void setHolder(ViewHolder holder) {
        this.holder = holder;
    }

    public void setUploader(IMFileUploadHelper uploader) {
        this.uploader = uploader;
    }

    /**
     * Replaces the primary clip with a plain-text clip labelled "simple text".
     */
    public void copyToClipboard(String text) {
        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboardManager.setPrimaryClip(clip);
        Log.d("MessageAdapter", "copy to clipboard.");
    }

    /**
     * Starts a clip asynchronously: a missing file returns silently, a released player is rebuilt,
     * and the player is reset before the new source is set. PlaybackPreparedListener starts
     * playback once preparation ends, and any exception is only logged. playbackCompleted is
     * cleared first so that repeat clicks count for this clip.
     */
    public void playVoice(String filePath, MqttMessage message, ViewHolder holder) {
        try {
            playbackCompleted = false;
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            if (mediaPlayer == null) {
                // The player is null after stopVoicePlayback or a finished clip released it.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(this);
            }

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            MediaPlayer mp = mediaPlayer;
            if (!TextUtils.isEmpty(filePath)) {
                // reset puts the player back to idle, which setDataSource requires once an earlier
                // clip was loaded.
                mp.reset();
                mp.setDataSource(filePath);
                mp.setOnPreparedListener(new PlaybackPreparedListener(this, message, holder));
                mp.prepareAsync();
            } else {
                Log.d("lanveria_kefu", "指定播放voice的文件路径为null(voice path is nil)");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts history at the given index, 0 for the top, without notifying the list.
     */
    public void prependMessages(List<MqttMessage> history, int position) {
        if (messages == null) {
            messages = new ArrayList<MqttMessage>();
        }
        messages.addAll(position, history);
    }

    /**
     * Only stored here and read back through isAutoScroll.
     */
    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    /**
     * Whether the click hits the same voice item as the previous click.
     * Repeated clicks on an item that has not finished playing are counted;
     * every odd count returns true, so playback is not restarted.
     * A click on another item resets the count.
     */
    protected synchronized boolean isRepeatClick(int position) {
        Log.d("lanveria_kefu",
                "adapter befor isCurrentFrame position=" + position + ";preClickedPosition="
                        + lastClickedPosition + ";itemSameClickedCount=" + sameClickCount
                        + ";isPlaying=" + playing + ";isCompletedPlay=" + playbackCompleted);
        boolean isCurrent = lastClickedPosition == position;
        if (isCurrent) {
            if (!playbackCompleted) {
                sameClickCount++;
            }
            // After a clip has finished the count is not raised, so with a count of 0 a new click
            // on the same row returns false and plays the clip again.
            isCurrent = sameClickCount % 2 != 0;
        } else {
            isCurrent = false;
            sameClickCount = 0;
        }
        Log.d("lanveria_kefu",
                "adapter after isCurrentFrame position=" + position + ";preClickedPosition="
                        + lastClickedPosition + ";itemSameClickedCount=" + sameClickCount);
        // Stored after the check so that the next call compares against this click.
        lastClickedPosition = position;
        return isCurrent;
    }

    public ViewHolder getViewHolder() {
        return holder;
    }
    /**
     * 加载更多历史消息
     */
    public void loadMoreHistory(int pullCount) {
        // A load already running ends the call. Otherwise stored pages are read while
        // hasMoreHistory holds, and after that the network is asked; on the network branch loading
        // stays set until setLoading(false) clears it.
        if (loading) {
            return;
        }
        setLoading(true);
        if (hasMoreHistory) {
            loadHistoryFromDb(pullCount);
        } else {
            requestMessages(pullCount, 0);
        }
    }

    /**
     * Cancels the message's fail timer if there is one; the cancelled task stays in
     * scheduledTasks.
     */
    public void cancelScheduledTask(MqttMessage message) {
        TimerTask task = scheduledTasks.get(message);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Arms one daemon-timer task per message that marks it FAIL after 30000 ms, that is 30
     * seconds, unless cancelScheduledTask runs first. A message that already has an entry in
     * scheduledTasks gets no new task.
     */
    public void scheduleFailTimeout(final MqttMessage message, final ViewHolder holder) {
        Log.d("MessageAdapter", "scheduleMessageTask");
        if (timer == null) {
            timer = new Timer(true);
        }
        TimerTask task = scheduledTasks.get(message);
        if (task == null) {
            TimerTask freshTask = new TimerTask() {
                @Override
                public void run() {
                    message.setStatus(MqttMessage.Status.FAIL);
                    refreshMessageStatus(message, holder);
                }
            };
            timer.schedule(freshTask, 30000L);
            scheduledTasks.put(message, freshTask);
        }
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public MqttMessage getPendingMessage() {
        return pendingMessage;
    }

    /**
     * Pages stored rows in steps of pullCount, newest first. Example with 50 rows and pullCount 20:
     * the first call reads rows 30 to 49 and sets the offset to 20. The second reads rows 10 to 29
     * and sets the offset to 40. The third has only 10 left, reads them, and ends local history.
     */
    public void loadHistoryFromDb(final int pullCount) {
        new AsyncTask<Void, Void, List<MqttMessage>>() {
            @Override
            protected List<MqttMessage> doInBackground(Void... params) {
                int size = messageIds.size();
                Log.d(
                        "MessageAdapter",
                        "------------ loadHistoryMeassageFromDB currentUserIdentity="
                                + currentUser + ";currentSize=" + size
                );
                List<Message> dbMessages = null;
                // An empty table or finished local history gives an empty page, and onPostExecute
                // then requests the whole page from the network.
                if (size <= 0 || !hasMoreHistory) {
                    dbMessages = new ArrayList<Message>();
                } else {
                    // Rows are in insertion order, so the page of the pullCount newest rows not yet
                    // shown starts at index size - historyOffset - pullCount.
                    if ((size - historyOffset) - pullCount >= 0) {
                        dbMessages =
                                messageDao
                                        .queryBuilder()
                                        .where(MessageDao.Properties.From.eq(currentUser))
                                        .limit(pullCount)
                                        .offset(size - historyOffset - pullCount).list();
                        historyOffset += pullCount;
                    } else {
                        dbMessages =
                                messageDao.queryBuilder()
                                        .where(MessageDao.Properties.From.eq(currentUser)).limit(size - historyOffset)
                                        .offset(0)
                                        .list();
                        hasMoreHistory = false;
                        historyOffset = 0;
                    }
                }
                // Conversion runs on the background thread, with the rows still in table order.
                List<MqttMessage> mqttMsgs = MessageConverter.toMqttMessages(dbMessages, activity);
                return mqttMsgs;
            }

            @Override
            protected void onPostExecute(List<MqttMessage> results) {
                Log.d("MessageAdapter", "------------ loadHistoryMeassageFromDB result=" + results);
                // A full page is shown as it is. A short page goes to the top and the rest comes
                // from the network: with pullCount 20 and 12 rows found, 12 are prepended and 8
                // are requested with tipCount 12.
                if (results != null && results.size() >= pullCount) {
                    activity.showMessages(results, 0);
                } else {
                    hasMoreHistory = false;
                    int pullCountRemain = pullCount;
                    int offset = 0;
                    if (results != null) {
                        offset = results.size();
                        prependMessages(results, 0);
                        pullCountRemain = pullCount - offset;
                    }
                    requestMessages(pullCountRemain, offset);
                }
                // Cleared on the UI thread once the page has been handed on.
                loading = false;
            }
        }.execute();
    }

    /**
     * Removes without notifying the list; a null list is left as it is.
     */
    public void removeMessage(MqttMessage message) {
        if (messages == null) {
            return;
        }
        messages.remove(message);
    }

    public void sendAndSave(final MqttMessage message, final ViewHolder holder) {
        sendMessageInBackground(message, holder, true);
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Takes the first message in the list that is neither ROBOT nor HINT, and uses its send time
     * if it was sent or its pull time if it was received. Returns the empty string when there is
     * no such message or the time is 0; a time of 12345 gives "12345".
     */
    public String computeCursor() {
        MqttMessage tailMsg = null;
        for (MqttMessage message : messages) {
            if (message.getType() != MqttMessage.Type.ROBOT && message.getType() != MqttMessage.Type.HINT) {
                tailMsg = message;
                break;
            }
        }

        if (tailMsg == null) {
            return "";
        }
        long msgtime = tailMsg.getDirect() == MqttMessage.Direct.SEND ?
                tailMsg.getMsgTime() : tailMsg.getPullmsgTime();
        return String.valueOf(msgtime != 0 ? msgtime : "");
    }

    /**
     * Queues a refresh before the scroll; the handler runs them in order, so the selection applies
     * to the updated list.
     */
    public void scrollToPosition(int position) {
        handler.sendMessage(handler.obtainMessage(0));
        android.os.Message message = handler.obtainMessage(2);
        message.arg1 = position;
        handler.sendMessage(message);
    }

    public void setPendingMessage(MqttMessage message) {
        pendingMessage = message;
    }

    /**
     * Stops the animation, restores the direction's still icon, releases the player if it still
     * exists and clears playing; the refresh binds the rows again. PlaybackCompletionListener
     * releases the player before calling this, which the null check handles. message and holder
     * must not be null.
     */
    public void stopVoicePlayback(MqttMessage message, ViewHolder holder) {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        if (message.direct == MqttMessage.Direct.RECEIVE) {
            (holder).avatarView.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            (holder).avatarView.setImageResource(R.drawable.chatto_voice_playing);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
        notifyDataSetChanged();
    }

    /**
     * Skips ROBOT messages and the skip-storage flag "1". The table is kept near 100 rows: at a
     * count of 100 or more, the first row of a raw query limited to one row is deleted before the
     * insert. The insert returns a row id, and the row is read back so the message gets its key.
     */
    public void saveMessageToDb(MqttMessage message) {
        if (message.getType() != MqttMessage.Type.ROBOT &&
                !"1".equals(ConversationManager.getInstance(hostActivity).getConfig().getSkipStorageFlag())) {
            if (messageDao.count() >= 100) {
                List<Message> lastRows =
                        messageDao.queryRaw("limit ?,?", new String[]{"0", "1"});
                Message earliestRow = lastRows.get(0);
                messageDao.delete(earliestRow);
            }
            long rawId = messageDao.insert(MessageConverter.toMessage(message));
            Long key = messageDao.loadByRowId(rawId).getId();
            Log.d("MessageAdapter", "message rowID:" + rawId + ",key:" + key);
            message.setId(key);
        }
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public List<MqttMessage> getMessages() {
        return messages;
    }

    /**
     * Computes the cursor only while none is cached; a computed empty string leaves it empty, so
     * the next call computes again.
     */
    public String getCursor() {
        if(TextUtils.isEmpty(cursor)) {
            cursor = computeCursor();
        }
        return cursor;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public MqttMessage getItem(int position) {
        return messages == null || position >= messages.size()? null : messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Codes run from 0 to 17 and must stay below getViewTypeCount. Each type and direction gets
     * its own code, such as 7 for received voice and 6 for sent voice, and voice-call, video-call
     * and robot-menu text rows have separate codes, so a recycled view always has the right
     * layout. ROBOT, HINT, SPLIT and a missing item return -1, which ListView does not recycle.
     */
    @Override
    public int getItemViewType(int position) {
        MqttMessage message = getItem(position);
        if (message == null) {
            return -1;
        }

        if (message.getType() == MqttMessage.Type.TXT) {
            if (message.getBooleanAttribute("is_voice_call", false)) {
                return message.direct == MqttMessage.Direct.RECEIVE ?
                        13 : 12;
            } else if (message.getBooleanAttribute("is_video_call", false)) {
                return message.direct == MqttMessage.Direct.RECEIVE ?
                        15 : 14;
            } else if (message.isRobotMenuMessage()) {
                return message.direct == MqttMessage.Direct.RECEIVE ?
                        17 : 16;
            } else {
                return message.direct == MqttMessage.Direct.RECEIVE ?
                        0 : 1;
            }
        } else if (message.getType() == MqttMessage.Type.IMAGE) {
            return message.direct == MqttMessage.Direct.RECEIVE ?
                    5 : 2;
        } else if (message.getType() == MqttMessage.Type.LOCATION) {
            return message.direct == MqttMessage.Direct.RECEIVE ?
                    4 : 3;
        } else if (message.getType() == MqttMessage.Type.VOICE) {
            return message.direct == MqttMessage.Direct.RECEIVE ?
                    7 : 6;
        } else if (message.getType() == MqttMessage.Type.VIDEO) {
            return message.direct == MqttMessage.Direct.RECEIVE ?
                    9 : 8;
        } else if (message.getType() == MqttMessage.Type.FILE) {
            return message.direct == MqttMessage.Direct.RECEIVE ?
                    11 : 10;
        } else {
            return -1;
        }
    }

    /**
     * Builds the row and its ViewHolder on first use, looking up only the views the type's layout
     * has. It then binds the shared parts (agent background and avatar), the type-specific
     * content, the resend handler and the timestamp. A recycled row reuses the holder stored in
     * its tag.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MqttMessage message = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createRowView(message, position);
            // Lookups run inside try blocks; a view that a layout lacks leaves its holder field
            // null.
            if (message.getType() == MqttMessage.Type.IMAGE) {   //图片消息
                try {
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
                    holder.labelText = (TextView) convertView.findViewById(R.id.percentage);
                    holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);
                    convertView.findViewById(R.id.tv_userid);
                } catch (Exception e) {
                }
            } else if (message.getType() == MqttMessage.Type.TXT) {   //文字消息
                try {
                    holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
                    holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                    convertView.findViewById(R.id.tv_userid);

                    holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
                    holder.linksLayout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
                } catch (Exception e) {
                }

                // Call rows use the text holder plus the call icon.
                if (message.getBooleanAttribute("is_voice_call", false)
                        || message.getBooleanAttribute(
                        "is_video_call", false)) {
                    holder.avatarView =
                            (ImageView) convertView.findViewById(R.id.iv_call_icon);
                    holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                }
            } else if (message.getType() == MqttMessage.Type.ROBOT) {   //机器人消息
                try {
                    holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
                    holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                    holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
                    holder.linksLayout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
                    holder.chatContainer = (LinearLayout) convertView.findViewById(R.id.ll_chatcontent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (message.getType() == MqttMessage.Type.VOICE) {   //语音消息
                try {
                    holder.content = (RelativeLayout) convertView.findViewById(R.id.bubble);
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_voice);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
                    holder.labelText = (TextView) convertView.findViewById(R.id.tv_length);
                    holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);
                    convertView.findViewById(R.id.tv_userid);
                    convertView.findViewById(R.id.iv_unread_voice);
                } catch (Exception e) {
                }
            } else if (message.getType() == MqttMessage.Type.LOCATION) {   //地理位置
                try {
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
                    holder.content = (TextView) convertView.findViewById(R.id.tv_location);
                    holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);
                    convertView.findViewById(R.id.tv_userid);
                } catch (Exception e) {
                }
            } else if (message.getType() == MqttMessage.Type.VIDEO) {   //视频消息
                try {
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.chatting_content_iv);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
                    holder.content = (TextView) convertView.findViewById(R.id.percentage);
                    holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);
                    convertView.findViewById(R.id.chatting_size_iv);
                    holder.labelText = (TextView) convertView.findViewById(R.id.chatting_length_iv);
                    convertView.findViewById(R.id.chatting_status_btn);
                    convertView.findViewById(R.id.container_status_btn);
                    convertView.findViewById(R.id.tv_userid);
                } catch (Exception e) {
                }
            } else if (message.getType() == MqttMessage.Type.FILE) {   //文件消息
                try {
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);

                    convertView.findViewById(R.id.tv_file_name);
                    convertView.findViewById(R.id.tv_file_size);
                    holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);
                    convertView.findViewById(R.id.tv_file_state);
                    holder.chatContainer = (LinearLayout) convertView.findViewById(R.id.ll_file_container);
                    holder.content = (TextView) convertView.findViewById(R.id.percentage);
                } catch (Exception e) {
                }
                try {
                    convertView.findViewById(R.id.tv_userid);
                } catch (Exception e) {
                }
            } else if (message.getType() == MqttMessage.Type.HINT) {
                try {
                    holder.content =
                            (TextView) convertView.findViewById(R.id.lanveria_kefu_hint_tips_val);
                } catch (Exception e) {
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // For agents, sent bubbles take the VIP background; image and hint rows keep theirs.
        if (chatManager.isAgent() && message.getType() != MqttMessage.Type.IMAGE && message.getType() != MqttMessage.Type.HINT) {
            try {
                if (message.direct == MqttMessage.Direct.SEND) {
                    holder.content.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Hint and split rows have no avatar.
        if (message.getType() != MqttMessage.Type.HINT && message.getType() != MqttMessage.Type.SPLIT) {
            bindAvatar(message, holder.avatar);
        }

        // LOCATION, VIDEO, FILE and SPLIT rows get no binding beyond the shared parts.
        switch (message.getType()) {
            case IMAGE:
                bindImageMessage(message, holder, position, convertView);
                break;
            case TXT:
                bindTextMessage(message, holder, position);
                break;
            case ROBOT:
                bindRobotMessage(message, holder, position);
                break;
            case VOICE:
                bindVoiceMessage(message, holder, position, convertView);
                break;
            case HINT:
                bindHintMessage(message, holder, position, convertView);
                break;
            default:
                break;
        }

        // The fail icon opens a resend confirmation; confirming sets RESEND and refreshes, and the
        // type's bind method then resends on the next pass.
        if (message.direct == MqttMessage.Direct.SEND &&
                message.getType() != MqttMessage.Type.HINT) {
            convertView.findViewById(R.id.msg_status).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DialogUtils.createConfirmDialog(activity, activity.getResources()
                                    .getString(R.string.lanveria_kefu_resend_msg),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    message.setStatus(MqttMessage.Status.RESEND);
                                    notifyDataSetChanged();
                                }
                            }, null);

                }
            });
        }

        // The first row always shows its time; later rows hide it when DateUtils.isNear finds it
        // close to the previous message's time, and a missing previous item counts as not close.
        if (message.getType() != MqttMessage.Type.SPLIT) {
            TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            if (position == 0) {
                String timeStr = DateUtils.formatTime(
                        hostActivity, new Date(message.getMsgTime()), use24Hour);
                timestamp.setText(timeStr);
                timestamp.setVisibility(View.VISIBLE);
            } else {
                // show time stamp unless the message is close in time to the previous one
                MqttMessage prevMessage = getItem(position - 1);
                boolean isNear = prevMessage != null &&
                        DateUtils.isNear(message.getMsgTime(), prevMessage.getMsgTime());
                if (isNear) {
                    timestamp.setVisibility(View.GONE);
                } else {
                    String timeStr = DateUtils.formatTime(
                            hostActivity, new Date(message.getMsgTime()), use24Hour);
                    timestamp.setText(timeStr);
                    timestamp.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every code that getItemViewType returns, which are 0 to 17.
        return 18;
    }

    public String getIdentity() {
        return identity;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Same guard as loadMoreHistory, but with a fixed stored page of 20 and a network fallback of
     * 10 messages.
     */
    public void loadMore() {
        if (loading) {
            return;
        }
        setLoading(true);
        if (hasMoreHistory) {
            loadInitialHistory();
        } else {
            requestRecentMessages();
        }
    }

    /**
     * Reads 20 stored rows per call on a background thread. Unlike loadHistoryFromDb, any page
     * that is not empty is shown even when it holds fewer than 20 rows, and only an empty page
     * turns to the network.
     */
    public void loadInitialHistory() {
        new AsyncTask<Void, Void, List<MqttMessage>>() {
            @Override
            protected List<MqttMessage> doInBackground(Void... params) {
                int size = messageIds.size();
                Log.d(
                        "MessageAdapter",
                        "------------ loadHistoryMeassageFromDB nul currentUserIdentity="
                                + currentUser + ";currentSize=" + size
                );
                List<Message> dbMessages = null;
                if ((size > 0) && hasMoreHistory) {
                    // Example with 50 rows: pages read rows 30 to 49 and 10 to 29, then the
                    // remaining 10 end local history.
                    if (((size - historyOffset) - 20) >= 0) {
                        dbMessages = messageDao.
                                queryBuilder().where(MessageDao.Properties.From.eq(currentUser)).
                                limit(20).
                                offset(size - historyOffset - 20).list();
                        historyOffset = historyOffset + 20;
                    } else {
                        dbMessages =
                                messageDao.queryBuilder()
                                        .where(MessageDao.Properties.From.eq(currentUser)).limit(size - historyOffset)
                                        .offset(0)
                                        .list();
                        hasMoreHistory = false;
                        historyOffset = 0;
                    }
                } else {
                    dbMessages = new ArrayList<Message>();
                }

                List<MqttMessage> mqttMsgs = MessageConverter.toMqttMessages(dbMessages, activity);
                return mqttMsgs;
            }

            @Override
            protected void onPostExecute(List<MqttMessage> results) {
                Log.d("MessageAdapter", "------------ loadHistoryMeassageFromDB result=" + results);
                // An empty page ends local history and fetches 10 messages from the network
                // instead.
                if (results == null || results.size() == 0) {
                    hasMoreHistory = false;
                    requestRecentMessages();
                } else {
                    activity.showMessages(results, 0);
                }
                loading = false;
            }
        }.execute();
    }

    /**
     * Always asks for 10 messages with tipCount 0 from the current cursor.
     */
    public void requestRecentMessages() {
        String cursor = getCursor();
        activity.getFeedbackApi().obtainNetworkHistory(
                cursor,
                10, null, 0);
    }

    /**
     * Queues a refresh, then a scroll to the last row, in that order.
     */
    public void refreshList() {
        handler.sendMessage(handler.obtainMessage(0));
        handler.sendMessage(handler.obtainMessage(1));
    }

    /**
     * Resets the shared player after an error so it can take a new source; returning false means
     * the player also calls its completion listener.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        mediaPlayer.reset();
        return false;
    }

    /**
     * Only the text bubble and the robot container carry a message tag and this listener. The menu
     * opens only when the message has copy content, shifted right by half the view's width minus
     * 50 px; returning false leaves the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.tv_chatcontent || view.getId() == R.id.ll_chatcontent) {
            dismissCopyMenu();
            copyMessage = (MqttMessage) view.getTag();
            if (!TextUtils.isEmpty(copyMessage.getCopyContent())) {
                longClickMenu
                        .showAsDropDown(view, view.getWidth() / 2 - 50, -(view.getHeight() + DensityUtils.dp2px(activity, 30.0F)));
            } else {
                Log.e("MessageAdapter", "copy text is null.");
            }
        }
        return false;
    }

    /**
     * One per row view, stored in its tag and filled by type. content is a View because voice rows
     * use a RelativeLayout bubble and the others a TextView; avatarView holds the picture, voice
     * icon, call icon or video thumbnail, and avatar holds the user head.
     */
    public static class ViewHolder {
        ImageView avatar;
        ImageView avatarView;
        TextView labelText;
        TextView titleText;
        View content;
        ProgressBar sendingProgress;
        ImageView statusIcon;
        LinearLayout linksLayout;
        LinearLayout chatContainer;
    }

    /**
     * Link span for the reconnect hint. Without a network it only shows a toast and leaves the
     * message unacked; otherwise it marks the message acked, asks the host to log in again and
     * refreshes, so the next bind draws the link as clicked.
     */
    private class AckClickSpan extends ClickableSpan {
        private MqttMessage message;

        public AckClickSpan(MqttMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(View view) {
            Log.d("MessageAdapter", "--------------onClick go in networkstat:"
                    + DeviceIds.isNetworkAvailable(activity));
            if (!DeviceIds.isNetworkAvailable(activity)) {
                String tip = activity.getResources().getString(R.string.lanveria_kefu_network_exception_tip);
                Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
                return;
            }
            message.setAcked(true);
            activity.reloginChat();
            notifyDataSetChanged();
        }

        /**
         * Normal colour with no underline or shadow, replacing the default link style.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            Log.d("MessageAdapter", "--------------updateDrawState");
            super.updateDrawState(ds);
            ds.setColor(activity.getResources().getColor(R.color.lanveria_kefu_robot_msg_normal));
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
        }

    }

    /**
     * Inline robot link holding the item's raw JSON. Text containing the leave-message string
     * opens comments; other text colours the whole TextView as clicked and appends a new sent
     * ROBOT message. That message is not published here: if its status is none of SUCCESS, FAIL or
     * INPROGRESS, bindRobotMessage sends it through sendAndSave on the next bind.
     */
    class RobotLinkSpan extends ClickableSpan {
        private String linkPayload;
        private String linkText;

        public RobotLinkSpan(String message, String content) {
            this.linkPayload = message;
            linkText = content;
        }

        @Override
        public void onClick(View view) {
            TextView tv = (TextView) view;
            Log.d("MessageAdapter", "--------------NoLinearSpan click go in:" + tv.getText() + ";content="
                            + linkText);
            if (chatManager.isDefaultRole()) {
                ToastUtils.showToast(activity,
                        activity.getString(R.string.lanveria_kefy_self_service_not_available),
                        Toast.LENGTH_SHORT);
            } else {
                if (linkText
                        .contains(hostActivity.getResources().getString(
                                R.string.lanveria_kefu_leave_message))) {
                    ((BaseActivity) hostActivity).openComments();
                } else {
                    tv.setTextColor(hostActivity.getResources().getColor(R.color.lanveria_kefu_robot_msg_clicked));
                    GeneratedMessage chatMessage =
                            BoyimProto.ChatMessage.newBuilder().setHeader(
                                    chatManager.getHeader()).setSessionId(
                                    chatManager.getConfig().getSessionId()).setSeqId(
                                    System.currentTimeMillis()).setType(
                                    "" + (MqttMessage.Type.ROBOT.ordinal() + 1)).setMsg(linkPayload).build();
                    MqttMessage message = new MqttMessage(chatMessage.toByteArray());
                    message.setTextMessageBody(linkText);
                    message.setType(MqttMessage.Type.ROBOT);
                    message.setMsgTime(System.currentTimeMillis());
                    message.direct = MqttMessage.Direct.SEND;
                    messages.add(message);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(activity.getResources().getColor(R.color.lanveria_kefu_robot_msg_normal));
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
        }
    }
}
