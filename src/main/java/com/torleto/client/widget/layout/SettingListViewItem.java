/*
 * Renders one setting row: bindData inflates the row layout once, then fills in the title, icon,
 * new-tip flag, arrow or right-hand text, background shape and an optional caller-supplied view.
 * The public fields and padding setters must be set before the first bindData, which reads them,
 * while the text setters only act after inflation. The model value chooses between a trailing
 * arrow and right-hand text. Row clicks go through clickListener to the listener with this row's
 * itemId, and updateArrowLayout keeps the attached view to the left of whichever trailing icon
 * takes space.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.MediaManager;

public class SettingListViewItem extends LinearLayout {

    private ImageView bottomLine;
    private TextView titleView;
    private TextView contentView;
    TextView rightTextView;
    private String imagePath;
    ImageView iconView;
    private Context context;

    public boolean isFirst = false;
    public boolean isLast = false;
    public boolean hideBottomLine = true;
    public boolean showArrow = true;
    public int itemId = 0;
    public Boolean checked = false;
    public int paddingLeft = 10, paddingRight = 10, dividerPaddingLeft = 0, dividerPaddingRight = 0;
    View rootView = null;
    View attachedView = null;
    TableRow rowView = null;
    ImageView newFlagView, arrowView = null;
    /**
     * 0 shows the arrow and hides the right text, 1 does the reverse, and any other value leaves
     * both as they are.
     */
    int model = 0;

    public IntEventCallback listener = null;
    public ColorStateList titleColor = null;
    public ColorStateList contentColor = null;
    public ColorStateList rightColor = null;

    public SettingListViewItem( Context ctx ) {
        super(ctx);
        this.context = ctx;
    }

    public void setHorizontalPadding( int left, int right ) {
        this.paddingLeft  = left;
        this.paddingRight = right;
    }

    public void setDividerPadding( int left, int right ) {
        this.dividerPaddingLeft  = left;
        this.dividerPaddingRight = right;
    }

    public void setNewTipVisible( Boolean newTipVisible ) {
        if ( newFlagView != null ) {
            newFlagView.setVisibility(newTipVisible ? View.VISIBLE : View.GONE);
            updateArrowLayout();
        }
    }

    public void setAttchView( View attchView ) {
        this.attachedView = attchView;
    }


    /**
     * Can be called again: inflation happens only the first time, and an icon that fails to load
     * leaves the previous image showing.
     */
    public void bindData( String title, Object icon, boolean checked ) {
        this.checked = checked;
        inflateViews();

        if ( this.titleColor != null )
            titleView.setTextColor(this.titleColor);
        if ( this.contentColor != null )
            contentView.setTextColor(this.contentColor);
        if ( this.rightColor != null )
            rightTextView.setTextColor(this.rightColor);

        titleView.setText(title);
        // A String icon is a path whose file name without extension is looked up in the user image
        // folder, shown only if a bitmap decodes; an Integer is a drawable resource id used only
        // when positive; other types are ignored.
        if ( icon != null ) {
            if ( icon instanceof String ) {
                this.imagePath = icon.toString();
                if ( !StringUtils.isEmptySafe(imagePath) ) {
                    String imageFile = MediaManager.getFileNameNoExt(imagePath);
                    if ( !imageFile.equals("") && imageFile != null ) {
                        Bitmap bitmap = BitmapUtils.decodeFile(MediaManager.getUserPathRaw(MediaManager.FileType.Image, imageFile));
                        if ( bitmap != null ) {
                            iconView.setImageBitmap(bitmap);
                            iconView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if ( icon instanceof Integer ) {
                Integer iconRes = (Integer) icon;
                if ( iconRes > 0 ) {
                    iconView.setImageResource(iconRes);
                    iconView.setVisibility(View.VISIBLE);
                }
            }
        } else
            this.imagePath = null;

        // The checked argument drives the new-tip flag, and it is set before attachCustomView so
        // updateArrowLayout sees the final visibility.
        if ( checked )
            newFlagView.setVisibility(View.VISIBLE);
        else
            newFlagView.setVisibility(View.GONE);

        updateArrow();
        updateBackground();

        attachCustomView();
    }

    /**
     * Before inflation only the value is stored; bindData applies it later through updateArrow.
     */
    public void setModel( int model ) {
        if ( this.model == model )
            return;

        this.model = model;
        if ( rootView != null ) {
            // change layout
            updateArrow();
        }
    }

    // update view
    void updateArrow() {

        // Needs the inflated views, so it is reached only from bindData or from setModel after
        // inflation.
        switch ( this.model ) {
            case 0:
                arrowView.setVisibility(this.showArrow ? View.VISIBLE : View.INVISIBLE);
                rightTextView.setVisibility(View.GONE);
                break;
            case 1:
                arrowView.setVisibility(View.GONE);
                rightTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Null hides the secondary text; otherwise the text is set through FaceHelper and shown. It
     * has no effect before bindData.
     */
    public void setContext( String context ) {
        if ( contentView != null ) {
            if ( context == null )
                contentView.setVisibility(GONE);
            else {
                FaceHelper.setDefaultText(contentView, context);
                contentView.setVisibility(VISIBLE);
            }
        }
    }

    public void setContextColor( int color ) {
        if ( contentView != null ) {
            // A color of 0 hides the secondary text instead of applying a transparent color.
            if ( color == 0 )
                contentView.setVisibility(GONE);
            else {
                contentView.setTextColor(color);
                contentView.setVisibility(VISIBLE);
            }
        }
    }

    public void setRightContext( String context ) {
        if ( rightTextView != null ) {
            // Null becomes an empty string, so the old right text is cleared instead of kept.
            if ( context == null )
                context = "";
            rightTextView.setText(context);
        }
    }

    private void inflateViews() {

        // Runs once per row; later calls keep the first views and the paddings applied at that
        // time.
        if ( rootView != null )
            return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout is added to this row and the row itself is returned,
        // so the lookups below search this row's children.
        rootView = inflater.inflate(R.layout.widget_setting_listview_item, this, true);
        // get layout
        rowView = (TableRow) rootView.findViewById(R.id.widget_setting_listview_item_row);
        bottomLine = (ImageView) rootView.findViewById(R.id.widget_setting_listview_item_bottom_line);

        rightTextView = (TextView) rootView.findViewById(R.id.widget_setting_listview_item_right);

        // get child view
        titleView = (TextView) rootView.findViewById(R.id.widget_setting_listview_item_title);
        contentView = (TextView) rootView.findViewById(R.id.widget_setting_listview_item_text);
        // The secondary text stays hidden until setContext or setContextColor shows it.
        contentView.setVisibility(View.GONE);
        iconView = (ImageView) rootView.findViewById(R.id.widget_setting_listview_item_icon);
        newFlagView = (ImageView) rootView.findViewById(R.id.widget_setting_listview_item_new_flag);
        arrowView = (ImageView) rootView.findViewById(R.id.widget_setting_listview_item_more);

        rowView.setOnClickListener(clickListener);

        // Horizontal paddings are in dp and are converted to pixels; top and bottom keep the
        // layout's values.
        rowView.setPadding(ScreenAdapter.dpToPxInt(this.paddingLeft), rowView.getPaddingTop(), ScreenAdapter.dpToPxInt(this.paddingRight), rowView.getPaddingBottom());
        // The divider keeps the layout's own padding unless at least one side is positive.
        if ( this.dividerPaddingLeft > 0 || this.dividerPaddingRight > 0 )
            bottomLine.setPadding(ScreenAdapter.dpToPxInt(this.dividerPaddingLeft), bottomLine.getPaddingTop(), ScreenAdapter.dpToPxInt(this.dividerPaddingRight), bottomLine.getPaddingBottom());
    }

    /**
     * With hideBottomLine every row uses the bottom shape and no divider. Otherwise
     * first-but-not-last and middle rows use the top shape and keep the divider, while a lone row
     * uses the full shape and the last row the bottom shape, both without a divider. This method
     * only hides the divider and never shows it again.
     */
    void updateBackground() {
        if ( this.hideBottomLine ) {
            bottomLine.setVisibility(View.GONE);
            rowView.setBackgroundResource(R.drawable.square_down_bg);
        } else {
            if ( this.isFirst ) {
                if ( !this.isLast ) {
                    rowView.setBackgroundResource(R.drawable.square_top_bg);
                } else {
                    rowView.setBackgroundResource(R.drawable.square_bg);
                    bottomLine.setVisibility(View.GONE);
                }
            } else {
                if ( this.isLast ) {
                    rowView.setBackgroundResource(R.drawable.square_down_bg);
                    bottomLine.setVisibility(View.GONE);
                } else {
                    rowView.setBackgroundResource(R.drawable.square_top_bg);
                }
            }
        }

    }

    /**
     * Set on the row view, so the callback receives the row as its view argument.
     */
    View.OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick( View v ) {
            if ( SettingListViewItem.this.listener != null )
                SettingListViewItem.this.listener.onIntEvent(SettingListViewItem.this.itemId, v);
        }
    };

    void attachCustomView() {
        if ( attachedView != null ) {
            RelativeLayout moreView = (RelativeLayout) rowView.findViewById(R.id.widget_setting_listview_item_main);
            if ( moreView != null ) {

                // A view can have only one parent, so it is detached from its current one first;
                // binding again moves the same view back into this row.
                if ( attachedView.getParent() instanceof ViewGroup )
                    ((ViewGroup) attachedView.getParent()).removeView(attachedView);
                moreView.addView(attachedView);
            }

        }
        // update relative layout
        updateArrowLayout();
    }

    /**
     * Earlier position rules are cleared first so repeated calls don't stack. INVISIBLE still
     * takes space, so it counts the same as VISIBLE. Example: flag gone and arrow visible places
     * the view left of the arrow; both gone aligns it to the right edge.
     */
    void updateArrowLayout() {
        if ( attachedView != null ) {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) attachedView.getLayoutParams();
            if ( lParams == null ) {
                lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lParams.addRule(RelativeLayout.CENTER_VERTICAL);
            lParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lParams.removeRule(RelativeLayout.LEFT_OF);

            if ( newFlagView.getVisibility() == View.VISIBLE || newFlagView.getVisibility() == View.INVISIBLE )
                lParams.addRule(RelativeLayout.LEFT_OF, R.id.widget_setting_listview_item_new_flag);
            else if ( arrowView.getVisibility() == View.VISIBLE || arrowView.getVisibility() == View.INVISIBLE )
                lParams.addRule(RelativeLayout.LEFT_OF, R.id.widget_setting_listview_item_more);
            else {
                lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

        }
    }

}
