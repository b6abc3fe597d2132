/*
 * Fills the space of empty list content with either a loading row (type 0) or an icon plus one or
 * two messages chosen by an integer type from 1 to 10. It inflates a fixed layout into itself and
 * wires one internal handler to the icon, both texts and the load area, forwarding those clicks to
 * the single listener given through setOnClickListener. An optional linked view is shown whenever
 * this panel is hidden, and hidden whenever it is shown. setDuideType acts only while the panel is
 * visible and the type actually changes.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.tools.UiUtils;

public class EmptyDataDuideUser extends LinearLayout {

    private Context context;
    private LinearLayout contentLayout;
    private LinearLayout loadLayout;
    private LinearLayout messageLayout;
    private ImageView icon;
    private TextView messageText;
    private TextView refreshText;
    private TextView message2Text;
    /**
     * Shown when this panel is hidden and hidden when it is shown, through setVisibility.
     */
    private View linkedView = null;

    int orientation = LinearLayout.VERTICAL;
    /**
     * Set through the overridden setOnClickListener and called with the child that was tapped.
     */
    View.OnClickListener clickListener = null;

    // 0 = loading/refresh, 1..10 = empty-data types
    int duideType = -1;

    public EmptyDataDuideUser(Context context) {
        this(context, null);
    }

    public EmptyDataDuideUser(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyDataDuideUser(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
        initListeners();
    }

    private void initViews() {
        // root
        contentLayout = (LinearLayout) View.inflate(context, R.layout.widget_empty_data_duide_user, this);
        messageLayout = contentLayout.findViewById(R.id.duide_message_layout);
        loadLayout = contentLayout.findViewById(R.id.widget_refreshbar_load_layout);
        icon = contentLayout.findViewById(R.id.duide_ico);
        messageText = contentLayout.findViewById(R.id.duide_message);
        message2Text = contentLayout.findViewById(R.id.duide_message_2);
        refreshText = contentLayout.findViewById(R.id.widget_refreshbar_text);
    }

    public void setLinkedView(View linkedView) {
        this.linkedView = linkedView;
    }

    /**
     * Last bottom margin applied; it starts at 0, so a first request for 0 changes nothing.
     */
    int dynamicHeight = 0;

    public void setDynamicHeight(int height) { //设置message_layout与load_layout的间距
        // Both layouts get the same margin, so switching between loading and message keeps the
        // same position.
        if (dynamicHeight != height) {
            LinearLayout.LayoutParams params = (LayoutParams) messageLayout.getLayoutParams();
            params.bottomMargin = height;
            messageLayout.setLayoutParams(params);

            params = (LayoutParams) loadLayout.getLayoutParams();
            params.bottomMargin = height;
            loadLayout.setLayoutParams(params);
        }
        dynamicHeight = height;
    }

    public void setDynamicHeight(View view) {
        // A null view, or one not yet laid out, gives a height of 0.
        int height = view == null ? 0 : view.getHeight();
        setDynamicHeight(height);
    }

    //判断view属于哪个type的空数据类型
    public int getViewType(View clickview) {
        // Maps the object passed to the forwarded click back to a code: null is 0, the panel or
        // anything unknown is 1, the icon is 2, the second message is 3 and the first message is
        // 4. These codes do not match duideType.
        if (clickview == null) {
            return 0;
        }
        if (clickview.equals(this)) {
            return 1;
        }
        if (clickview.equals(message2Text)) {
            return 3;
        }
        if (clickview.equals(icon)) {
            return 2;
        }
        if (clickview.equals(messageText)) {
            return 4;
        }
        return 1;
    }

    private void initListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped in the loading state (type 0) or when no listener is set; a
                // click on the load area reaches the default branch and is reported as the panel
                // itself.
                if (duideType != 0 && clickListener != null) {
                    switch (v.getId()) {
                        case R.id.duide_ico:
                            clickListener.onClick(icon);
                            break;
                        case R.id.duide_message:
                            clickListener.onClick(messageText);
                            break;
                        case R.id.duide_message_2:
                            clickListener.onClick(message2Text);
                            break;
                        default:
                            clickListener.onClick(EmptyDataDuideUser.this);
                    }
                }
            }
        };
        icon.setOnClickListener(listener);
        messageText.setOnClickListener(listener);
        message2Text.setOnClickListener(listener);
        findViewById(R.id.widget_refreshbar_load_main).setOnClickListener(listener);
    }

    /**
     * Vertical, with 50 dp of bottom padding and 10 dp above the message; setCompact is horizontal
     * with no padding.
     */
    public void setPadded() {
        orientation = LinearLayout.VERTICAL;
        applyLayout();
    }

    public void setCompact() {
        orientation = LinearLayout.HORIZONTAL;
        applyLayout();
    }

    void applyLayout() {
        if (orientation == LinearLayout.HORIZONTAL) {
            contentLayout.setPadding(0, 0, 0, 0);
            messageLayout.setPadding(0, 0, 0, 0);
        } else {
            contentLayout.setPadding(0, 0, 0, ScreenAdapter.dpToPxInt(50));
            messageLayout.setPadding(0, ScreenAdapter.dpToPxInt(10), 0, 0);
        }
        ((LinearLayout) contentLayout.findViewById(R.id.widget_refreshbar_load_main)).setOrientation(orientation);
    }

    public void setIcoSize(int size) {
        // Size is given in dp and changes only the width in the existing layout params.
        icon.getLayoutParams().width = ScreenAdapter.dpToPxInt(size);
    }

    public void setMessage(int resourseId) {
        setMessage(UiUtils.getString(resourseId));
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setMessage2(int resourseId) {
        String message = "";
        // An id of 0 or less gives an empty string, which hides the second message.
        if (resourseId > 0) {
            message = UiUtils.getString(resourseId);
        }
        setMessage2(message);
    }

    public void setMessage2(String message) {
        message2Text.setText(message);
        // GONE rather than INVISIBLE, so an empty second message takes no space.
        message2Text.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Replaces the usual View behaviour: the listener is not set on the panel itself, only
        // stored for forwarding.
        clickListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // Returning early on no change also leaves the linked view alone.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (linkedView != null) {
            if (visibility == View.VISIBLE) {
                linkedView.setVisibility(View.GONE);
            } else {
                linkedView.setVisibility(View.VISIBLE);
            }
        }
    }

    void updateVisibility() {
        // Only type 0 shows the load layout; every other value, including -1, shows the message
        // and icon.
        if (duideType == 0) {
            messageLayout.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            loadLayout.setVisibility(View.VISIBLE);
        } else {
            messageLayout.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            loadLayout.setVisibility(View.GONE);
        }
    }

    public int getDuideType() {
        return duideType;
    }

    public void setDuideIco(int type) { //如果没联网就显示“没有联网”
        // When the network is not ready, type 1 replaces the requested type.
        if (!NetworkState.isNetworkReady()) {
            setDuideType(1, true);
        } else {
            setDuideType(type, true);
        }
    }

    public void clear() {
        // Switches to the loading state and leaves the message texts as they were.
        setDuideType(0, false);
    }

    public void setDuideType(int type, boolean updateMessage) { //根据不同的type显示不同ico与文字
        // A type set while the panel is not VISIBLE is lost, and the same type cannot re-apply its
        // message; for example, setDuideType(3, true) while GONE leaves the previous type showing
        // after the panel is made visible.
        if (getVisibility() != VISIBLE) return;
        if (duideType == type) {
            return; //类型相同就return
        }

        // Stored before the switch, so a type the switch does not handle is still recorded and
        // shows the message area with the last icon and text.
        duideType = type;
        updateVisibility();
        switch (type) {
            case 0: {
                break;
            }

            case 1: {
                duideType = type;
                icon.setImageResource(R.drawable.ico_none_network);
                if (updateMessage)
                    setMessage(R.string.duide_network);
                break;
            }

            case 2: {
                duideType = type;
                icon.setImageResource(R.drawable.ico_none_topic);
                if (updateMessage)
                    setMessage(R.string.duide_user_follow_topic);
                break;
            }

            case 3: {
                duideType = type;
                // Types 3, 8, 9 and 10 share this icon, and types 5, 6 and 7 share another; only
                // their messages differ.
                icon.setImageResource(R.drawable.bg_not_content_default);
                if (updateMessage) {
                    setMessage(R.string.duide_context_empty);
                }
                break;
            }

            case 4: {
                duideType = type;
                icon.setImageResource(R.drawable.ico_none_gift);
                if (updateMessage) {
                    setMessage(R.string.duide_gift_empty);
                }
                break;
            }

            case 5: {
                duideType = type;
                icon.setImageResource(R.drawable.ico_none_pic);
                if (updateMessage) {
                    // The string resource is formatted with an empty argument array.
                    setMessage(UiUtils.formatString(R.string.duide_album_photo_empty, new Object[]{}));
                }
                break;
            }

            case 6: {
                duideType = type;
                icon.setImageResource(R.drawable.ico_none_pic);
                if (updateMessage) {
                    setMessage(R.string.duide_album_video_empty);
                }
                break;
            }

            case 7: {
                duideType = type;
                icon.setImageResource(R.drawable.ico_none_pic);
                if (updateMessage) {
                    setMessage(R.string.duide_album_sound_empty);
                }
                break;
            }

            case 8: {
                duideType = type;
                icon.setImageResource(R.drawable.bg_not_content_default);
                if (updateMessage) {
                    setMessage(R.string.duide_comment_empty);
                }
                break;
            }

            case 9: {
                duideType = type;
                icon.setImageResource(R.drawable.bg_not_content_default);
                if (updateMessage) {
                    setMessage(R.string.duide_rechargegoodls_empty);
                }
                break;
            }

            case 10: {
                duideType = type;
                icon.setImageResource(R.drawable.bg_not_content_default);
                if (updateMessage) {
                    setMessage(R.string.duide_user_empty);
                }
                break;
            }

            default: {
                break;
            }
        }
    }
}
