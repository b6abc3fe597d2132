/*
 * A TabLayout whose tabs each get an inflated custom view holding one title TextView with white
 * text and a background that switches between a selected and an unselected rounded shape. addTab
 * replaces each added tab's view through applyTabView. A selection listener, registered by every
 * constructor, swaps the background as tabs change state. After the normal measure pass, onMeasure
 * reads the library's private tab fields by reflection and sets each tab's width from its title
 * length.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.raldedor.packet.R;
import com.google.android.material.tabs.TabLayout;
import com.torleto.client.uiBase.ScreenAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 圆角样式tab
 */

public class RoundTabLayout extends TabLayout {

    public RoundTabLayout(Context context) {
        super(context);
        initTabListener();
    }

    public RoundTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTabListener();
    }

    public RoundTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTabListener();
    }

    //绑定tab选中监听
    private void initTabListener(){
        this.addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // Tabs without a custom view have no title TextView to restyle, so they are
                // ignored.
                if (tab == null || tab.getCustomView() == null) {
                    return;
                }
                TextView customTabView = tab.getCustomView().findViewById(R.id.tv_tab_title);
                customTabView.setBackgroundResource(R.drawable.shape_round_tab_select);
            }
            @Override
            public void onTabUnselected(Tab tab) {
                if (tab == null || tab.getCustomView() == null) {
                    return;
                }
                TextView customTabView = tab.getCustomView().findViewById(R.id.tv_tab_title);
                customTabView.setBackgroundResource(R.drawable.shape_round_tab_no_select);
            }
            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        applyTabView(tab);
        // Any selection callback raised inside super.addTab ran before the custom view existed and
        // returned early. A tab that is already selected is therefore styled here; otherwise it
        // would keep the unselected shape set in createTabView.
        if (tab.isSelected()) {
            TextView customTabView = tab.getCustomView().findViewById(R.id.tv_tab_title);
            customTabView.setBackgroundResource(R.drawable.shape_round_tab_select);
        }
    }

    /**
     * Replaces the tab's custom view with a freshly built one, which always starts with the
     * unselected background whatever the tab's current state.
     */
    public void applyTabView(Tab tab){
        if(tab == null){
            return;
        }
        View customView = createTabView(tab);
        tab.setCustomView(customView);
    }

    //创建默认颜色样式的tab view
    private View createTabView(Tab tab) {
        View customTabLayout = LayoutInflater.from(getContext()).inflate(R.layout.widget_round_tablayout_tab, null, false);
        TextView customTabView = customTabLayout.findViewById(R.id.tv_tab_title);
        customTabView.setTextColor(Color.WHITE);  //font
        // Every tab starts with the unselected background; the listener, or addTab for a tab
        // already selected, switches it to the selected shape.
        customTabView.setBackgroundResource(R.drawable.shape_round_tab_no_select); //bg
        // An empty or null title hides the TextView entirely instead of showing a blank rounded
        // pill.
        if(TextUtils.isEmpty(tab.getText())){
            customTabView.setVisibility(GONE);
        }else{
            customTabView.setText(tab.getText());
        }
        return customTabLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so the tab strip (child 0) and each tab's private views exist
        // before their widths are overridden.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取tabStrip,紧紧固定tab的宽度
        LinearLayout layout_1 = (LinearLayout) getChildAt(0);
        try {
            // The tab list, each Tab's view and the TabView's textView are private library fields
            // read by reflection. If any lookup or cast fails, the catch below logs it and the
            // tabs keep the widths the library gave them.
            Field field = TabLayout.class.getDeclaredField("tabs");//得到tabs这个属性的定值
            field.setAccessible(true);
            ArrayList<Tab> tabs = (ArrayList<Tab>) field.get(this);//根据tabs这个属性定值得到里面的内容
            // Index i walks the strip's children and the tab list together, so it relies on both
            // holding the same tabs in the same order.
            for (int i = 0; i < layout_1.getChildCount(); i++) {
                Tab tabMain = tabs.get(i);//得到主体

                //利用反射得到子视图
                Field mPrivateView = tabMain.getClass().getDeclaredField("view");// 根据Tab的view这个属性定值得到里面的值
                mPrivateView.setAccessible(true);
                Object tabView = mPrivateView.get(tabMain);

                //利用反射得到TextView然后拿到文本
                Class<?> cTabView = getContext().getClassLoader().loadClass("com.google.android.material.tabs.TabLayout$TabView");
                Field mPrivateTextView = cTabView.getDeclaredField("textView");
                mPrivateTextView.setAccessible(true);
                TextView textView = (TextView) mPrivateTextView.get(tabView);

                //限定宽度
                int totalWidth = 12+19*textView.getText().length();
                float realWidth = ScreenAdapter.dpToPxInt(totalWidth);
                //再这里进行宽度限定
                View view = layout_1.getChildAt(i);
                view.setPadding(0, 0, 0, 0);
                // MATCH_PARENT height keeps each tab as tall as the strip, and the 2 dp side
                // margins leave a 4 dp gap between neighbouring tabs.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)realWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                params.leftMargin = ScreenAdapter.dpToPxInt(2);
                params.rightMargin = ScreenAdapter.dpToPxInt(2);
                view.setLayoutParams(params);
                view.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
