/*
 * A custom ViewGroup that shows personality tags as bordered TextViews in three horizontal lanes:
 * child i goes into lane i % 3 at position i / 3 along it. onMeasure groups children into rows of
 * three consecutive views and records each lane's running width, and onLayout reads those lists to
 * place the views, so a layout pass needs a fresh measure first. Three factories build removable,
 * selectable or public tags, and the add/set methods put them into the view and the dataList.
 * Click handlers share selectedTagCount and report changes through tagClickListener.
 */
package com.torleto.client.widget.personalityTag;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.graphics.DrawableColors;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalityTagLayout extends ViewGroup {
    private Context context;
    /**
     * Groups of three consecutive children built in onMeasure; in onLayout each group is stacked
     * top to bottom, and later groups sit further right.
     */
    private List<List<View>> rows;
    /**
     * Running total of (measured width + horizontalDivider) for lane 0, one entry per row;
     * onLayout reads entry i as the start x of that lane's child in row i + 1. The second and
     * third lists do the same for lanes 1 and 2.
     */
    private List<Integer> firstColumnEnds;
    private List<Integer> secondColumnEnds;
    private List<Integer> thirdColumnEnds;

    private int verticalDivider; // 纵向的间隔
    private int horizontalDivider; // 横向的间隔
    /**
     * Receives event 1 with the tag info and its new selected state from selectable tags, and
     * event 2 with nulls when a removable tag is removed; the handlers call it without a null
     * check.
     */
    TripleArgEventCallback tagClickListener = null;
    private int maxTagCount = 15 ;
    /**
     * Shared by removable and selectable tags. Starting at 1 with the limit at 15, the check in
     * createSelectableTag allows 14 selections (the count goes 1 to 15) before showing the tip.
     */
    private int selectedTagCount = 1 ;
    /**
     * These three flags are read only when a tag view is created, so changing them later does not
     * affect tags already added.
     */
    private boolean tagClickable = true;
    private boolean findUserClickable = true;
    private boolean publicFindUserClickable = true;

    /**
     * Model list kept alongside the child views; getDataList returns this list itself.
     */
    private List<UserPersonalityTagInfo> dataList = new ArrayList<UserPersonalityTagInfo>();

    /**
     * Indexed by the random argument of the tag factories, which callers pick as
     * (int)(Math.random() * 11.0), a value from 0 to 10 that fits these eleven entries.
     */
    private String[] tagColors = {"","","","","","","","" ,"" ,"", "#DADADA"};


    public PersonalityTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.rows = new ArrayList<>();
        this.firstColumnEnds = new ArrayList<>();
        this.secondColumnEnds = new ArrayList<>();
        this.thirdColumnEnds = new ArrayList<>();

        // Only attributes set in XML or the default style are returned, so a divider left out
        // keeps its default of 0.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PersonalityTagLayout, defStyleAttr, 0);
        int count = typedArray.getIndexCount();

        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            // The value is the index inside the PersonalityTagLayout styleable: index 0 sets
            // horizontalDivider and index 1 sets verticalDivider.
            switch (attr) {
                case 0:
                    horizontalDivider = (int)typedArray.getDimension(i, 0);
                    break;
                case 1:
                    verticalDivider = (int)typedArray.getDimension(i, 0);
                    break;
            }
        }
    }

    public PersonalityTagLayout(Context context) {
        this(context, null);
    }

    public PersonalityTagLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The lists from the previous pass are rebuilt from scratch, because onLayout reads them
        // by row index.
        rows.clear();
        firstColumnEnds.clear();
        secondColumnEnds.clear();
        thirdColumnEnds.clear();

        int[] columnLens = {0, 0, 0};

        List<View> row = new ArrayList<>();
        int childCount = getChildCount();
        int layoutWidth = 0;
        int layoutHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured against the parent's full specs, with no padding or margins
            // subtracted.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The dividers are added to each child's size here, so every lane total and the height
            // below already include the spacing.
            int childWidth = child.getMeasuredWidth() + horizontalDivider;
            int childHeight = child.getMeasuredHeight() + verticalDivider;

            // From the fourth child on, widths build up in lane i % 3. For example, with
            // horizontalDivider 10, child 0 at 100 px and child 3 at 80 px, firstColumnEnds
            // becomes [110, 200].
            if (i > 2) {
                switch (i % 3) {
                    case 0:
                        columnLens[i % 3] += childWidth;
                        firstColumnEnds.add(columnLens[i % 3]);
                        break;
                    case 1:
                        columnLens[i % 3] += childWidth;
                        secondColumnEnds.add(columnLens[i % 3]);
                        break;
                    case 2:
                        columnLens[i % 3] += childWidth;
                        thirdColumnEnds.add(columnLens[i % 3]);
                        break;
                }

                layoutWidth = Math.max(columnLens[i % 3], layoutWidth);

                // every third child starts a new row
                if (i % 3 == 0) {
                    // Closes the previous group of three before this child begins the next one.
                    rows.add(row);

                    row = new ArrayList<>();
                }
                row.add(child);
            } else {
                if (i == 0) {
                    columnLens[i % 3] = childWidth;
                    firstColumnEnds.add(columnLens[i % 3]);
                    // Only child 0's height is used, so all tags are assumed to be the same
                    // height.
                    layoutHeight = childHeight * 3;     // p.s. 将子控件的高度*3作为layout的高度
                } else if (i == 1) {
                    columnLens[i % 3] = childWidth;
                    secondColumnEnds.add(columnLens[i % 3]);
                } else if (i == 2) {
                    columnLens[i % 3] = childWidth;
                    thirdColumnEnds.add(columnLens[i % 3]);
                }

                layoutWidth = Math.max(columnLens[i % 3], layoutWidth);

                row.add(child);
            }

            // Adds the last, possibly partial, group; with no children nothing is added and rows
            // stays empty.
            if (i == childCount - 1) {
                rows.add(row);
            }
        }

        // Under EXACTLY the given size wins; in any other mode the widest lane total is used, even
        // if it is larger than the spec.
        int measuredWidth = widthMode == MeasureSpec.EXACTLY ? width : layoutWidth;
        int measuredHeight = (heightMode == MeasureSpec.EXACTLY ? height : layoutHeight);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l0, int t0, int r0, int b0) {
        // Holds the next free x for each lane; it is updated after each child from the ends
        // computed in onMeasure.
        int[] columnLens = {0, 0, 0};
        int rowCount = rows.size();

        for (int i = 0; i < rowCount; i++) {
            List<View> row = rows.get(i);
            int r = row.size();
            // Vertical offset within the current group; it resets for each group, so lane j always
            // sits at the same height.
            int h = 0;

            for (int j = 0; j < r; j++) {
                View child = row.get(j);

                int l = child.getMeasuredWidth();
                int t = child.getMeasuredHeight();

                // 两个 horizontalDivider的原因在于本layout的第一个view的左上角为坐标的原点，而left和right
                // 中会有一个horizontalDivider的间距
                child.layout(columnLens[j] + horizontalDivider, verticalDivider + h,
                        columnLens[j] + horizontalDivider + l, verticalDivider + h + t);

                // For example, with verticalDivider 8 and tags 30 px tall, the tops in a group are
                // 8, 46 and 84.
                h = h + verticalDivider + t;

                if (j == 0) {
                    columnLens[j] = firstColumnEnds.get(i);
                } else if (j == 1) {
                    columnLens[j] = secondColumnEnds.get(i);
                } else if (j == 2) {
                    columnLens[j] = thirdColumnEnds.get(i);
                }
            }
        }
    }

    /**
     * Builds a tag whose click removes it from both dataList and the view. The plain view tag
     * holds m_id, which removeTag matches.
     */
    public TextView createRemovableTag(final UserPersonalityTagInfo info, int random){
        TextView textView = new TextView(context);

        textView.setPadding(20, 5, 20,5);
        textView.setBackgroundResource(R.drawable.shape_tag_style);

        GradientDrawable myGrad = (GradientDrawable) textView.getBackground();
        myGrad.setStroke(ScreenAdapter.dpToPxInt(1), DrawableColors.parseColor(tagColors[random]));
        myGrad.setColor(UiUtils.getColor(com.torleto.jtycore.R.color.fulltransparent));
        textView.setTextColor(DrawableColors.parseColor(tagColors[random]));
        textView.setTextSize(12);
        textView.setText(info.m_name + "");
        textView.setTag(info.m_id);
        if(tagClickable){
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Matching uses UserPersonalityTagInfo.equals, so a click does nothing once
                    // the info is no longer in dataList.
                    int flag = dataList.indexOf(info);
                    if (flag >-1){
                        selectedTagCount--;
                        dataList.remove(info);
                        removeView(v);
                        // Decrements the shared selection count and then reports event 2 with no
                        // arguments.
                        tagClickListener.onTripleEvent(2, null, null, null);
                    }
                }
            });
        }
        return textView;
    }

    /**
     * Builds a toggle tag whose selected state is kept in the user_tag_select view tag. If tags
     * are not clickable, a click can instead open the tag-based user search.
     */
    public TextView createSelectableTag(final UserPersonalityTagInfo info, int random){
        TextView textView = new TextView(context);

        textView.setPadding(20, 5, 20, 5);
        textView.setBackgroundResource(R.drawable.shape_tag_style);

        GradientDrawable myGrad = (GradientDrawable) textView.getBackground();
        myGrad.setStroke(ScreenAdapter.dpToPxInt(1), UiUtils.getColor(R.color.DCDarkGrayColor));
        myGrad.setColor(UiUtils.getColor(com.torleto.jtycore.R.color.fulltransparent));
        textView.setTextSize(12);
        textView.setTextColor(DrawableColors.parseColor(tagColors[random]));
        textView.setHintTextColor(DrawableColors.parseColor(tagColors[random]));
        textView.setText(info.m_name);

        // Keyed tags are used, so the plain getTag() stays unset and removeTag skips these views.
        textView.setTag(R.id.user_tag_list_id, info.m_id);
        textView.setTag(R.id.user_tag_select, false);
        if(tagClickable) {
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag(R.id.user_tag_select) != null) {
                        Boolean flag = (Boolean) v.getTag(R.id.user_tag_select) ;
                        if (flag){
                            selectedTagCount--;
                            setTagSelected((TextView) v, false);
                            v.setTag(R.id.user_tag_select, false);
                        }else{
                            // Deselecting is always allowed, while selecting is refused with a tip
                            // once the shared count reaches maxTagCount; no listener event is sent
                            // in that case.
                            if(selectedTagCount>=maxTagCount){
                                DialogHelper.showTip(context, UiUtils.formatString(R.string.personality_tag_select_more_than_x, maxTagCount));
                                return;
                            }
                            selectedTagCount++;
                            setTagSelected((TextView) v, true);
                            v.setTag(R.id.user_tag_select, true);
                        }
                        // !flag is the new state: true after a select, false after a deselect.
                        tagClickListener.onTripleEvent(1, info, !flag, null);
                    }
                }
            });
        }else if(findUserClickable){
            // Opens the tag user search for this tag's id and name; with both flags off the tag
            // has no click handler.
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewNavigator.getInstance().startView(ViewType.VTagFindUser, context, IntentFactory.tagIntent(info.m_id, info.m_name));
                }
            });
        }
        return textView;
    }

    /**
     * Only the border changes: a selected tag takes its own text colour and an unselected one is
     * dark gray, and the fill stays transparent in both cases.
     */
    public void setTagSelected(TextView tagTextView, boolean seleted){
        GradientDrawable myGrad = (GradientDrawable) tagTextView.getBackground();
        myGrad.setColor(UiUtils.getColor(com.torleto.jtycore.R.color.fulltransparent));
        if(seleted){
            myGrad.setStroke(ScreenAdapter.dpToPxInt(1),  tagTextView.getCurrentTextColor());
        }else{
            myGrad.setStroke(ScreenAdapter.dpToPxInt(1), UiUtils.getColor(R.color.DCDarkGrayColor));
        }
    }
    /**
     * Adds the items to dataList and adds one removable tag view for each item, in list order.
     */
    public void addTags(List<UserPersonalityTagInfo> dataList){
        this.dataList.addAll(dataList);
        if(this.dataList != null){
            for(UserPersonalityTagInfo userInfo : dataList){
                // The random index picks the border and text colour from tagColors.
                addView(createRemovableTag(userInfo , (int)(Math.random()*11.0)));
            }
        }
    }

    /**
     * Both branches add the info and a new removable tag view.
     */
    public void addTag(UserPersonalityTagInfo info){
        if(dataList != null && dataList.indexOf(info) < 0){
            dataList.add(info);
            addView(createRemovableTag(info , (int)(Math.random()*11.0)));
        }else{
            dataList.add(info);
            addView(createRemovableTag(info , (int)(Math.random()*11.0)));
        }
    }

    /**
     * Matching is by m_id rather than equals, and only views whose plain tag is a Long equal to
     * that id are removed.
     */
    public void removeTag(UserPersonalityTagInfo info){
        if(dataList != null){
            for(int i=0 ; i < dataList.size(); i++){
                if(dataList.get(i).m_id == info.m_id){
                    dataList.remove(i);
                    for(int j=0 ; j < getChildCount(); j++){
                        if(getChildAt(j).getTag() != null && info.m_id == (long)getChildAt(j).getTag()){
                            removeView(getChildAt(j));
                        }
                    }
                }
            }
        }
    }

    /**
     * With isAdd false, existing tags and data are cleared first; the new items get public tags,
     * which only navigate when clicked.
     */
    public void setPublicTags(List<UserPersonalityTagInfo> addedTagList, boolean isAdd){
        if(isAdd){
            dataList.addAll(addedTagList);
        }else {
            clearTags();
            dataList.addAll(addedTagList);
        }
        if(dataList != null){
            for(UserPersonalityTagInfo userInfo : addedTagList){
                addView(createPublicTag(userInfo , (int)(Math.random()*11.0)));
            }
        }
    }

    /**
     * Same as setPublicTags, but the items get selectable tags.
     */
    public void setTags(List<UserPersonalityTagInfo> addedTagList, boolean isAdd){
        if(isAdd){
            dataList.addAll(addedTagList);
        }else {
            clearTags();
            dataList.addAll(addedTagList);
        }

        if(dataList != null){
            for(UserPersonalityTagInfo userInfo : addedTagList){
                addView(createSelectableTag(userInfo , (int)(Math.random()*11.0)));
            }
        }
    }


    /**
     * With clearBefore set, every selectable or public tag is first unmarked, then the ones in the
     * list are marked; selectedTagCount is not changed here.
     */
    public void updateTagSelection(List<UserPersonalityTagInfo> selectDatalist, boolean clearBefore) {
        if (clearBefore) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof TextView && getChildAt(i).getTag(R.id.user_tag_list_id) != null) {
                    setTagSelected((TextView) getChildAt(i), false);
                    getChildAt(i).setTag(R.id.user_tag_select, false);
                }
            }
        }
        selectTags(selectDatalist);
    }

    /**
     * Marks as selected each child whose user_tag_list_id equals an item's m_id; a null or empty
     * list does nothing, and selectedTagCount is not changed.
     */
    public void selectTags(List<UserPersonalityTagInfo> selectDatalist){
        if(selectDatalist == null || selectDatalist.size() <= 0){
            return ;
        }

        for(UserPersonalityTagInfo info : selectDatalist){
            for(int i = 0; i < getChildCount() ; i++){
                if(getChildAt(i) instanceof TextView && getChildAt(i).getTag(R.id.user_tag_list_id) != null){
                    if(((long)getChildAt(i).getTag(R.id.user_tag_list_id)) == info.m_id){
                            setTagSelected((TextView) getChildAt(i), true);
                            getChildAt(i).setTag(R.id.user_tag_select,true);
                    }
                }
            }
        }
    }


    /**
     * Builds a coloured tag with the same keyed tags as a selectable one, but it has no selection
     * toggle.
     */
    public TextView createPublicTag(final UserPersonalityTagInfo info, int random){
        TextView textView = new TextView(context);

        textView.setPadding(20, 5, 20,5);
        textView.setBackgroundResource(R.drawable.shape_tag_style);

        GradientDrawable myGrad = (GradientDrawable) textView.getBackground();
        myGrad.setStroke(ScreenAdapter.dpToPxInt(1), DrawableColors.parseColor(tagColors[random]));
        myGrad.setColor(UiUtils.getColor(com.torleto.jtycore.R.color.fulltransparent));
        textView.setTextSize(12);
        textView.setTextColor(DrawableColors.parseColor(tagColors[random]));
        textView.setHintTextColor(DrawableColors.parseColor(tagColors[random]));
        textView.setText(info.m_name);

        textView.setTag(R.id.user_tag_list_id, info.m_id);
        textView.setTag(R.id.user_tag_select, false);
        // Read once, when the view is built.
        if (publicFindUserClickable) {
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewNavigator.getInstance().startView(ViewType.VTagFindUser, context, IntentFactory.tagIntent(info.m_id, info.m_name));
                }
            });
        }

        return textView;
    }

    public void setIsOnClick(boolean isOnClick){
        this.tagClickable = isOnClick;
    }

    public void setIsFindUserOnClick(boolean isOnClick){
        this.findUserClickable = isOnClick;
    }
    public void setIsPublicTagFindUserOnClick(boolean isOnClick){
        this.publicFindUserClickable = isOnClick;
    }

    public void setUserTagMaxCount(int count){
        this.maxTagCount = count;
    }

    /**
     * Sets the starting value of the shared selection counter, not the limit.
     */
    public void setUserTagMaxCountIndex(int count){
        this.selectedTagCount = count;
    }

    public void setHorizontalDiver(int count){
        this.horizontalDivider = count;
    }

    public void setVerticalDiver(int count){
        this.verticalDivider = count;
    }

    /**
     * Removes every child view along with the data; onMeasure then finds no rows.
     */
    public void clearTags(){
        dataList.clear();
        removeViews(0 , getChildCount());
    }

    /**
     * Returns the live list, so changes the caller makes to it change this layout's data without
     * touching the views.
     */
    public List<UserPersonalityTagInfo> getDataList(){
        if(dataList != null){
            return dataList;
        }
        return null;
    }

    public void setTagChildClickListener(TripleArgEventCallback tagClickListener){
        this.tagClickListener = tagClickListener;
    }
}
