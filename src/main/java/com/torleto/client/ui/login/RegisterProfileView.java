/*
 * Runs the profile step of registration: avatar, sex, birthday and city. bindData inflates the
 * layout, fills the widgets from the group's groupModel, attaches a one-time tips bubble next to
 * the avatar and wires the clicks. The avatar comes back from ImageSelectGridActivity under
 * request 170 and result code 1004, and must be at least 500 pixels on each side. The city comes
 * back from CitySelect under request 181 and RESULT_OK. Both results are written straight into
 * groupModel. Next checks all four fields, stores sex and birthday, and moves the group to step 2.
 */
package com.torleto.client.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.tools.DateTimePicker;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.activity.UiRegisiterGroup;
import com.torleto.client.ui.activity.util.CitySelect;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.UserSexChangeGroup;
import com.torleto.client.widget.wheelpick.WheelDatePicker;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

import java.util.ArrayList;

/**
 * 注册 个人资料界面
 */
public class RegisterProfileView extends BaseDialogPresenter {

    private CircleImageView avatarView;
    private UserSexChangeGroup sexGroup;
    private TextView cityText;
    private TextView birthdayText;
    private TextView nextButton;

    private RelativeLayout cityLayout;
    private RelativeLayout birthdayLayout;

    private TipsBubbleLayout tipsBubble;

    private WheelDatePicker datePicker;

    /**
     * Created on the first avatar tap and shared with the picker through its instance id.
     * onActivityResult reads the picked images back through this session.
     */
    private ImageSelectSession imageSession;
    /**
     * Created with room for one image at the same time as imageSession. The first entry is the
     * only one used.
     */
    private ArrayList<MediaRequest> selectedImages;

    /**
     * Filled from the last successful city result and sent back as the "idPath" extra the next
     * time the city picker opens.
     */
    private ArrayList<String> cityIdPath = null;

    public RegisterProfileView(UiRegisiterGroup group) {
        super(group);
    }

    @Override
    public BaseActivity getBaseActivity() {
        return getGroup();
    }

    @Override
    public SuperActivity getActivity() {
        return getGroup();
    }

    public UiRegisiterGroup getGroup() { return (UiRegisiterGroup)super.getBaseActivity(); }

    @Override
    public void bindData(Object dataObj) {
        inflateLayout(R.layout.view_user_register_replenish);
        initViews();
        initData();
        bindClicks();
    }

    /**
     * Makes resume request storage, camera and phone-state permissions only once per instance,
     * after a one-second delay.
     */
    boolean permissionRequested = false;

    @Override
    public void resume() {
        if (!permissionRequested) {
            PermissionManager.from(getGroup()).withStorage().withCamera().withPhoneState()
                    .requestDelayed(1000L);
            permissionRequested = true;
        }

    }

    private void initViews() {
        nextButton = (TextView) findView(R.id.tv_next);

        birthdayLayout = (RelativeLayout) findView(R.id.rl_birthday);
        birthdayText = (TextView) findView(R.id.tv_pick_birthday);

        cityLayout = (RelativeLayout) findView(R.id.rl_city);
        cityText = (TextView) findView(R.id.tv_pick_city);

        avatarView = (CircleImageView) findView(R.id.iv_user_icon);
        sexGroup = (UserSexChangeGroup) findView(R.id.rg_gender);
        sexGroup.setCanCancel(false);

        tipsBubble = (TipsBubbleLayout) findView(R.id.tips_buble);
    }

    private void initData() {
        // The birthday picker is created on each bindData, and a tap on the birthday row opens it
        // on birthdayText.
        datePicker = DateTimePicker.createBirthdayPicker(getGroup());
        if (!StringUtils.isEmptySafe(getGroup().groupModel.avatarUrl)) {
            ImageLoaderUtil.loadWithType((Context) getGroup(), -1, (ImageView) avatarView, (Object) getGroup().groupModel.avatarUrl);
        }
        // Only sex values 1 and 2 preselect the widget. Any other value leaves it as the layout
        // set it.
        if(getGroup().groupModel.sex == 1) {
            sexGroup.setSexType(1);
        } else if (getGroup().groupModel.sex == 2) {
            sexGroup.setSexType(2);
        }
        // The stored city name is shown only when a positive city id is present.
        if (getGroup().groupModel.cityId > 0) {
            cityText.setText(getGroup().groupModel.cityName);
        }
        if (!StringUtils.isEmptySafe(getGroup().groupModel.birthday)) {
            birthdayText.setText(getGroup().groupModel.birthday);
        }

        // 设置头像提示气泡
        avatarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs =  avatarView.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
                // If the bubble is already showing, it is not configured or shown again.
                if(tipsBubble.getVisibility() == View.VISIBLE) {
                    return;
                }
                tipsBubble.setIsLRShow(true);
                tipsBubble.setOtherWH(46);
                tipsBubble.setAnimType(2);
                tipsBubble.setTextSize(12);
                tipsBubble.setTextColor(R.color.DCPinkColor);
                tipsBubble.setTextContent(UiUtils.getString(R.string.reg_header_tips_bubble_hint));
                tipsBubble.setBgColor(R.color.DCCellTextColor);
                tipsBubble.showAt(avatarView);
            }
        });

    }

    private void bindClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.tv_next) {
                    if (validateInput()) {
                        submitProfile();  // 下一步
                    }
                } else if (id == R.id.rl_birthday) {
                    if (datePicker != null) {
                        datePicker.showPicker(birthdayText);
                    }
                } else if (id == R.id.rl_city) {
                    openCitySelect();
                } else if (id == R.id.iv_user_icon) {
                    openImageSelect();
                }
            }
        };

        nextButton.setOnClickListener(clickListener);
        avatarView.setOnClickListener(clickListener);
        cityLayout.setOnClickListener(clickListener);
        birthdayLayout.setOnClickListener(clickListener);
    }

    /**
     * The avatar is checked in groupModel, which the image result or a prefilled URL fills. Sex is
     * read from the widget. Birthday and city are read from their labels and refused when empty or
     * still equal to the placeholder tip, so the city check depends on the label and not on
     * cityId.
     */
    public boolean validateInput() {
        if(StringUtils.isEmptySafe(getGroup().groupModel.avatarUrl)) {
            DialogHelper.showTipById(getGroup(), R.string.user_register_input_header_tip);
            return false;
        } else if (sexGroup.getSexType() <= 0) {
            DialogHelper.showTipById(getGroup(), R.string.user_register_input_gender_tip);
            return false;
        } else if (birthdayText.getText().toString().trim().isEmpty() || birthdayText.getText().toString().trim().equals(UiUtils.getString(R.string.user_register_input_birthday_tip))) {
            DialogHelper.showTipById(getGroup(), R.string.user_register_input_birthday_tip);
            return false;
        } else if (cityText.getText().toString().trim().isEmpty() || cityText.getText().toString().trim().equals(UiUtils.getString(R.string.user_register_input_city_tip))) {
            DialogHelper.showTipById(getGroup(), R.string.user_register_input_city_tip);
            return false;
        }
        return true;
    }

    private void openCitySelect() {
        Intent sender = new Intent();
        // A path kept from an earlier pick is sent back to the picker. The result is handled in
        // onActivityResult under request 181.
        if (cityIdPath != null) {
            sender.putStringArrayListExtra("idPath", cityIdPath);
        }
        sender.putExtra("path", 2);
        ViewNavigator.getInstance().startClassForResult(CitySelect.class, getGroup(),sender,
                181);
    }


    /**
     * cityId is not written here because onActivityResult already stored it. The birthday is taken
     * as the text the picker put on the label.
     */
    private void submitProfile() {
        getGroup().groupModel.sex = sexGroup.getSexType();
        getGroup().groupModel.birthday = birthdayText.getText().toString();
        getGroup().goToStep(2);
    }

    private void openImageSelect() {
        // The first tap creates the session. Later taps clear any earlier selection, so each pick
        // starts empty and position 0 always holds the new image.
        if (imageSession == null) {
            imageSession = ImageSelectHelper.createSession();
            selectedImages = new ArrayList<>(1);
        } else if (imageSession.getSelectedCount() > 0) {
            imageSession.clearSelection();
            selectedImages.clear();
        }

        Intent intent = new Intent(getGroup(), ImageSelectGridActivity.class);
        intent.putExtra("pick_instance_id", imageSession.getInstanceId());

        // The request code 170 is matched in onActivityResult together with result code 1004.
        getGroup().startActivityForResult(intent, 170);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The image branch is keyed on result code 1004 and is tested before RESULT_OK. Both
        // handled branches return without calling super, and only other result codes reach it.
        if (resultCode == 1004) {
            // 图片选择返回
            if (data != null && requestCode == 170) {
                // collectResult fills selectedImages from the session. Only a true return and a
                // non-empty list lead to an update.
                if (ImageSelectHelper.collectResult(selectedImages, imageSession)) {
                    if (selectedImages.size() > 0) {
                        // Either side under 500 pixels refuses the image; for example 800 by 400
                        // fails on height, while the earlier avatar stays in place.
                        if (selectedImages.get(0).width < 500 || selectedImages.get(0).height < 500) {
                            DialogHelper.showTipById(getContext(), R.string.image_select_err);
                            return;
                        }
                        getGroup().groupModel.avatarUrl = selectedImages.get(0).localPath;
                        ImageLoaderUtil.loadWithType((Context) getGroup(), -1, (ImageView) avatarView, (Object) selectedImages.get(0).localPath);
                    }
                }
            }
            return;
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 181) {
                if (data != null) {
                    long cityId = data.getLongExtra("id", 0L);
                    String cityName = data.getStringExtra("city");
                    // The city is accepted only with a name and a positive id. The returned id
                    // path is kept for the next time the picker opens.
                    if (cityName != null && cityId > 0) {
                        getGroup().groupModel.cityId = cityId;
                        cityText.setText(cityName);
                        cityIdPath = data.getStringArrayListExtra("idPath");
                    }
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
