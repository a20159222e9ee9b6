/*
 * Runs a customer-service report screen as one of two pages, chosen by the "position" argument:
 * page 0 is a report form and page 1 is a list of earlier reports. On the form, a picked image
 * flows through onActivityResult and handlePickedUri to uploadPicture, which uploads it through
 * IMFileUploadHelper and shows a thumbnail. Every field change goes through refreshSubmitState and
 * isFormValid, which also save a draft to ConfigPrefs that initViews restores. Submitting sends an
 * InformData; on success the form and draft are cleared, the host is flagged ready and switched to
 * page 1, whose page listener reloads the history. The host activity must be
 * LanveriaKefuInformActivity, since several paths cast getActivity() to it.
 */
package com.lanveria.customer.service.inform;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.InformListAdapter;
import com.lanveria.customer.service.domain.InformData;
import com.lanveria.customer.service.domain.InformHistoryDomain;
import com.lanveria.customer.service.complain.DateTimePickerDialog;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ConfigPrefs;
import com.lanveria.customer.service.utils.FileLoader;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.ImageUtils;
import com.lanveria.customer.service.utils.MenuUnreadHelper;
import com.lanveria.customer.service.utils.ModeUtils;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the touch listener of the type and time edit texts, opening pickers in onTouch. It is
 * also the InputListener of the id and time fields, receiving validate and afterTextChanged.
 */
public class InformFragment extends Fragment implements View.OnTouchListener, LanveriaValiditedItemLayout.InputListener {
    /**
     * Root of the form page; set only when position is 0.
     */
    private View readyView;
    /**
     * Root of the history page; set only when position is 1.
     */
    private View responseView;
    /**
     * Static, so it is shared by all instances: each newInstance call overwrites it, and
     * initHistoryList passes the latest value to InformListAdapter.
     */
    private static int adapterMode;
    private LanveriaValiditedItemLayout idInput;
    private LanveriaValiditedItemLayout typeInput;
    private LanveriaValiditedItemLayout timeInput;

    private EditText contentEdit;
    private RelativeLayout screenshotLayout;
    private RelativeLayout screenshotPictureLayout;
    private ImageButton pickPictureButton;
    private ImageView pictureView;
    private TextView pickPictureTip;

    private Button submitButton;
    /**
     * In onCreateView, 0 selects the form page and 1 the history page; read back from the
     * arguments in onCreate.
     */
    private int position = 0;

    /**
     * Draft filled piecemeal by isFormValid and saved as a string to ConfigPrefs; a field that
     * later turns invalid keeps its last captured value here.
     */
    private InformData informData;
    private InformListAdapter adapter;
    private ExpandableListView expandableListView = null;

    /**
     * Shared by the date picker, which formats with it, and validate, which parses with it, so a
     * picked time parses back; text in any other layout fails validation.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Uploaded picture addresses that are sent on submit; addPicturePath keeps at most one. Null
     * until the form page is built, and the add methods ignore calls while it is null.
     */
    private List<String> picturePaths = null;
    /**
     * Local content URI strings of the thumbnails shown, appended by showPictureThumbnail and
     * saved in the draft so initViews can show them again.
     */
    private List<String> tempPicturePaths = null;
    /**
     * Created in onCreate; carries the picture upload, the report submission and the history
     * fetch.
     */
    private IMFileUploadHelper uploader;

    /**
     * Builds a page: position goes into the arguments and is read back in onCreate, while modeCode
     * is written to the static adapterMode rather than to the arguments.
     */
    public static InformFragment newInstance(int position, int modeCode) {
        InformFragment pager = new InformFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        adapterMode = modeCode;
        pager.setArguments(args);
        return pager;
    }

    /**
     * On Android 10 and later the URI is handed to FileLoader, whose PictureLoadCallback calls
     * uploadPicture on the UI thread once a File is ready; earlier versions resolve the File
     * synchronously and upload at once.
     */
    private void handlePickedUri(Uri uri) {
        if (PermissionUtils.isAndroid10OrLater()) {
            FileLoader.load(getContext(), uri, new PictureLoadCallback(this, uri));
        } else {
            File file = ImageUtils.getFileFromUri(getContext(), uri);
            uploadPicture(uri, file);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MenuFragment", "onActivityResult ---------requestCode=" + requestCode);
        // Request code 99 is used by both picker launchers, so this one branch covers both Android
        // paths. The picture area is shown before the upload starts; uploadPicture swaps back to
        // the add-picture button if it cannot upload or the upload fails.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            screenshotLayout.setVisibility(View.GONE);
            screenshotPictureLayout.setVisibility(View.VISIBLE);
            if (data != null) {
                handlePickedUri(data.getData());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uploader is created before any view exists, so loadHistory and uploadPicture can use
        // it. getArguments() is assumed non-null, which holds for instances built by newInstance.
        uploader = new IMFileUploadHelper(getActivity());
        Bundle args = getArguments();
        position = args.getInt("position");
    }

    /**
     * Builds one group and one child per report at the same index, so group i and child i describe
     * the same report; onGroupClick relies on this by reading child 0 of a group.
     */
    private void showHistory(List<InformHistoryDomain> domains) {
        List<ExpandedParentEntity> groupList = new ArrayList<>();
        List<ExpandedChildEntity> itemList = new ArrayList<>();

        for (InformHistoryDomain domain : domains) {
            ExpandedParentEntity groupEntity = new ExpandedParentEntity();
            ExpandedChildEntity itemEntity = new ExpandedChildEntity();

            groupEntity.setTitle(domain.getTypeName());
            itemEntity.setId(domain.getId() + "");
            itemEntity.setMid(domain.getMid());
            itemEntity.setTitle(domain.getTypeName());
            itemEntity.setContent(domain.getContent());
            itemEntity.setPictures(domain.getPictures());
            String reply = domain.getReply();
            if (!TextUtils.isEmpty(reply)) {
                itemEntity.setReply(reply);
            } else {
                // With no reply yet, a fixed pending text is chosen by
                // Constant.DEFAULT_KEFU_REPLY_TYPE: modes 1 and 2 each have an inline text, and
                // any other value uses the string resource.
                int mode = Constant.DEFAULT_KEFU_REPLY_TYPE;
                if (mode == 1) {
                    itemEntity.setReply("客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，也可以前往Facebook聯繫小編處理（Fb搜索開心鬥一番）");
                } else if (mode == 2) {
                    itemEntity.setReply("客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，您可以在9：30到18：30聯繫在線客服，或聯繫粉絲頁管理員反饋此問題");
                } else {
                    itemEntity.setReply(getString(R.string.lanveria_kefy_mqtt_menu_replay_default));
                }
            }

            if (!TextUtils.isEmpty(domain.getClock() + "")) {
                groupEntity.setTime(domain.getClock());
            }
            groupEntity.setUnread(domain.isUnread());

            groupList.add(groupEntity);
            itemList.add(itemEntity);
        }
        adapter.updateData(groupList, itemList, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an activity no view is built and null is returned.
        if (getActivity() == null) {
            Log.d("MenuFragment", "inform onCreateView view is null=");
            return null;
        }

        // Views are inflated without a parent. For a position other than 0 or 1, readyView is
        // returned, which is null unless this instance built the form earlier.
        switch (position) {
            case 0:
                readyView = inflater.inflate(R.layout.lanveria_kefu_ready_inform, null);
                // The path lists are created before initViews, because restoring a draft there
                // calls addPicturePath, which ignores calls while the list is null.
                picturePaths = new ArrayList<>();
                tempPicturePaths = new ArrayList<>();
                initViews();

                // In the mode reported by ModeUtils the form asks for a time instead of an id; the
                // submit handler and isFormValid make the same choice.
                if (ModeUtils.isModeEnabled(getActivity())) {
                    idInput.setVisibility(View.GONE);
                    timeInput.setVisibility(View.VISIBLE);
                } else {
                    idInput.setVisibility(View.VISIBLE);
                    timeInput.setVisibility(View.GONE);
                }
                return readyView;
            case 1:
                responseView = inflater.inflate(R.layout.lanveria_kefu_response_listview, null);
                initHistoryList();
                return responseView;
            default:
                break;
        }
        return readyView;
    }

    /**
     * Replaces rather than appends: after "a" then "b" the list holds only "b". Blank paths, and
     * calls made before the form page exists, are ignored.
     */
    public void addPicturePath(String imagePath) {
        if (null == picturePaths || TextUtils.isEmpty(imagePath)) {
            return;
        }
        picturePaths.clear();
        picturePaths.add(imagePath);
    }

    /**
     * Appends, so each shown thumbnail adds one entry; blank strings, and calls made before the
     * form exists, are ignored.
     */
    public void addTempPicturePath(String imagePath) {
        if (null == tempPicturePaths || TextUtils.isEmpty(imagePath)) {
            return;
        }
        tempPicturePaths.add(imagePath);
    }

    /**
     * Resets the form after a successful submit and stores an empty draft, which initViews skips.
     * Needs the form page views, since it touches them without null checks.
     */
    private void clearState() {
        picturePaths.clear();
        tempPicturePaths.clear();
        idInput.setEditText("");
        timeInput.setEditText("");
        typeInput.setEditText("");
        submitButton.setEnabled(false);
        contentEdit.setText("");
        submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        screenshotLayout.setVisibility(View.VISIBLE);
        screenshotPictureLayout.setVisibility(View.GONE);
        if (null != getActivity()) {
            Log.d("MenuFragment", "----------clearState inform history:");
            ConfigPrefs.setTmpInformHistory(getActivity(), "");
        }
    }

    /**
     * If there is no readable file or no uploader, the add-picture button is shown again and
     * nothing is uploaded. Otherwise a non-cancelable progress dialog covers the upload.
     */
    final void uploadPicture(final Uri uri, final File file) {
        if (file == null || !file.exists() || uploader == null) {
            Picasso.with(getActivity()).load(R.drawable.lanveria_kefu_panel_pic_icon).into(pictureView);
            screenshotLayout.setVisibility(View.VISIBLE);
            screenshotPictureLayout.setVisibility(View.GONE);
            return;
        }
        // The dialog cannot be cancelled by the user; each callback dismisses it only while the
        // activity is still attached.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                getActivity().getResources().getString(R.string.lanveria_kefu_submiting), true, false);

        // The callback reports its own failures by calling its onError, which shows the failure
        // toast and brings the add-picture button back.
        uploader.uploadAvatarImage(file, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.e("MenuFragment", "uploadAppointImage onError:" + e);
                if (getActivity() == null) {
                    return;
                }
                progressDialog.dismiss();
                String errorMsg = getActivity().getResources().getString(
                        R.string.lanveria_kefu_inform_upload_picture_failed);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                screenshotLayout.setVisibility(View.VISIBLE);
                screenshotPictureLayout.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                Log.e("MenuFragment", "uploadAppointImage onResponse:" + response);
                if (getActivity() == null) {
                    Log.d("MenuFragment", "------------uploadInformPicture activity is null");
                    return;
                }
                progressDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing code becomes -1, so only an explicit 0 counts as success; any
                    // other code, or a success without a file name, is treated as a failure
                    // through onError(null, null).
                    int rst = obj.optInt("code", -1);

                    if (rst == 0) {
                        String fileName = obj.optString("file");
                        String desc = obj.optString("desc");
                        Log.d("MenuFragment", "uploadAppointImage onResponse desc:" + desc + ";fileShortPath=" + fileName );
                        if (TextUtils.isEmpty(fileName)) {
                            Log.e("MenuFragment", "uploadAppointImage filename is empty:");
                            onError(null, null);
                        } else {
                            // The server returns a short file name, and the stored address is
                            // FILE_UPLOAD_HOST followed by it, e.g. host "H/" and file "x.jpg"
                            // give "H/x.jpg". refreshSubmitState then re-validates and saves the
                            // draft with the new address.
                            String fileUrl = Constant.FILE_UPLOAD_HOST + fileName;
                            onImageUrl(fileUrl);
                            addPicturePath(fileUrl);
                            refreshSubmitState();
                        }
                    } else {
                        Log.e("MenuFragment", "uploadAppointImage return code :" + rst);
                        onError(null, null);
                    }
                } catch (JSONException e) {
                    Log.e("MenuFragment", "uploadAppointImage onError:" + e.getMessage());
                    progressDialog.dismiss();
                    String errorMsg = getActivity().getResources().getString(R.string.lanveria_kefu_inform_upload_picture_failed);
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT);
                    onError(null, null);
                }
            }
        });
        // Runs right after the upload is started, not after it finishes, so the thumbnail appears
        // while the dialog is up and its URI is recorded even if the upload later fails.
        showPictureThumbnail(uri, file);
    }

    /**
     * Hook for the URL of an uploaded picture; does nothing here.
     */
    public void onImageUrl(String url) {
    }

    /**
     * Hook called by showPictureThumbnail with each shown URI string; does nothing here.
     */
    public void onPickedUriString(String uri) {
    }

    /**
     * Must run after readyView is inflated, since every lookup goes through it.
     */
    private void initViews() {
        View idLinear = readyView.findViewById(R.id.lanveria_kefu_inform_item);

        idInput = idLinear.findViewById(R.id.lanveria_kefu_id_inform_id_value);
        typeInput = idLinear.findViewById(R.id.lanveria_kefu_id_inform_type_select_layout);
        timeInput = idLinear.findViewById(R.id.lanveria_kefu_id_inform_time_value);

        screenshotPictureLayout = readyView.findViewById(R.id.lanveria_kefu_id_screenshot_picture);

        contentEdit = readyView.findViewById(R.id.lanveria_kefu_id_inform_content);

        screenshotLayout = readyView.findViewById(R.id.lanveria_kefu_id_screenshot);
        pickPictureButton = readyView.findViewById(R.id.lanveria_kefu_id_pick_picture_btn);
        pictureView = readyView.findViewById(R.id.lanveria_kefu_id_picture_show);

        submitButton = readyView.findViewById(R.id.lanveria_kefu_id_inform_submit);
        pickPictureTip = readyView.findViewById(R.id.lanveria_kefu_id_pick_picture_tip);

        contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        pickPictureTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        pickPictureButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        pictureView.setOnClickListener(clickListener);

        // The type field gets only a touch listener for its picker. The id and time fields get the
        // InputListener for validate and afterTextChanged, and the time field also opens the date
        // picker on touch.
        idInput.setInputListener(this);
        typeInput.getEidtText().setOnTouchListener(this);
        timeInput.setInputListener(this);
        timeInput.getEidtText().setOnTouchListener(this);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSubmitState();
            }
        });

        // Hides the picture tip in that mode; an exception from the mode check is only logged.
        try {
            if (ModeUtils.isModeEnabled(getActivity())) {
                pickPictureTip.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fresh draft is started, then the saved JSON, if any, refills each field.
        informData = new InformData();
        String resetStr = ConfigPrefs.getTmpInformHistory(getActivity());
        Log.d("MenuFragment", "-------inform---reset value is history:" + resetStr);

        if (!TextUtils.isEmpty(resetStr)) {
            try {
                JSONObject data = new JSONObject(resetStr);
                String report_mid = data.optString("report_mid");
                String report_data = data.optString("report_data");
                // optInt gives 0 when report_type is missing; InformType.fromCode decides what
                // that maps to.
                int code = data.optInt("report_type");
                String report_content = data.optString("report_content");
                String report_pics = data.optString("report_pics");
                if (!TextUtils.isEmpty(report_pics)) {
                    JSONArray pics = new JSONArray(report_pics);
                    for (int i = 0; i < pics.length(); i++) {
                        // Because addPicturePath replaces, only the last address in a stored array
                        // survives, e.g. ["a","b"] leaves ["b"].
                        addPicturePath(pics.getString(i));
                    }
                }
                String report_tmp_pics = data.optString("report_tmp_pics");

                idInput.setEditText(report_mid);
                timeInput.setEditText(report_data);

                InformType infoType = InformType.fromCode(code);
                // For OTHER the field text is left as is and the type name is shown as a hint.
                if (infoType == InformType.OTHER) {
                    typeInput.getEidtText().setHint(infoType.toString());
                } else {
                    typeInput.setEditText(infoType.toString());
                }
                // Setting the content fires its TextWatcher, so validation and draft saving
                // already run during the restore.
                contentEdit.setText(report_content);
                // Restored pictures are shown from their local URIs; nothing is re-uploaded, and
                // picturePaths holds the stored uploaded addresses. A missing file at any index
                // leaves the add-picture button showing.
                if (!TextUtils.isEmpty(report_tmp_pics)) {
                    JSONArray tmpPics = new JSONArray(report_tmp_pics);

                    int tempPicSize = tmpPics.length();
                    screenshotLayout.setVisibility(View.GONE);
                    screenshotPictureLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < tempPicSize; i++) {
                        Uri uri = Uri.parse(tmpPics.getString(i));
                        File temp = ImageUtils.getFileFromUri(getContext(), uri);
                        if (temp != null && temp.exists()) {
                            // Each restored thumbnail goes through addTempPicturePath again,
                            // rebuilding tempPicturePaths from the stored URIs.
                            showPictureThumbnail(uri, temp);
                        } else {
                            screenshotLayout.setVisibility(View.VISIBLE);
                            screenshotPictureLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    screenshotLayout.setVisibility(View.VISIBLE);
                    screenshotPictureLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                screenshotLayout.setVisibility(View.VISIBLE);
                screenshotPictureLayout.setVisibility(View.GONE);
                Log.d("MenuFragment", "-----inform-----reset value is error:" + e.getMessage());
            }
        }

        // Sets the submit button's starting state and, when any field is filled, saves the draft
        // again.
        refreshSubmitState();
    }

    /**
     * One handler serves three views: the add-picture button and the thumbnail both start picking,
     * and the submit button sends the report.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.lanveria_kefu_id_pick_picture_btn || viewId == R.id.lanveria_kefu_id_picture_show) {
                // With permission control on, the request code depends on the Android version:
                // 1099 for Android 10 and later, otherwise 99. "alreadyAgree" starts picking at
                // once. On "agree", older versions pick here, while Android 10 and later wait for
                // code 1099 in onRequestPermissionsResult. Any other response, and onError, do
                // nothing.
                if (Constant.isPermissionControl) {
                    int requestCode;
                    String permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;

                    if (PermissionUtils.isAndroid10OrLater()) {
                        requestCode = 1099;
                    } else {
                        requestCode = 99;
                    }
                    PermissionUtils.requestPermissionFromFragment(getActivity(), permissionName, requestCode, InformFragment.this, new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            if ("alreadyAgree".equals(response)) {
                                pickImage();
                            } else if ("agree".equals(response)) {
                                if(!PermissionUtils.isAndroid10OrLater()) {
                                    startPickWithPermission();
                                }
                            }
                        }
                    });

                } else {
                    pickImage();
                }
            } else if (viewId == R.id.lanveria_kefu_id_inform_submit) {
                // A new InformData is built from the current fields instead of reusing the draft.
                // In the time mode the time is sent as report data with an empty mid; otherwise
                // the id is sent with empty report data.
                InformData kefuInform = new InformData();
                boolean isTime = ModeUtils.isModeEnabled(getActivity());
                if (isTime) {
                    kefuInform.setMid("");
                    kefuInform.setReportData(timeInput.getText().toString());
                } else {
                    kefuInform.setMid(idInput.getText().toString());
                    kefuInform.setReportData("");
                }
                // The shown type name is mapped back to its code with InformType.fromName, the
                // same mapping isFormValid uses for the draft.
                kefuInform.setType(InformType.fromName(typeInput.getEidtText().getText().toString()).getCode());
                kefuInform.setContent(contentEdit.getText().toString());

                // Only uploaded addresses are sent; the local URIs in tempPicturePaths stay in the
                // draft only. An empty list is sent as "[]".
                kefuInform.setPictures(new JSONArray(picturePaths).toString());
                submitInform(kefuInform);
            }
        }
    };

    /**
     * Android 10 and later open the MediaStore picker without a storage permission check; older
     * versions check READ_EXTERNAL_STORAGE first.
     */
    private void pickImage() {
        if (PermissionUtils.isAndroid10OrLater() ) {
            startPickIntent();
        } else {
            startPickWithPermission();
        }
    }

    /**
     * If the check returns false, nothing starts here; a grant under code 99 that reaches
     * onRequestPermissionsResult calls this method again. The resolveActivity test skips the
     * launch when no app handles ACTION_PICK.
     */
    private void startPickWithPermission() {
        String permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
        boolean hasPermission = PermissionUtils.checkPermissionFromFragment(getActivity(), this, permissionName, 99, true);
        if (hasPermission) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, 99);
            }
        }
    }

    /**
     * Uses the same request code 99 as the older path, so onActivityResult handles both.
     */
    private void startPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 99);
    }

    /**
     * Checks each field and, as a side effect, copies every valid field into informData and saves
     * it to ConfigPrefs when at least one was captured. All checks run even after one fails, so a
     * partly filled form is still saved. Type and content are always required, id or time depends
     * on the mode, and in id mode a picture-required type also needs a visible picture.
     */
    private boolean isFormValid() {
        boolean isValid = true, preCaptured = false;

        if (!typeInput.isValid()) {
            isValid = false;
        } else {
            preCaptured = true;
            informData.setType(InformType.fromName(typeInput.getText().toString()).getCode());
        }

        if (!ModeUtils.isModeEnabled(getActivity())) {
            if (!idInput.isValid()) {
                isValid = false;
            } else {
                preCaptured = true;
                informData.setMid(idInput.getText().toString());
            }

            // The fragment must be hosted by LanveriaKefuInformActivity. In id mode, the activity's
            // picture-required type also needs a visible picture.
            if (((LanveriaKefuInformActivity) getActivity()).getPictureRequiredType().equals(typeInput.getText().toString())
                    && screenshotPictureLayout.getVisibility() != View.VISIBLE) {
                isValid = false;
            }
        } else {
            if (timeInput.isValid()) {
                preCaptured = true;
                informData.setReportData(timeInput.getText());
            } else {
                isValid = false;
            }
        }

        // A visible picture area only adds both path lists to the draft; apart from the id-mode
        // case above it does not affect validity.
        if (screenshotPictureLayout.getVisibility() == View.VISIBLE) {
            preCaptured = true;
            informData.setTempPictures(new JSONArray(tempPicturePaths).toString());
            informData.setPictures(new JSONArray(picturePaths).toString());
        }

        // Only emptiness is checked, so whitespace-only content counts as filled.
        if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            isValid = false;
        } else {
            preCaptured = true;
            informData.setContent(contentEdit.getText().toString());
        }

        if (preCaptured && getActivity() != null) {
            ConfigPrefs.setTmpInformHistory(getActivity(), informData.toString());
        }
        return isValid;
    }

    /**
     * Called on content edits, id and time InputListener edits, type picks, picture upload success
     * and at the end of initViews. The enabled state and the background always change together.
     */
    public void refreshSubmitState() {
        if (isFormValid()) {
            submitButton.setEnabled(true);
            submitButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        }
    }

    public void showPictureThumbnail(Uri uri, File file) {
        InputStream input = null;
        try {
            input = getActivity().getContentResolver().openInputStream(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; the
            // stream is used only for this, and Picasso reloads the image from the URI.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            int margin = 300;
            int targetWidth = margin;
            int targetHeight = margin;

            // The sample size aims at about 300 by 300. If it returns 8 for a 4000 by 3000 image,
            // Picasso resizes to 500 by 375. The rotation read from the file path is applied to
            // the thumbnail.
            int scale = ImageUtils.calculateInSampleSize(options, targetWidth, targetHeight);
            int degree = ImageUtils.readPictureDegree(file.getAbsolutePath());

            // Picasso's memory cache is neither read nor written, so each thumbnail is decoded
            // fresh from the URI.
            Picasso.with(getActivity())
                    .load(uri)
                    .placeholder(R.drawable.lanveria_kefu_panel_pic_icon)
                    .resize(options.outWidth / scale, options.outHeight / scale)
                    .rotate(degree)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(pictureView);
            // The URI is recorded only after the load is set up; if opening the stream throws
            // FileNotFoundException, nothing is recorded and the exception is only logged.
            String uriString = uri.toString();
            onPickedUriString(uriString);
            addTempPicturePath(uriString);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream on both the normal and the failing path.
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void submitInform(final InformData informData) {
        Log.d("MenuFragment", "submitUserInformData domain=" + informData);
        // With no uploader, returns without a dialog or any message.
        if (uploader == null) {
            return;
        }
        // The dialog cannot be cancelled by the user; both callbacks dismiss it only while the
        // activity is still attached.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.lanveria_kefu_submiting), true, false);
        uploader.submitReport(informData, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.d("MenuFragment", "submitUserAppeal onError:" + e);
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                String errorMsg = getActivity().getResources()
                        .getString(R.string.lanveria_kefu_inform_submit_failed);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                Log.d("MenuFragment", "submitUserInform onResponse:" + response);
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    int rstCode = object.optInt("code", -1);
                    String desc = object.optString("desc", "");
                    // On success the form is reset, the host is flagged ready and page 1 is shown;
                    // the history page listener sees the flag, reloads with changeCount true and
                    // clears the flag.
                    if (rstCode == 0) {
                        Log.d("MenuFragment", "submitUserInform success desc=" + desc);
                        clearState();
                        ((LanveriaKefuInformActivity) getActivity()).setReady(true);
                        ((LanveriaKefuInformActivity) getActivity()).setCurrentPage(1);
                    } else {
                        // A non-zero or missing code shows the failure toast, and the form keeps
                        // its contents for another try.
                        Toast.makeText(getActivity(), getString(R.string.lanveria_kefu_inform_submit_failed), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("MenuFragment", "submitUserInformData onError:" + e.getMessage());
                    String errorMsg = getActivity().getResources().getString(R.string.lanveria_kefu_inform_submit_failed);
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, getActivity());
    }

    /**
     * Needs responseView inflated. The adapter starts with no data; the first loadHistory(false)
     * fills it and sets the badge.
     */
    private void initHistoryList() {
        expandableListView = responseView.findViewById(R.id.lanveria_kefu_id_inform_listview);
        expandableListView.setGroupIndicator(null);

        adapter = new InformListAdapter(getActivity(), null, null, adapterMode);
        expandableListView.setAdapter(adapter);

        loadHistory(false);

        ((LanveriaKefuInformActivity) getActivity()).addPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    ((LanveriaKefuInformActivity) getActivity()).updateBadge(0);
                    if (((LanveriaKefuInformActivity) getActivity()).isReady()) {
                        InformFragment.this.loadHistory(true);
                        ((LanveriaKefuInformActivity) getActivity()).setReady(false);
                    }
                    ((LanveriaKefuInformActivity) getActivity()).updateBadge(0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Reading child 0 works because showHistory gives each group exactly one child. Only an
        // unread group is marked read, using the report id and reply, and then redrawn; returning
        // false keeps the default expand and collapse.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ExpandedChildEntity child = (ExpandedChildEntity) adapter.getChild(groupPosition, 0);
                ExpandedParentEntity groupItem = (ExpandedParentEntity) adapter.getGroup(groupPosition);
                if (groupItem.isUnread()) {
                    groupItem.setUnread(false);
                    ((LanveriaKefuInformActivity) getActivity()).getChatManager().markRead(MenuUnreadHelper.MenuType.INFORM,
                            child.getId(), child.getReply(), 0);
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
    }

    /**
     * Requests the first page of at most 50 reports. With changeCount false, as on the first load,
     * the unread count sets the badge; with true, as on the reload after a submit, the badge is
     * left alone.
     */
    private void loadHistory(final boolean changeCount) {
        int pageIndex = 0, pageSize = 50;

        uploader.obtainUserInformHistory(pageIndex, pageSize, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // A failed request is only logged; the list keeps its current contents.
                Log.e("MenuFragment", "obtainUserInformHistroy failed.");
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) {
                if(getActivity() == null) {
                    Log.d("MenuFragment", "------------requireData activity is null");
                    return;
                }
                try {
                    // An empty response, a non-zero or missing code, or a missing data array
                    // leaves the list untouched.
                    if (TextUtils.isEmpty(response)) return;

                    JSONObject json = new JSONObject(response);
                    int code = json.optInt("code", -1);
                    if (code != 0) {
                        return;
                    }
                    JSONArray data = json.optJSONArray("data");
                    if (data == null || getActivity() == null) return;

                    // The list is cleared before the length check, so an empty data array empties
                    // the list and returns without showHistory or a badge update.
                    adapter.clear();
                    int lastCount = 0;
                    int length = data.length();
                    if (length <= 0) return;
                    List<InformHistoryDomain> domains = new LinkedList<InformHistoryDomain>();
                    // id and reply of each report, for the unread count
                    List<Pair<Integer, String>> reports = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        try {
                            JSONObject obj = data.optJSONObject(i);
                            String gid = obj.optString("gid");
                            String clientId = obj.optString("client_id");
                            String groupId = obj.optString("gid");

                            int id = obj.optInt("id");
                            String mid = obj.optString("report_mid");
                            String reportData = obj.optString("report_data");
                            int type = obj.optInt("report_type");
                            String content = obj.optString("report_content");
                            String pics = obj.optString("report_pics");
                            long date = obj.optLong("clock");
                            String reply = obj.optString("reply");

                            // Each report's id and reply go into reports for countUnread, even if
                            // building its entry fails later in this iteration.
                            reports.add(new Pair(id, reply));

                            // lastCount stays 0 for every report.
                            boolean isUnread = ((LanveriaKefuInformActivity) getActivity()).getChatManager().isUnread(MenuUnreadHelper.MenuType.INFORM,
                                    String.valueOf(id), reply, lastCount);
                            boolean isTime = ModeUtils.isModeEnabled(getActivity());

                            InformHistoryDomain domain = null;
                            // In the time mode the shown mid is the part of report_data before the
                            // first space, e.g. "A B" gives "A"; without a space the stored mid is
                            // kept.
                            if (isTime && !TextUtils.isEmpty(reportData)) {
                                int idx = reportData.trim().indexOf(" ");
                                if (idx != -1) {
                                    mid = reportData.trim().substring(0, idx);
                                }
                            }
                            domain = new InformHistoryDomain.InformHistoryDomainBuilder(gid, clientId, groupId).id(id).mid(mid).type(InformType.fromCode(type).toString()).content(content).pictures(pics).clock(date).reply(reply).unread(isUnread).build();
                            domains.add(domain);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    int unreadCount = ((LanveriaKefuInformActivity) getActivity()).getChatManager()
                            .countUnread(MenuUnreadHelper.MenuType.INFORM, reports);

                    // Orders newest first by descending id: ids 3, 7, 5 become 7, 5, 3.
                    Collections.sort(domains, new Comparator<InformHistoryDomain>() {
                        @Override
                        public int compare(InformHistoryDomain o1, InformHistoryDomain o2) {
                            Integer id1 = o1.getId();
                            Integer id2 = o2.getId();
                            return id2.compareTo(id1);
                        }
                    });
                    // Reached only when every entry failed to build, since an empty array returned
                    // earlier.
                    if (domains.size() == 0) {
                        Log.d("MenuFragment", "--------obtainInform history size is zero");
                        return;
                    }
                    Log.d("MenuFragment", "lastCount : data.length()：" + data.length() + ";unreadadbleNums=" + unreadCount);
                    if (!changeCount) {
                        ((LanveriaKefuInformActivity) getActivity()).updateBadge(unreadCount);
                    }
                    showHistory(domains);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts on ACTION_UP only, so one tap opens one dialog, and returning false lets the edit
        // text handle the event itself. The type dialog sets the text and refreshes the submit
        // state; the date picker writes through setEditText.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int viewId = v.getId();
            if (viewId == R.id.lanveria_kefu_id_inform_type_value) {
                new InformTypeDialog(getActivity(), new InformTypeDialog.OnTypeSelectedListener() {
                    @Override
                    public void onTypeSelected(String type) {
                        Log.i("MenuFragment", "getType=" + type);
                        typeInput.getEidtText().setText(type);
                        refreshSubmitState();
                    }
                }).show();
            } else if (viewId == R.id.lanveria_kefu_inform_et_stolen_date) {
                DateTimePickerDialog timeDialog = new DateTimePickerDialog(getActivity(), new DateTimePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Date selectedDate) {
                        timeInput.setEditText(dateFormat.format(selectedDate));
                    }
                });
                timeDialog.show();
            }
        }
        return false;
    }

    @Override
    public boolean validate(int id, String value) {
        // In the time mode the time must parse with dateFormat and must not be later than now; a
        // parse failure rejects it.
        if (ModeUtils.isModeEnabled(getActivity())
                && (id == R.id.lanveria_kefu_id_inform_time_value)) {
            try {
                Date selectTime = dateFormat.parse(value);
                Date currentTime = new Date();
                if (currentTime.before(selectTime)) {
                    return false;
                }
            } catch (ParseException e) {
                return false;
            }
        }

        // For the id field, the current text of idInput, not the value argument, must parse as a
        // long, so "12a" or a number beyond the long range fails. Other field ids pass.
        if (id == R.id.lanveria_kefu_id_inform_id_value) {
            try {
                long last = Long.parseLong(idInput.getText());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked: a grant under 1099 opens the MediaStore picker, and a
        // grant under 99 runs the checked picker again. Denials do nothing.
        if (requestCode == 1099) { // android 10
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPickIntent();
            }
        } else if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPickWithPermission();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // InputListener callback from the id and time fields.
        refreshSubmitState();
    }
}
