/*
 * A LinearLayout that inflates view_personality_tag_scroll into itself and finds a
 * HorizontalScrollView and a PersonalityTagLayout in it. Each of its constructors inflates first,
 * so the delegates below can reach tagLayout. Every public method passes its arguments straight to
 * the inner PersonalityTagLayout, so the wide three-lane tag row can scroll sideways inside a
 * fixed frame.
 */
package com.torleto.client.widget.personalityTag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.platform.events.TripleArgEventCallback;

import java.util.List;

public class PersonalityTagScrollView extends LinearLayout{
    private Context context;
    private PersonalityTagLayout tagLayout;
    private HorizontalScrollView scrollView ;

    public PersonalityTagScrollView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public PersonalityTagScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }


    public PersonalityTagScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated views to this LinearLayout, so the
        // findViewById calls search that tree.
        View view = View.inflate(context, R.layout.view_personality_tag_scroll, this);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.view_horizontal_scroll);
        tagLayout = (PersonalityTagLayout) view.findViewById(R.id.layout_personality_tag);
    }

    public void setTags(List<UserPersonalityTagInfo> dataList , boolean isAdd){
        // Tags created this way are selectable; public tags and the click-flag setters are reached
        // only through the inner layout.
        tagLayout.setTags(dataList, isAdd);
    }

    public void addTags(List<UserPersonalityTagInfo> dataList){
        tagLayout.addTags(dataList);
    }

    public void addTag(UserPersonalityTagInfo info){
        tagLayout.addTag(info);
    }

    public void removeTag(UserPersonalityTagInfo info){
        tagLayout.removeTag(info);
    }

    public List<UserPersonalityTagInfo> getDataList(){
        return tagLayout.getDataList();
    }

    public void setUserTagMaxCount(int count){
        tagLayout.setUserTagMaxCount(count);
    }

    public void setUserTagMaxCountIndex(int count){
        tagLayout.setUserTagMaxCountIndex(count);
    }

    public void selectTags(List<UserPersonalityTagInfo> selectDatalist){
        tagLayout.selectTags(selectDatalist);
    }

    public void updateTagSelection(List<UserPersonalityTagInfo> selectDatalist, boolean clearBefore){
        tagLayout.updateTagSelection(selectDatalist, clearBefore);
    }

    public void setTagChildClickListener(TripleArgEventCallback tagClickListener){
        tagLayout.setTagChildClickListener(tagClickListener);
    }
}
