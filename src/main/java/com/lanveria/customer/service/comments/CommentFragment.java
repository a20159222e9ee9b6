/*
 * Runs one of two pages of a feedback screen, chosen by the "position" argument: page 0 is a form
 * for contact, feedback type, description and an optional picture, and page 1 lists earlier
 * submissions with their replies. On the form, each edit goes through checkInputValid, which
 * decides whether the submit button is enabled and also saves the draft to ConfigPrefs;
 * initReadyViews restores that draft when the form is built. A picked image goes from
 * onActivityResult through handlePickedUri to uploadImage, which uploads the file, shows a
 * thumbnail and records the returned URL for submitAdvise. A successful submit clears the form and
 * the draft, sets the activity's ready flag and switches to page 1, whose page listener then
 * reloads the history through requestHistory and showComments.
 */
package com.lanveria.customer.service.comments;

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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.CommentHistoryAdapter;
import com.lanveria.customer.service.adapter.TabPagerAdapter;
import com.lanveria.customer.service.domain.AdviseDomain;
import com.lanveria.customer.service.domain.AdviseHistoryDomain;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ConfigPrefs;
import com.lanveria.customer.service.utils.FileLoader;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.ImageUtils;
import com.lanveria.customer.service.utils.MenuUnreadHelper;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈提交与历史记录页面
 */
public class CommentFragment extends Fragment implements View.OnTouchListener, LanveriaValiditedItemLayout.InputListener {
    private View rootLayout;
    private LanveriaValiditedItemLayout contactLayout, typeLayout;
    private EditText contentEdit;
    private Button submitButton;
    private RelativeLayout screenshotLayout, pictureLayout;
    private ImageButton pickPictureButton;
    private ImageView pictureView;
    /**
     * Page index read from the "position" argument in onCreate, before onCreateView uses it: 0
     * builds the feedback form and 1 builds the history list.
     */
    private int pagePosition = 0;
    private View readyView;
    private View responseView;
    private ExpandableListView expandableList = null;

    private CommentHistoryAdapter commentAdapter;
    private IMFileUploadHelper imageUploader;
    private AdviseDomain adviseRequest;

    /**
     * Server URLs of uploaded pictures, sent as advise_pics. setImageUrl replaces the contents, so
     * the list holds at most one entry. Only page 0 creates the list, so on the history page it
     * stays null and the URL setters do nothing.
     */
    private List<String> imageUrls = null;
    /**
     * Content URI strings of displayed thumbnails, saved in the draft as advise_tmp_pics so
     * initReadyViews can show them again; each call to showThumbnail that gets past opening the
     * stream appends one entry.
     */
    private List<String> tmpImageUrls = null;    //本地图片缓存

    /**
     * True when the configured contact mode is "email". The contact text is then stored as mail
     * and phone is left blank, both in the draft and on submit.
     */
    private boolean isEmailMode = false;
    private static final String EMAIL_PATTERN = "^[a-zA-Z0-9._%+-]+@(?!.*\\.\\..*)[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";
    /**
     * Matches exactly 11 digits whose first three are 13x, 15x, 17x or 18x. For example,
     * "13812345678" is "138" plus eight digits and matches, while "16812345678" and the 10-digit
     * "1381234567" do not.
     */
    private static final String PHONE_PATTERN = "^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$";

    /**
     * Shared by the submit button, the add-picture button and the thumbnail, so tapping a picture
     * that is already shown picks a replacement.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.lanveria_kefu_id_comment_submit) {    //意见信息提交
                submitAdvise();

            } else if (id == R.id.lanveria_kefu_id_pick_picture_btn_comment || id == R.id.lanveria_kefu_id_picture_show_comment) {        //图片选择

                // With permission control on, reading storage goes through PermissionUtils.
                // Otherwise pickPicture runs directly and each picker path handles permissions
                // itself.
                if (Constant.isPermissionControl) {
                    // The request code selects the follow-up in onRequestPermissionsResult: 1099
                    // opens the MediaStore picker on Android 10 or later, and 99 reruns
                    // startPickPicture.
                    int requestCode = PermissionUtils.isAndroid10OrLater() ? 1099 : 99;
                    PermissionUtils.requestPermissionFromFragment(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, CommentFragment.this, new StringCallback() {

                        @Override
                        public void onResponse(String response) {
                            Log.d("lanveria_kefu", "onResponse: " + response);
                            // "alreadyAgree" means the permission was already held, so the picker
                            // opens now. On Android 10 or later a fresh "agree" does nothing here,
                            // and the picker opens only when onRequestPermissionsResult sees a
                            // grant under code 1099.
                            if ("alreadyAgree".equals(response)) {
                                pickPicture();

                            } else if ("agree".equals(response)) {
                                if (!PermissionUtils.isAndroid10OrLater()) {
                                    startPickPicture();
                                }
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                        }
                    });

                } else {
                    pickPicture();
                }
            }
        }
    };


    /**
     * Only pageNum goes into the arguments, under "position", for onCreate to read back.
     */
    public static CommentFragment newInstance(int pageNum, int currentType, TabPagerAdapter tabPagerAdapter) {
        CommentFragment commentFragment = new CommentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", pageNum);
        commentFragment.setArguments(bundle);
        return commentFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MenuFragment", "onActivityResult ---------requestCode=" + requestCode);
        // Both picker paths start their activity with request code 99, so every image pick arrives
        // here. The layout switches to the picture view before the URI is processed, and
        // uploadImage switches it back if the file cannot be used.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            screenshotLayout.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.VISIBLE);

            if (null != data) {
                Uri selectedImage = data.getData();
                handlePickedUri(selectedImage);
                Log.d("MenuFragment", "onActivityResult ---------requestCode=" + requestCode + ";Uri: " + selectedImage);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On Android 10 or later the file is produced asynchronously by FileLoader. UriFileCallback
     * then posts ShowImageRunnable to the UI thread, which calls uploadImage. Older versions
     * resolve the file directly and upload at once.
     */
    private void handlePickedUri(Uri uri) {
        if (PermissionUtils.isAndroid10OrLater()) {
            FileLoader.load(getContext(), uri, new UriFileCallback(this, uri));
        } else {
            File imgFile = ImageUtils.getFileFromUri(getContext(), uri);
            uploadImage(uri, imgFile);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uploader is created before any view exists, because both the form's upload and
        // submit and the history page's requestHistory depend on it.
        imageUploader = new IMFileUploadHelper(getActivity());
        Bundle bundle = getArguments();
        // Assumes the arguments set by newInstance; a fragment created without them would fail
        // here on a null Bundle.
        pagePosition = bundle.getInt("position");
        isEmailMode = "email".equals(ConversationManager.getInstance().getConfig().getContactMode());
        Log.d("lanveria_kefu", "onCreate go in pagePosition=" + pagePosition);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("lanveria_kefu", "onCreateView go in pagePosition=" + pagePosition + ";this=" + this);
        // Each instance builds only one page. The form's lists are created only for position 0,
        // which is why setImageUrl and addTmpImageUrl check for null.
        switch (pagePosition) {
            case 0:
                imageUrls = new ArrayList<String>();
                tmpImageUrls = new ArrayList<String>();
                readyView = inflater.inflate(R.layout.lanveria_kefu_ready_comments, null);
                initReadyViews();
                return readyView;
            case 1:
                responseView = inflater.inflate(R.layout.lanveria_kefu_response_listview, null);
                initResponseView();
                return responseView;
            default:
                break;
        }
        // For any other position nothing has been inflated, so readyView is still null and the
        // fragment has no view.
        return readyView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant is judged only by grantResults[0], since a single permission is requested. An
        // empty result array, as after a cancelled dialog, opens no picker.
        if (requestCode == 1099) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFromMediaStore();
            }
        } else if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startPickPicture();
            }
        }
    }

    @Override
    public boolean validate(int viewId, String text) {
        // Registered on contactLayout as its InputListener. When Constant.isAbroad is set, any
        // contact text passes; otherwise the text must match the phone or the email pattern, in
        // either contact mode.
        if (viewId == R.id.bvitem_control_id) {  //填写联系方式
            boolean isRegionCodeValid = Constant.isAbroad || isPhoneValid(text) || isEmailValid(text);
            return isRegionCodeValid;

        } else if (viewId == R.id.lanveria_kefu_id_content_value) { //问题描述
            return isNotEmpty(text);
        }
        // Any other field id is accepted without checks.
        return true;
    }


    /**
     * Runs after a successful submit. Setting contentEdit to "" fires the text watcher, which
     * calls checkInputValid, and that call can write a new draft. Clearing the stored draft
     * therefore has to come last, or the submitted text would come back on the next visit.
     */
    private void clearState() {
        contentEdit.setText("");
        typeLayout.setEditText("");
        contactLayout.setEditText("");
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        pictureLayout.setVisibility(View.GONE);
        screenshotLayout.setVisibility(View.VISIBLE);
        imageUrls.clear();
        tmpImageUrls.clear();
        if (getActivity() != null) {
            Log.d("MenuFragment", "----------clearState comment history:");
            ConfigPrefs.setTmpCommentHistory(getActivity(), "");
        }
    }


    /**
     * Binds the form, wires its listeners, and then restores any draft saved by checkInputValid.
     * adviseRequest must exist before the restore step, because the final checkInputValid call
     * writes into it.
     */
    private void initReadyViews() {
        rootLayout = readyView.findViewById(R.id.lanveria_kefu_id_comment_layout);
        contactLayout = (LanveriaValiditedItemLayout) rootLayout.findViewById(R.id.bvitem_control_id);
        // When rememberFid is off, the contact row is hidden. checkInputValid still reads it, and
        // its empty text counts as acceptable.
        if (!isCommentEnabled()) {
            contactLayout.setVisibility(View.GONE);
        }
        typeLayout = (LanveriaValiditedItemLayout) rootLayout.findViewById(R.id.bvitem_type_id);
        contentEdit = (EditText) rootLayout.findViewById(R.id.lanveria_kefu_id_content_value);

        screenshotLayout = (RelativeLayout) readyView.findViewById(R.id.lanveria_kefu_id_screenshot_comment);
        pickPictureButton = (ImageButton) readyView.findViewById(R.id.lanveria_kefu_id_pick_picture_btn_comment);
        pictureLayout = (RelativeLayout) readyView.findViewById(R.id.lanveria_kefu_id_screenshot_picture_comment);
        pictureView = (ImageView) readyView.findViewById(R.id.lanveria_kefu_id_picture_show_comment);

        submitButton = (Button) readyView.findViewById(R.id.lanveria_kefu_id_comment_submit);
        // The button starts disabled. Only checkInputValid, run from the watchers or the restore
        // step, enables it.
        submitButton.setEnabled(false);

        contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        if (isEmailMode) {//用邮箱填写的
            contactLayout.setTipText(getString(R.string.lanveria_kefu_comment_email_tips));
            contactLayout.setErrorText(getString(R.string.lanveria_kefu_input_error_phone));
            contactLayout.setEditTextHint(getString(R.string.lanveria_kefu_commemnt_email_hints));
        }

        contactLayout.setInputListener(this);
        // The type field is set through a picker dialog opened in onTouch, not by typing. Its
        // changes reach updateSubmitState from that dialog's callback.
        typeLayout.getEidtText().setOnTouchListener(this);
        pickPictureButton.setOnClickListener(clickListener);
        pictureView.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change to the description, so each keystroke both updates the
                // button and saves the draft as a side effect of checkInputValid.
                if (checkInputValid()) {
                    submitButton.setEnabled(true);
                    submitButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
                }

            }
        });

        adviseRequest = new AdviseDomain();
        // The draft is the string checkInputValid stores from adviseRequest.toString(), parsed
        // here as a JSON object. Missing keys fall back to optString's empty string and optInt's
        // 0.
        String commentHistory = ConfigPrefs.getTmpCommentHistory(getActivity());
        Log.d("MenuFragment", "----------reset value is history:" + commentHistory);
        if (!TextUtils.isEmpty(commentHistory)) {
            try {
                JSONObject historyJson = new JSONObject(commentHistory);
                String commentContent = historyJson.optString("content");
                String contactPhone = historyJson.optString("phone");
                int commentType = historyJson.optInt("advise_type");
                String email = historyJson.optString("mail");
                // Only the field that matches the current contact mode is restored, so a draft
                // saved in the other mode leaves the contact empty.
                contactLayout.setEditText(isEmailMode ? email : contactPhone);
                String picsString = historyJson.optString("advise_pics");
                // Uploaded URLs go through setImageUrl, so only the last one in the array is kept.
                if (!TextUtils.isEmpty(picsString)) {
                    JSONArray pics = new JSONArray(picsString);
                    for (int i = 0; i < pics.length(); i++) {
                        setImageUrl(pics.getString(i));
                    }
                }
                String tmpSdcardString = historyJson.optString("advise_tmp_pics");


                // The EXCEPTION type's label is shown as a hint only, so the type field's text
                // stays empty. Any other type is restored as real text.
                CommentType typeEnum = CommentType.fromValue(commentType);
                if (typeEnum == CommentType.EXCEPTION) {
                    typeLayout.getEidtText().setHint(typeEnum.toString());
                } else {
                    typeLayout.setEditText(typeEnum.toString());
                }

                contentEdit.setText(commentContent);

                //展示图片
                if (!TextUtils.isEmpty(tmpSdcardString)) {
                    // Each stored content URI is resolved back to a file. An existing file gets
                    // its thumbnail again, and showThumbnail re-adds the URI to tmpImageUrls.
                    JSONArray tmpSdcardPath = new JSONArray(tmpSdcardString);

                    int tmpSdcardPathSize = tmpSdcardPath.length();
                    screenshotLayout.setVisibility(View.GONE);
                    pictureLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < tmpSdcardPathSize; i++) {
                        String path = tmpSdcardPath.getString(i);

                        Uri realUri = Uri.parse(path);
                        File imageFile = ImageUtils.getFileFromUri(getContext(), realUri);
                        if (imageFile != null && imageFile.exists()) {
                            showThumbnail(realUri, imageFile);
                        } else {
                            // Nothing in the loop switches back to the picture view, so one
                            // missing file leaves the add-picture button shown, even if other
                            // entries were loaded.
                            screenshotLayout.setVisibility(View.VISIBLE);
                            pictureLayout.setVisibility(View.GONE);
                        }

                    }

                } else {
                    screenshotLayout.setVisibility(View.VISIBLE);
                    pictureLayout.setVisibility(View.GONE);
                }

                // Re-evaluates the button for the restored values; this call also saves the draft
                // again.
                if (checkInputValid()) {
                    submitButton.setEnabled(true);
                    submitButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
                }


            } catch (Exception e) {
                // Any JSON or view failure during restore leaves the form in its no-picture state
                // and keeps whatever fields were already set.
                screenshotLayout.setVisibility(View.VISIBLE);
                pictureLayout.setVisibility(View.GONE);

                Log.d("MenuFragment", "----------reset value is error:" + e.getMessage());
            }
        }
    }

    /**
     * Builds the history list with an empty adapter, loads the first page of history with isNotify
     * false so the activity badge shows the unread count, and reloads later when page 1 is
     * selected after a submit.
     */
    private void initResponseView() {

        expandableList = (ExpandableListView) responseView
                .findViewById(R.id.lanveria_kefu_id_inform_listview);
        expandableList.setEmptyView(responseView.findViewById(R.id.layout_show_upfloor));
        expandableList.setGroupIndicator(null);
        commentAdapter = new CommentHistoryAdapter(this, null, null, (LanveriaKefuCommentsActivity) getActivity(),
                isEmailMode);
        expandableList.setAdapter(commentAdapter);
        // The ready flag is set by submitAdvise on success. Reloading only when it is set avoids a
        // network call on every swipe back to this page, and clearing it keeps one reload per
        // submit.
        requestHistory(false);
        ((BaseComponentActivity) getActivity()).addPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int currentPosition) {
                // The badge is reset whenever page 1 is selected, whether or not a reload happens.
                if (currentPosition == 1) {
                    if (((BaseComponentActivity) getActivity()).isReady()) {
                        requestHistory(true);
                        ((BaseComponentActivity) getActivity()).setReady(false);
                    }
                    ((BaseComponentActivity) getActivity()).updateBadge(0);
                }
            }
        });

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Each group has exactly one child, built in showComments, so child 0 holds the
                // reply details for that submission.
                ExpandedChildEntity childEn = (ExpandedChildEntity) commentAdapter.getChild(groupPosition, 0);
                ExpandedParentEntity parentEn = (ExpandedParentEntity) commentAdapter.getGroup(groupPosition);

                // Only the first expansion of an unread item marks it read. The reply count passed
                // along is 0 when the item has no extra replies.
                if (parentEn.isUnreadable()) {
                    parentEn.setUnreadable(false);
                    int size = 0;
                    if (childEn.getAddtionalDomain() != null) {
                        size = childEn.getAddtionalDomain().size();
                    }

                    ((LanveriaKefuCommentsActivity) getActivity()).getChatManager().markAsRead(MenuUnreadHelper.MenuType.COMMENT, childEn.getShowNum(), childEn.getShowCallBack(), size);
                    commentAdapter.notifyDataSetChanged();
                }
                // Returning false lets ExpandableListView expand or collapse the group as usual.
                return false;
            }
        });
    }

    /**
     * Returns the config's rememberFid flag, which decides whether the contact row is shown at
     * all.
     */
    private boolean isCommentEnabled() {
        return ConversationManager.getInstance().getConfig().rememberFid();
    }

    /**
     * InputListener callback from contactLayout, so contact edits re-run the same check as
     * description edits.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateSubmitState();
    }

    /**
     * Single place that turns checkInputValid's result into the button's enabled state and
     * background. It is used by the type picker, a finished upload and the contact listener.
     */
    public void updateSubmitState() {
        if (checkInputValid()) {
            submitButton.setEnabled(true);
            submitButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        }
    }

    /**
     * On Android 10 or later the MediaStore picker opens without a permission check here. Older
     * versions go through startPickPicture's check first.
     */
    private void pickPicture() {
        if (PermissionUtils.isAndroid10OrLater()) {
            pickFromMediaStore();
        } else {
            startPickPicture();
        }
    }

    private boolean isNotEmpty(String contacts) {
        return !TextUtils.isEmpty(contacts);
    }

    private void startPickPicture() {
        // When the permission is not held, no picker opens here. A grant reported later under code
        // 99 reaches this method again through onRequestPermissionsResult.
        boolean checkPermissionRet = PermissionUtils.checkPermissionFromFragment(getActivity(), this, Manifest.permission.READ_EXTERNAL_STORAGE, 99, true);
        Log.d("lanveria_kefu", "showPicture , checkPermissionRet: " + checkPermissionRet);
        if (checkPermissionRet) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Skips the launch when no installed app handles ACTION_PICK for images, instead of
            // letting startActivityForResult throw.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, 99);
            }
        }
    }

    /**
     * Targets the external images collection directly. The result still comes back under code 99
     * and goes through the same onActivityResult path.
     */
    private void pickFromMediaStore() {
        Log.d("lanveria_kefu", "showPictureForQ ");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        startActivityForResult(intent, 99);

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int id = v.getId();
        // Opens the type picker on finger-up over the type field. The chosen label is written into
        // the field, and updateSubmitState runs at once.
        if (action == MotionEvent.ACTION_UP && id == R.id.lanveria_kefu_id_comment_type_value) {
            new CommentTypePickerDialog(getActivity(),
                    new CommentTypePickerDialog.OnTypeSelectedListener() {
                        @Override
                        public void onTypeSelected(String type) {
                            Log.i("MenuFragment", "getType=" + type);
                            typeLayout.getEidtText().setText(type);
                            updateSubmitState();
                        }
                    }).show();
            // Returning false in both branches leaves normal touch handling, such as focus, to the
            // EditText.
            return false;
        }
        return false;
    }

    private void submitAdvise() {
        // Builds a fresh request from the current fields instead of reusing the draft held in the
        // adviseRequest field. The unused contact slot is sent as "".
        AdviseDomain adviseRequest = new AdviseDomain();
        adviseRequest.setContent(contentEdit.getText().toString().trim());
        // The label shown in the type field is turned back into its numeric value through
        // CommentType.fromLabel.
        adviseRequest.setAdviseType(CommentType.fromLabel(typeLayout.getEidtText().getText().toString()).getValue());
        if (isEmailMode) {
            adviseRequest.setMail(contactLayout.getText().toString().trim());
            adviseRequest.setPhone("");
        } else {
            adviseRequest.setPhone(contactLayout.getText().toString().trim());
            adviseRequest.setMail("");
        }
        // Only server URLs from finished uploads are sent. Local content URIs in tmpImageUrls stay
        // in the draft only.
        adviseRequest.setAdvisePics(new JSONArray(imageUrls).toString());


        // The dialog is not cancelable, so it blocks the screen until onResponse or onError
        // dismisses it.
        final ProgressDialog dialog =
                ProgressDialog.show(getActivity(), "", getString(R.string.lanveria_kefu_submiting), true, false);
        imageUploader.submitAdvise(adviseRequest, new StringCallback() {

            @Override
            public void onResponse(String response) {
                Log.d("MenuFragment", "submitUserAdvise onResponse:" + response);
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject resJson = new JSONObject(response);
                    int status = resJson.optInt("code", -1);
                    String desc = resJson.optString("desc", "");
                    // Success is code 0 in the JSON reply. Setting ready and switching to page 1
                    // makes that page's listener reload the history with the new entry.
                    if (status == 0) {
                        Log.d("MenuFragment", "submitUserAdvise success desc=" + desc);
                        dialog.dismiss();
                        clearState();
                        ((BaseComponentActivity) getActivity()).setReady(true);
                        ((BaseComponentActivity) getActivity()).setCurrentPage(1);

                    } else {
                        // Any other code, or a reply that is not JSON, goes through the same path
                        // as a network failure: the dialog is dismissed and a failure toast is
                        // shown.
                        onError(null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(null, null);
                }

            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d("MenuFragment", "submitUserAdvise onError:" + e);
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.lanveria_kefu_submit_complain_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }, getActivity());
    }

    /**
     * Validates the form and saves the draft in one pass. Example: empty contact, a chosen type
     * and description "abc" gives true, since an empty contact is accepted; contact "123" with the
     * same fields gives false, but the draft is still saved.
     */
    private boolean checkInputValid() {
        boolean isValid = true;
        // Records whether any field contributed a value. Because an empty contact also sets it, in
        // practice the draft is saved on every call.
        boolean isStoreHistory = false;
        // 联系方式为空或校验通过时都记录
        if (TextUtils.isEmpty(contactLayout.getText()) || contactLayout.isValid()) {
            if (isEmailMode) {
                adviseRequest.setMail(contactLayout.getText().toString().trim());
            } else {
                adviseRequest.setPhone(contactLayout.getText().toString().trim());
            }

            isStoreHistory = true;
        } else {
            isValid = false;
        }

        // The type field's own validity decides this check; this class does not register a
        // listener on it.
        if (typeLayout.isValid()) {
            adviseRequest.setAdviseType(CommentType.fromLabel(typeLayout.getEidtText().getText().toString()).getValue());
            isStoreHistory = true;
        } else {
            isValid = false;
        }

        if (!TextUtils.isEmpty(contentEdit.getText())) {
            adviseRequest.setContent(contentEdit.getText().toString().trim());
            isStoreHistory = true;
        } else {
            isValid = false;
        }

        // The picture view being visible is what marks a picture as attached. Both the local URIs
        // and the uploaded URLs are then saved.
        if (pictureLayout.getVisibility() == View.VISIBLE) {
            adviseRequest.setAdviseTmpPics(new JSONArray(tmpImageUrls).toString());
            adviseRequest.setAdvisePics(new JSONArray(imageUrls).toString());
            isStoreHistory = true;
        }

        // The draft goes to ConfigPrefs as adviseRequest.toString(), and initReadyViews parses it
        // back. It is skipped once the fragment is detached.
        if (isStoreHistory && getActivity() != null) {
            ConfigPrefs.setTmpCommentHistory(getActivity(), adviseRequest.toString());
        }

        return isValid;
    }

    final void uploadImage(final Uri uri, final File file) {
        // Without an existing file or an uploader, the add-picture button is shown again and nothing
        // is sent.
        if (file == null || !file.exists() || imageUploader == null) {
            Picasso.with(getActivity()).load(R.drawable.lanveria_kefu_panel_pic_icon).into(pictureView);
            screenshotLayout.setVisibility(View.VISIBLE);
            pictureLayout.setVisibility(View.GONE);
            return;
        }

        // The dialog is shown before the request starts and dismissed on every response path, so
        // the user cannot pick a second image during an upload.
        final ProgressDialog dialog =
                ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.lanveria_kefu_submiting), true, false);

        imageUploader.uploadAvatarImage(file, new StringCallback() {

            @Override
            public void onResponse(String response) {
                Log.e("MenuFragment", "uploadAppointImage onResponse:" + response);
                if (getActivity() == null) {
                    Log.d("MenuFragment", "------------uploadInformPicture activity is null");
                    return;
                }

                dialog.dismiss();
                try {
                    JSONObject resJson = new JSONObject(response);
                    int status = resJson.optInt("code", -1);

                    final String filename = resJson.optString("file");

                    // A successful upload needs code 0 and a non-empty "file" value. The stored
                    // URL is Constant.FILE_UPLOAD_HOST followed directly by that value, with no
                    // separator added.
                    if (status == 0) {
                        Log.d("MenuFragment", "uploadAppointImage onResponse desc:" + resJson.optString("desc") + ";fileShortPath=  " + Constant.FILE_UPLOAD_HOST + filename);
                        if (!TextUtils.isEmpty(filename)) {
                            String fileShortPath = Constant.FILE_UPLOAD_HOST + filename;
                            onImageUploaded(fileShortPath);
                            setImageUrl(fileShortPath);
                            // Re-running the check saves the draft again, now including the
                            // uploaded URL, because the picture view is visible at this point.
                            updateSubmitState();
                        } else {
                            Log.e("MenuFragment", "uploadAppointImage filename is empty:");
                            onError(null, null);
                        }

                    } else {
                        Log.e("MenuFragment", "uploadAppointImage return code :" + status);
                        onError(null, null);
                    }

                } catch (JSONException e) {
                    Log.e("MenuFragment", "uploadAppointImage onError:" + e.getMessage());
                    onError(null, null);
                }

            }

            @Override
            public void onError(Call call, Exception e) {
                Log.e("MenuFragment", "uploadAppointImage onError:" + e);
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                String uploadFailedString = getActivity().getResources().getString(R.string.lanveria_kefu_inform_upload_picture_failed);
                Toast.makeText(getActivity(), uploadFailedString, Toast.LENGTH_SHORT).show();
                // After a failed upload the add-picture button is shown again, but the thumbnail
                // and its tmpImageUrls entry from showThumbnail are kept.
                screenshotLayout.setVisibility(View.VISIBLE);
                pictureLayout.setVisibility(View.GONE);
            }
        });

        // The thumbnail is shown as soon as the upload has started, without waiting for the
        // server's reply.
        showThumbnail(uri, file);
    }

    /**
     * Two reads: a bounds-only decode of the content stream gives the pixel size without loading
     * the bitmap, and Picasso then loads the same URI resized and rotated. Only a missing URI is
     * caught, and the stream is always closed.
     */
    public void showThumbnail(Uri uri, File file) {
        InputStream fs = null;
        try {
            fs = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fs, null, opt);
            // Sample size for a 300x300 target. If it came back as 4, a 1200x1600 image would be
            // resized to 300x400.
            int inSampleSize = ImageUtils.calculateInSampleSize(opt, 300, 300);

            // The rotation comes from the file's own path, which is why showThumbnail needs the
            // File as well as the URI.
            int degree = ImageUtils.readPictureDegree(file.getAbsolutePath());
            Picasso.with(getActivity()).load(uri)
                    .placeholder(R.drawable.lanveria_kefu_panel_pic_icon)
                    .resize(opt.outWidth / inSampleSize, opt.outHeight / inSampleSize).rotate(degree)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(pictureView);

            // The hook runs before the URI is recorded in tmpImageUrls, so the list does not yet
            // contain the URI during the hook.
            onImageShown(uri.toString());

            addTmpImageUrl(uri.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called by uploadImage with the full uploaded URL before setImageUrl stores it; it does
     * nothing in this class.
     */
    public void onImageUploaded(String path) {

    }

    /**
     * Called by showThumbnail with the content URI string after the load is queued; it does
     * nothing in this class.
     */
    public void onImageShown(String path) {

    }

    /**
     * Replaces rather than appends, so a second upload discards the first URL. Null or empty URLs
     * are ignored.
     */
    public void setImageUrl(String url) {
        if (imageUrls != null && !TextUtils.isEmpty(url)) {
            imageUrls.clear();
            imageUrls.add(url);
        }
    }

    /**
     * Appends, so restoring a draft and then picking another image keeps both URIs in the draft.
     */
    public void addTmpImageUrl(String url) {
        if (tmpImageUrls != null && !TextUtils.isEmpty(url)) {
            tmpImageUrls.add(url);
        }
    }

    /**
     * Maps each history record to one group entry (message, date, unread flag) and one child entry
     * (contact, type, replies), keeping positions aligned so child i belongs to group i. The
     * adapter's data is then replaced in list order.
     */
    public void showComments(List<AdviseHistoryDomain> dtList) {

        List<ExpandedParentEntity> commentParents = new ArrayList<ExpandedParentEntity>();
        List<ExpandedChildEntity> commentChilds = new ArrayList<ExpandedChildEntity>();

        for (AdviseHistoryDomain actModel : dtList) {
            ExpandedParentEntity ep = new ExpandedParentEntity();
            ExpandedChildEntity cd = new ExpandedChildEntity();
            ep.setMsg(actModel.getContent());
            cd.setShowEmail(actModel.getMail());
            cd.setShowNum(actModel.getId() + "");
            cd.setShowContent(actModel.getContent());
            cd.setShowPhoneNum(actModel.getPhone());
            cd.setShowType(actModel.getAdviseType());
            cd.setAddtionalDomain(actModel.getReplies());

            // An empty "reply" shows a placeholder chosen by Constant.DEFAULT_KEFU_REPLY_TYPE:
            // value 1 or 2 selects a fixed text, and any other value uses the string resource.
            String lastReply = actModel.getReply();
            if (TextUtils.isEmpty(lastReply)) {
                int replyType = Constant.DEFAULT_KEFU_REPLY_TYPE;
                if (replyType == 1) {
                    cd.setShowCallBack("客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，也可以前往Facebook聯繫小編處理（Fb搜索開心鬥一番）");
                } else if (replyType == 2) {
                    cd.setShowCallBack("客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，您可以在9：30到18：30聯繫在線客服，或聯繫粉絲頁管理員反饋此問題");
                } else {
                    cd.setShowCallBack(getString(R.string.lanveria_kefy_mqtt_menu_replay_default));
                }
            } else {
                cd.setShowCallBack(lastReply);
            }

            String date = actModel.getClock() + "";
            if (!TextUtils.isEmpty(date)) {
                ep.setDate(actModel.getClock());
            }

            // This flag, computed in requestHistory through isUnread, is what onGroupClick checks
            // before marking the item read.
            ep.setUnreadable(actModel.isUnread());

            commentParents.add(ep);
            commentChilds.add(cd);
        }
        commentAdapter.updateData(commentParents, commentChilds, false);

    }

    /**
     * Fetches the history with arguments 0 and 50. isNotify is false for the first load, which
     * updates the activity badge, and true for reloads after a submit, which refresh the list
     * instead.
     */
    public void requestHistory(final boolean isNotify) {

        imageUploader.obtainUserAdviceHistory(0, 50, new StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.d("MenuFragment", "obtainUserAdviceHistroy success isNotify=" + isNotify + ";data=" + response);
                if (getActivity() == null) {
                    Log.d("MenuFragment", "------------requireData activity is null");
                    return;
                }
                // Per-submission reply data collected for countUnread: one map per item, keyed by
                // (id, reply), plus each id's count of extra replies, which is 0 when there are
                // none.
                List<Map<Pair<Integer, String>, Boolean>> unreadLastReplies = new ArrayList<Map<Pair<Integer, String>, Boolean>>();
                Map<Integer, Integer> unreadReplies = new HashMap<Integer, Integer>();
                try {
                    if (TextUtils.isEmpty(response)) {
                        return;
                    }

                    JSONObject resJson = new JSONObject(response);
                    int status = resJson.optInt("code", -1);
                    if (status != 0) {
                        return;
                    }

                    JSONArray data = resJson.optJSONArray("data");
                    if (data == null) {
                        return;
                    }

                    if (getActivity() == null) {
                        return;
                    }
                    // The adapter is cleared before the length check, so an empty "data" array
                    // empties the list and returns without touching the badge.
                    commentAdapter.clear();
                    Log.d("MenuFragment", "obtainUserAdviceHistroy lastCount : data.length()：" + data.length());
                    final int lastCount = data.length();

                    if (lastCount <= 0) {
                        return;
                    }

                    List<AdviseHistoryDomain> adviseList = new LinkedList<AdviseHistoryDomain>();
                    for (int i = 0; i < lastCount; i++) {
                        try {
                            JSONObject json = data.optJSONObject(i);
                            String clientId = json.optString("client_id");
                            String appGid = json.optString("gid");
                            String kefuId = json.optString("gid");
                            int id = json.optInt("id");
                            String content = json.optString("content");
                            long clock = json.optLong("clock");
                            String callback = json.optString("reply");
                            String email = json.optString("mail");
                            String phone = json.optString("phone");
                            int adviseType = json.optInt("advise_type");

                            AdviseHistoryDomain adviseHistoryDomain;
                            JSONArray additionalJson = json.optJSONArray("replies");
                            int addSize = 0;
                            List additionalList = null;

                            // The default map holds only (id, latest reply) marked false. When
                            // extra replies exist, buildReplyMap's result replaces it and the id's
                            // count becomes their number.
                            Map<Pair<Integer, String>, Boolean> adviseMap = new HashMap<Pair<Integer, String>, Boolean>();
                            adviseMap.put(new Pair<Integer, String>(id, callback), false);
                            unreadReplies.put(id, 0);
                            if (additionalJson != null) {
                                addSize = additionalJson.length();

                                Log.d("MenuFragment", "obtainUserAdviceHistroy getAddtionReply : repliesNums：" + addSize);
                                if (addSize > 0) {
                                    additionalList = ((LanveriaKefuCommentsActivity) getActivity()).getChatManager()
                                            .parseReplies(addSize, additionalJson, false);
                                    adviseMap = ((LanveriaKefuCommentsActivity) getActivity()).getChatManager()
                                            .buildReplyMap(addSize, additionalList);
                                    Log.d("MenuFragment", "get lastReply: " + callback);
                                    unreadReplies.put(id, addSize);
                                }
                            }
                            unreadLastReplies.add(adviseMap);

                            // Unread state is decided per item by the chat manager from the id,
                            // the latest reply, the reply map and the reply count.
                            boolean unreadable = ((LanveriaKefuCommentsActivity) getActivity()).getChatManager()
                                    .isUnread(MenuUnreadHelper.MenuType.COMMENT, String.valueOf(id), callback, adviseMap, addSize);
                            adviseHistoryDomain = new AdviseHistoryDomain.AdviseHistoryDomainBuilder(
                                    appGid, clientId, kefuId).id(id).content(content).clock(clock)
                                    .mail(email).phone(phone).reply(callback).unread(unreadable)
                                    .adviseType(CommentType.fromValue(adviseType).toString()).replies(additionalList).build();
                            adviseList.add(adviseHistoryDomain);
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                    }

                    // The badge count covers every entry that reached its map, including ones that
                    // later failed to build a history record.
                    int unreadableNums = ((LanveriaKefuCommentsActivity) getActivity()).getChatManager()
                            .countUnread(MenuUnreadHelper.MenuType.COMMENT, unreadLastReplies, unreadReplies);

                    // Sorts by id in descending order, so newer submissions come first, assuming
                    // ids grow over time. For example, ids 3, 7, 5 become 7, 5, 3.
                    Collections.sort(adviseList, new Comparator<AdviseHistoryDomain>() {

                        @Override
                        public int compare(AdviseHistoryDomain lhs, AdviseHistoryDomain rhs) {
                            Integer lhsInt = lhs.getId();
                            Integer rhsInt = rhs.getId();
                            return rhsInt.compareTo(lhsInt);
                        }
                    });
                    if (adviseList.size() == 0) {
                        Log.d("MenuFragment", "--------obtainComment history size is zero");
                        return;
                    }

                    Log.d("MenuFragment", " data.length()：" + data.length() + ";unreadadbleNums=" + unreadableNums);
                    // The badge is updated only on the first load. Reloads skip it because
                    // onPageSelected already set the badge to 0.
                    if (!isNotify) {
                        ((LanveriaKefuCommentsActivity) getActivity()).updateBadge(unreadableNums);
                    } else {
                        commentAdapter.notifyDataSetChanged();
                    }
                    showComments(adviseList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.e("MenuFragment", "obtainUserAdviceHistroy failed.");
                e.printStackTrace();
            }
        });
    }

    public boolean isEmailValid(String currentContact) {

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(currentContact);
        return matcher.matches();
    }

    public boolean isPhoneValid(String currentContact) {
        Pattern pattern = Pattern.compile(PHONE_PATTERN);
        Matcher matcher = pattern.matcher(currentContact);
        return matcher.matches();
    }

}
