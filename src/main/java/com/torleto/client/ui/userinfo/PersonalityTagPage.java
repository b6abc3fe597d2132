/*
 * Lets the user choose tags up to a limit, either from search results or by browsing public tags
 * whose sub-tags open beneath them, and then saves the choice. The intent's "model" extra sets
 * where tags come from and how they are saved: 0 uses the profile's personality tags and submits
 * them, 1 uses tags stored through AccountManager and saves them locally, and 2 uses hobby tags
 * under a skill title and submits them. Setup inflates the layout, looks up views, loads the
 * current tags and binds listeners. Loading the tags also starts the public-tag fetch, and its
 * result builds the browse rows. The search box, the sub-tag views and the top selected-tags view
 * all change the shared selectedTags, and the count text and row highlights are redrawn from it.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.overt.UserPublicTagInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.SearchLayout;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.personalityTag.PersonalityTagScrollView;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalityTagPage extends BaseDialogPresenter {
    private SearchLayout searchLayout;
    private Button okButton;
    private TextView selectCountText;
    private PersonalityTagScrollView selectedTagScrollView;
    private LinearLayout publicTagContainer;
    private TextView emptyHintText;
    /**
     * Created lazily by showLoading and dismissed by submitListener when the save result arrives,
     * so it is null until the first submit.
     */
    ToastBuilder loadingDialog;
    private TextView titleText;

    /**
     * Replaced whole on each successful fetch result; each entry's position is stored on its tag
     * view and indexes back into this list.
     */
    private List<UserPublicTagInfo> publicTags = new ArrayList<>();
    /**
     * The list that is saved or submitted; after any tag click it is re-read from the top view's
     * data list.
     */
    List<UserPersonalityTagInfo> selectedTags = new ArrayList<>();
    /**
     * Id of the public tag whose sub-tags are showing; -1 is passed after each search add and each
     * type-2 click to collapse every row.
     */
    private long selectedPublicTagId = -1;
    /**
     * Set from the "model" extra in bindData; initSelectedTags handles 0, 1 and 2 and finishes the
     * page for any other value.
     */
    private int pageModel = 0;
    /**
     * Read from the "maxTagCount" extra with 15 as fallback; the count label, the top view and
     * each sub-tag view all use it as their cap.
     */
    private int maxTagCount = 15;
    /**
     * Handles both phases of the public-tag fetch. With sticky false it builds the request for the
     * "talk" tab in mode 2 or the "user" tab otherwise, then enqueues and sends it. With sticky
     * true, getFirst() is the success flag: false shows getSecond() as a tip, and true takes
     * getSecond() as the public-tag list, gives it to the search box and builds the browse rows.
     */
    private EventCallback searchResultListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                EventMessage eventMessage;
                if (pageModel == 2) {
                    eventMessage = UserApi.fetchUserListByTab("talk");
                } else {
                    eventMessage = UserApi.fetchUserListByTab("user");
                }

                event.getDispatcher().enqueue(eventMessage);
                event.getDispatcher().sendToHandler();
            } else {
                if (event.getFirst() != null) {
                    if (event.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                    } else if (event.getFirst().equals(true)) {
                        if (event.getSecond() != null) {
                            publicTags = (List<UserPublicTagInfo>) event.getSecond();
                            searchLayout.setData(publicTags);
                            buildPublicTagRows();
                        }

                    }
                }
            }
        }
    };

    public PersonalityTagPage(BaseActivity activity) {
        super(activity);
    }

    /**
     * Order matters here. The layout must be inflated before initViews looks views up. maxTagCount
     * must be read before initViews formats the count text and sets view limits. initSelectedTags
     * fills views that initViews found. The activity is finished when checkPermission(1) fails.
     */
    @Override
    public void bindData(Object param) {
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }
        inflateLayout(R.layout.view_user_update_personality_tag);
        pageModel = getIntent2().getIntExtra("model", 0);
        maxTagCount = getIntent2().getIntExtra("maxTagCount", 15);
        initViews();
        initSelectedTags();
        bindListeners();
    }

    /**
     * Sets the count label to 0 of maxTagCount; the top selected-tags view is capped at
     * maxTagCount and sends its clicks to tagClickListener.
     */
    private void initViews() {
        searchLayout = (SearchLayout) findView(R.id.layout_search);
        okButton = (Button) findView(R.id.bar_title_action_ok);
        selectCountText = (TextView) findView(R.id.tv_user_tag);
        selectCountText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select, 0, maxTagCount));
        selectedTagScrollView = (PersonalityTagScrollView) findView(R.id.layout_user_tag);
        selectedTagScrollView.setUserTagMaxCount(maxTagCount);
        selectedTagScrollView.setTagChildClickListener(tagClickListener);
        publicTagContainer = (LinearLayout) findView(R.id.layout_user_pulic_tag);
        emptyHintText = (TextView) findView(R.id.user_tag_hint);
        titleText = (TextView) findView(R.id.bar_title_text);
    }

    /**
     * Seeds selectedTags from the mode's source, shows the tags in the top view with their count,
     * and shows the empty hint when there are none. It then starts the public-tag fetch. The
     * default branch returns early, so an unknown mode finishes without fetching.
     */
    private void initSelectedTags() {
        switch (pageModel) {
            case 0:
                emptyHintText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_hint));
                // Mode 0 reads the current user from ChatCache; the result is dereferenced
                // directly, so it must be non-null here.
                UserDetail myProfile = ChatCache.getInstance().loadUser(UserSession.userId, true);
                if (myProfile.personalityTags != null && myProfile.personalityTags.size() > 0) {
                    selectedTags.addAll(myProfile.personalityTags);
                    selectedTagScrollView.addTags(selectedTags);
                    selectCountText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select, selectedTags.size(), maxTagCount));
                    emptyHintText.setVisibility(View.GONE);
                } else {
                    emptyHintText.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                emptyHintText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_hint));
                List<UserPersonalityTagInfo> temList = AccountManager.loadPersonalityTags();
                if (temList != null && temList.size() > 0) {
                    selectedTags.addAll(temList);
                    selectedTagScrollView.addTags(selectedTags);
                    selectCountText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select, selectedTags.size(), maxTagCount));
                    emptyHintText.setVisibility(View.GONE);
                } else {
                    // Mode 1 replaces the hint with a different text when nothing is stored
                    // locally.
                    emptyHintText.setText(R.string.personality_tag_hint3);
                    emptyHintText.setVisibility(View.VISIBLE);
                }
                break;
            case 2: {
                // Mode 2 retitles the page and reads hobbyTags from the stored profile instead of
                // personality tags.
                titleText.setText(R.string.talk_skill);
                emptyHintText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_hint));
                UserDetail myDetail = UserProfileDao.loadProfileOptional(UserSession.userId, false);
                if (myDetail.hobbyTags != null && myDetail.hobbyTags.size() > 0) {
                    selectedTags.addAll(myDetail.hobbyTags);
                    selectedTagScrollView.addTags(selectedTags);
                    selectCountText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select, selectedTags.size(), maxTagCount));
                    emptyHintText.setVisibility(View.GONE);
                } else {
                    emptyHintText.setVisibility(View.VISIBLE);
                }
            }
            break;
            default:
                getBaseActivity().finish();
                return;
        }

        // The same listener serves as both callbacks, branching on event.sticky to build the
        // request first and handle the result later.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(searchResultListener, searchResultListener);
        dispatcher.dispatchDeferred();
    }

    private void bindListeners() {
        // Back finishes the page. OK depends on the mode: 0 and 2 submit through submitListener
        // behind the loading dialog, and 1 saves locally and finishes at once.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.bar_title_action_ok: {
                        switch (pageModel) {
                            case 0: {
                                // The network is checked first, so an offline tap only shows the
                                // network prompt and neither shows the dialog nor dispatches.
                                if (NetworkState.isNetworkReady()) {
                                    // The dialog must exist before dispatching, because
                                    // submitListener dismisses it when the result arrives.
                                    showLoading();
                                    EventDispatcher dispatcher = new EventDispatcher();
                                    dispatcher.setCallbacks(submitListener, submitListener);
                                    dispatcher.dispatchDeferred();
                                } else {
                                    UiUtils.showNetworkPromptDefault(getBaseActivity());
                                }
                            }
                            break;
                            case 1:
                                // Mode 1 needs no network: it stores the selection, posts an
                                // intent with "nofince" 168 to EventBus target 172, and finishes.
                                AccountManager.savePersonalityTags(selectedTags);
                                Intent intent = new Intent();
                                intent.putExtra("nofince", 168);
                                EventBus.getDefault().postTo(172, intent);
                                getBaseActivity().finish();
                                break;
                            case 2: {
                                if (NetworkState.isNetworkReady()) {
                                    showLoading();
                                    EventDispatcher dispatcher = new EventDispatcher();
                                    dispatcher.setCallbacks(submitListener, submitListener);
                                    dispatcher.dispatchDeferred();
                                } else {
                                    UiUtils.showNetworkPromptDefault(getBaseActivity());
                                }
                            }
                            break;
                            default:
                                getBaseActivity().finish();
                        }
                        break;

                    }
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        okButton.setOnClickListener(listener);
        // Type 1 carries a tag picked from search results. A tag already in selectedTags (by
        // equals) is ignored. Below the limit the tag is added to selectedTags and the top view,
        // and any expanded row collapses; at the limit a tip is shown instead. With maxTagCount
        // 15, the 15th pick is added and the 16th only shows the tip.
        searchLayout.setListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int type, Object params) {
                switch (type) {
                    case 1: {
                        if (params instanceof UserPersonalityTagInfo) {
                            UserPersonalityTagInfo item = (UserPersonalityTagInfo) params;
                            if (selectedTags == null || (selectedTags.contains(item))) {
                                break;
                            }

                            if (selectedTags.size() < maxTagCount) {
                                selectedTags.add(item);
                                selectedTagScrollView.addTag(item);
                                selectPublicTag(-1);
                                selectCountText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select, selectedTags.size(), maxTagCount));
                            } else {
                                DialogHelper.showTip(getContext(), com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select_more_than_x, maxTagCount));
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        });
    }

    /**
     * Builds the loading dialog once and reuses it for later submits.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }

        loadingDialog.showForSeconds(0);
    }

    // Each row holds a line of up to four public tags and, below it, a hidden scroll view for their sub-tags.
    private void buildPublicTagRows() {
        // Rows are the ceiling of size/4. For example, 6 tags give 1.5, rounded up to 2 rows; an
        // empty list builds no rows.
        double lineCount = (double) publicTags.size() / 4;
        lineCount = Math.ceil(lineCount);

        for (int i = 0; i < lineCount; i++) {
            LinearLayout linearLayout = new LinearLayout(getBaseActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setTag(i);

            LinearLayout tagLayout = new LinearLayout(getBaseActivity());
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagParams.setMargins(0, 5, 0, 5);
            tagLayout.setLayoutParams(tagParams);
            tagLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Sub-tag view for this row. It stays hidden until a tag in the row is chosen, is
            // capped at maxTagCount, and reports to tagClickListener like the top view does.
            PersonalityTagScrollView scrollView = new PersonalityTagScrollView(getBaseActivity());
            LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
                    .LayoutParams.WRAP_CONTENT);

            scrollViewParams.setMargins(0, 0, 0, 20);
            scrollView.setLayoutParams(scrollViewParams);
            scrollView.setUserTagMaxCount(maxTagCount);
            scrollView.setTagChildClickListener(tagClickListener);
            scrollView.setVisibility(View.GONE);

            // Child 0 is the tag line and child 1 the sub-tag view; selectPublicTag and
            // tagClickListener find them by these positions.
            linearLayout.addView(tagLayout);
            linearLayout.addView(scrollView);
            publicTagContainer.addView(linearLayout);
        }

        // tagIndex counts 1 to 4 within a row. After the fourth tag it resets to 1 and rowCount
        // moves on, so tag i lands in row i/4.
        int rowCount = 0;
        int tagIndex = 1;

        for (int i = 0; i < publicTags.size(); i++) {
            // The tag's position i is stored on the view so selectPublicTag can find its entry in
            // publicTags.
            TextView tagView = createTagView(publicTags.get(i), i);

            View row = publicTagContainer.getChildAt(rowCount);
            if (row != null && row instanceof LinearLayout) {
                LinearLayout rowView = (LinearLayout) row;
                if (rowView.getChildAt(0) instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) rowView.getChildAt(0);
                    linearLayout.addView(tagView);
                }
            }

            if (tagIndex < 4) {
                tagIndex++;
            } else {
                tagIndex = 1;
                rowCount++;
            }
        }

        // Pad an unfinished last row with disabled placeholders so its tags keep the same width.
        if (tagIndex > 1) {
            // Example: with 6 tags the first loop ends at tagIndex 3 in row 1, so placeholders are
            // added at 3 and 4, and the loop stops at 5. Placeholders carry no tags, so
            // selectPublicTag skips them.
            boolean finish = false;
            while (!finish) {
                TextView tagView = new TextView(getBaseActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 5, 10, 5);
                params.weight = 1.0f;
                tagView.setLayoutParams(params);
                tagView.setEnabled(false);

                View row = publicTagContainer.getChildAt(rowCount);
                if (row != null && row instanceof LinearLayout) {
                    LinearLayout rowView = (LinearLayout) row;
                    if (rowView.getChildAt(0) instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) rowView.getChildAt(0);
                        linearLayout.addView(tagView);
                    }
                }
                tagIndex++;
                if (tagIndex <= 4) {
                    continue;
                } else {
                    finish = true;
                }
            }
        }

        // Paints every tag in its starting colour with no row expanded.
        selectPublicTag(-1);
    }

    /**
     * Builds a weighted, equal-width tag that stores the public tag's id and its list position.
     * Clicking a tag other than the current one expands it; clicking the already-expanded tag does
     * nothing.
     */
    private TextView createTagView(UserPublicTagInfo item, int index) {
        TextView tagTextView = new TextView(getBaseActivity());
        tagTextView.setTextSize(13);
        tagTextView.setText(item.m_name);
        tagTextView.setPadding(0, 15, 0, 15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 5, 10, 5);
        params.weight = 1.0f;
        tagTextView.setLayoutParams(params);
        tagTextView.setGravity(Gravity.CENTER);
        tagTextView.setTextColor(getResources2().getColor(R.color.DCCellTextColor));
        tagTextView.setBackground(getResources2().getDrawable(R.drawable.btn_super_shape_tag_noselect));
        tagTextView.setTag(R.id.user_tag_list_pid, item.m_id);
        tagTextView.setTag(R.id.user_tag_index, index);
        tagTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag(R.id.user_tag_list_pid) != null) {
                    long pid = (long) v.getTag(R.id.user_tag_list_pid);
                    if (selectedPublicTagId != pid) {
                        selectPublicTag(pid);
                    }
                }
            }
        });
        return tagTextView;
    }

    /**
     * Records pid and redraws every row. All sub-tag views are hidden first. The tag whose id
     * equals pid turns pink, and its row's sub-tag view shows that tag's m_list with the current
     * selection marked. Other tags turn red when some selected tag's m_pid equals their id, and
     * plain otherwise. Passing -1 leaves every row collapsed, as long as no public tag has id -1.
     */
    private void selectPublicTag(long pid) {
        selectedPublicTagId = pid;
        for (int i = 0; i < publicTagContainer.getChildCount(); i++) {
            if (publicTagContainer.getChildAt(i) instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) publicTagContainer.getChildAt(i);
                PersonalityTagScrollView scrollView = (PersonalityTagScrollView) layout.getChildAt(1);
                if (scrollView instanceof PersonalityTagScrollView) {
                    scrollView.setVisibility(View.GONE);
                }

                if (layout.getChildAt(0) instanceof LinearLayout) {
                    LinearLayout tagRow = (LinearLayout) layout.getChildAt(0);
                    for (int j = 0; j < tagRow.getChildCount(); j++) {
                        if (tagRow.getChildAt(j) instanceof TextView) {
                            TextView textView = (TextView) tagRow.getChildAt(j);
                            if (textView.getTag(R.id.user_tag_list_pid) != null && textView.getTag(R.id.user_tag_index) != null) {
                                // The stored id is read back through toString and parseLong, so it
                                // compares as a long whatever boxed type was stored.
                                if (selectedPublicTagId == StringUtils.parseLong(textView.getTag(R.id.user_tag_list_pid).toString())) {
                                    if (layout.getChildAt(1) instanceof PersonalityTagScrollView) {
                                        scrollView.setVisibility(View.VISIBLE);
                                        scrollView.setTags(publicTags.get((int) textView.getTag(R.id.user_tag_index)).m_list, false);
                                        // Passes the current selection count to the sub-tag view,
                                        // alongside the maxTagCount set when the row was built.
                                        scrollView.setUserTagMaxCountIndex(selectedTags.size());
                                        scrollView.scrollTo(0, 0);
                                        scrollView.selectTags(selectedTags);
                                    }
                                    textView.setTextColor(getResources2().getColor(R.color.DCCellTextColor));
                                    textView.setBackground(getResources2().getDrawable(R.drawable.btn_super_shape_tag_pink));
                                } else {
                                    if (selectedTags != null && selectedTags.size() > 0) {
                                        // Each non-matching selected tag resets the plain style,
                                        // and the loop breaks on the first match, so the tag ends
                                        // red if any selected tag belongs to it.
                                        for (int k = 0; k < selectedTags.size(); k++) {
                                            if (StringUtils.parseLong(textView.getTag(R.id.user_tag_list_pid).toString()) == selectedTags.get(k).m_pid) {
                                                textView.setTextColor(getResources2().getColor(R.color.DCCellTextColor));
                                                textView.setBackground(getResources2().getDrawable(R.drawable.btn_super_shape_tag_red));
                                                break;
                                            }
                                            textView.setTextColor(getResources2().getColor(R.color.DCCellTextColor));
                                            textView.setBackground(getResources2().getDrawable(R.drawable.btn_super_shape_tag_noselect));
                                        }
                                    } else {
                                        textView.setTextColor(getResources2().getColor(R.color.DCCellTextColor));
                                        textView.setBackground(getResources2().getDrawable(R.drawable.btn_super_shape_tag_noselect));
                                    }


                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same two phases as the fetch. With sticky false it builds saveTagIds in mode 2 or
     * saveUserTags otherwise from selectedTags. With sticky true it dismisses the loading dialog,
     * then shows getSecond() as a tip on failure, or on success passes that text to messageHandler
     * as message 0.
     */
    private EventCallback submitListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                EventMessage eventMessage;
                if (pageModel == 2) {
                    eventMessage = UserApi.saveTagIds(selectedTags);
                } else {
                    eventMessage = UserApi.saveUserTags(selectedTags);
                }
                event.getDispatcher().enqueue(eventMessage);
                event.getDispatcher().sendToHandler();
            } else {
                loadingDialog.dismiss();
                if (event.getFirst() != null) {
                    if (event.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                    } else if (event.getFirst().equals(true)) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(0, event.getSecond().toString()));
                    }
                }
            }
        }
    };

    /**
     * Shared by the top selected-tags view and every sub-tag view. Type 1 carries a tag and
     * whether it is now selected; the top view is updated, and selectedTags is re-read from it so
     * the view's list is the one later saved. Type 2 re-reads selectedTags, refreshes the count
     * and selection in any visible sub-tag view, then collapses all rows.
     */
    TripleArgEventCallback tagClickListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int type, Object param1, Object param2, Object param3) {
            switch (type) {
                case 1:
                    UserPersonalityTagInfo tag = (UserPersonalityTagInfo) param1;
                    // param2 must be a Boolean; the cast unboxes it.
                    boolean isSelected = (boolean) param2;
                    if (isSelected) {
                        selectedTagScrollView.addTag(tag);
                    } else {
                        selectedTagScrollView.removeTag(tag);
                    }
                    selectedTags = selectedTagScrollView.getDataList();
                    selectCountText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select, selectedTags.size(), maxTagCount));
                    if (selectedTags.size() > 0) {
                        emptyHintText.setVisibility(View.GONE);
                    } else {
                        emptyHintText.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2: {
                    selectedTags = selectedTagScrollView.getDataList();
                    selectCountText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.personality_tag_select, selectedTags.size(), maxTagCount));
                    for (int i = 0; i < publicTagContainer.getChildCount(); i++) {
                        if (publicTagContainer.getChildAt(i) instanceof LinearLayout) {
                            LinearLayout layout = (LinearLayout) publicTagContainer.getChildAt(i);
                            if (layout.getChildAt(1) instanceof PersonalityTagScrollView) {
                                PersonalityTagScrollView scrollView = (PersonalityTagScrollView) layout.getChildAt(1);
                                if (scrollView.getVisibility() == View.VISIBLE) {
                                    scrollView.setUserTagMaxCountIndex(selectedTags.size());
                                    scrollView.updateTagSelection(selectedTags, true);
                                }
                            }
                        }
                    }
                    // Collapsing also repaints the highlights from the new selectedTags, so public
                    // tags with no remaining selected sub-tags lose their red mark.
                    selectPublicTag(-1);
                    if (selectedTags.size() > 0) {
                        emptyHintText.setVisibility(View.GONE);
                    } else {
                        emptyHintText.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * The Handler is bound to the looper of the thread that creates this page. Message 0 carries
     * the server text after a successful save. It posts an intent to EventBus target 184 with
     * "nofince" 185 in mode 2 or 182 otherwise, shows the text, and finishes after 1800 ms so the
     * tip is shown before the page closes. Message 1 shows an edit error and finishes at once.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent();
                    if (pageModel == 2) {
                        intent.putExtra("nofince", 185);
                        EventBus.getDefault().postTo(184, intent);
                    } else {
                        intent.putExtra("nofince", 182);
                        EventBus.getDefault().postTo(184, intent);
                    }
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    getBaseActivity().finishDelayed(1800);
                    break;
                case 1:
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
                    getBaseActivity().finish();
                    break;
                default:
                    break;
            }

        }
    };
}
