/*
 * Renders a chat conversation in a RecyclerView, picking each message's layout from its callState,
 * its unreadCount (0 selects the right-hand layouts) and whether MessageTypes treats it as
 * private. resolveItemType registers that layout under a composite view type, and convert sends
 * each message to bindItem, which dispatches to a per-kind bind method. Most binders begin with
 * bindCommon and end with bindStatus, which share adapter-wide view fields, so that order matters.
 * Date separators come from dateIndexes, computed before binding. Clicks, long presses and text
 * links tag views with their position and report integer event codes to eventListener.
 */
package com.torleto.client.ui.adapter.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.UserDetailParser;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.comment.UserInfo2;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.location.LocationInfo;
import com.torleto.client.model.notice.Notice;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.MessageTypes;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.face.FaceAnimator;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.ui.adapter.BaseMultiItemAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.widget.RoundImageView;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.ServerTagCallback;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.OrderedMap;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class ChatingAdapter extends BaseMultiItemAdapter {
    /**
     * The message list handed in by the constructor. The same reference is also passed to the base
     * adapter, and insertItems adds to it in place, so a caller that mutates its own list changes
     * what getItemCount and getMessage see here.
     */
    private ArrayList<ChatMessageData> items;
    /**
     * Image frame of the message currently being bound by bindImage. Like the other view fields,
     * it is overwritten on every bind and only meaningful during that call.
     */
    private FrameLayout frameImageLayout;
    /**
     * Clickable container of the message being bound (sound, location, notice, share and other
     * layouts). Each binder reassigns it before attaching listeners and position tags to it.
     */
    private View contentLayout;
    /**
     * Send-time label filled by bindCommon. bindStatus relies on it having been set for the same
     * holder first.
     */
    TextView statusTime;

    /**
     * Long-press handler shared by every bubble. It reads the position stored under the view's own
     * id and reports it.
     */
    View.OnLongClickListener longClickListener;
    /**
     * Receiver of all integer events. Most paths check it for null, so events are dropped until
     * setEventListener is called.
     */
    IntEventCallback eventListener = null;
    public IntEventCallback eventHandler;
    /**
     * Position of the last message for which shouldShowDate returned true, or -1 when there is no
     * anchor. It is paired with lastDateTime.
     */
    int lastDatePosition;
    /**
     * Timestamp of that anchor, taken from the message's duration field and compared in seconds. A
     * value of 0 also means there is no anchor.
     */
    long lastDateTime;
    /**
     * Long-press handler keyed by the view's plain tag rather than an id-keyed tag. It fires only
     * when that tag is an Integer.
     */
    View.OnLongClickListener tagLongClickListener;

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object item) {
        bindItem(baseViewHolder, (ChatMessageData) item);
    }


    @Override
    public Object getItem(int position) {
        return this.getMessage(position);
    }

    /**
     * Field initialisers such as tagClickListener and handler run after super(list) and before
     * this body, so tagClickListener is already non-null when it is handed to the LinkTagHandler
     * below. The three flags control the privilege hint text, the ask-again wording in that hint,
     * and whether profit labels appear.
     */
    public ChatingAdapter(Context context, ArrayList<ChatMessageData> list, boolean showTencentHint, boolean canAskAgain, boolean showProfit) {
        super(list);
        faceLoader = null;
        lastDatePosition = -1;
        lastDateTime = 0L;
        this.longClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                // The chating_item_header id gets its own code, 22. Every other tagged view, such
                // as a body text, image frame or sound layout, reports code 15, the same code
                // itemClickListener sends for the status views. Both need an Integer tag stored
                // under the view's own id, as set by setClickTags and the binders.
                switch( v.getId() )
                {
                    case R.id.chating_item_header:
                    {
                        if( eventListener != null )
                        {
                            Object tag = v.getTag(v.getId());
                            if( tag != null && tag instanceof Integer ) {
                                eventListener.onIntEvent(22, tag);
                            }
                        }
                    }
                    break;
                    default:
                    {
                        if( eventListener != null )
                        {
                            Object tag = v.getTag(v.getId());
                            if( tag != null && tag instanceof Integer ) {
                                eventListener.onIntEvent(15, tag);
                            }
                        }
                    }
                }

                // Returning true consumes the long press, so the view's click listener does not
                // also fire.
                return true;
            }
        };
        eventHandler = null;
        this.tagLongClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                v.getId();
                if( eventListener != null ) {
                    // Only a plain Integer tag, not an id-keyed one, triggers code 24.
                    if (v.getTag() != null && v.getTag().getClass().equals(Integer.class) ) {
                        eventListener.onIntEvent(24, v.getTag());
                    }
                }
                return true;
            }
        };
        this.context = context;
        items = list;
        // FaceAnimator draws message text through showFace and is called with the message
        // timestamp as its key. Its worker thread is started here, before any bind can use it.
        faceLoader = new FaceAnimator(context);
        faceLoader.startThread();
        bitmapCache = new OrderedMap<>(1);
        // Link tags inside face-rendered text are handled here. Taps on them reach
        // tagClickListener, which forwards code 27.
        textTagHandler = new LinkTagHandler(context);
        textTagHandler.setListener(this.tagClickListener);
        this.showTencentHint = showTencentHint;
        this.canAskAgain = canAskAgain;
        this.showProfit = showProfit;
    }

    public FaceAnimator getFaceLoader() {
        return this.faceLoader;
    }

    /**
     * Dispatches on callState. Values 1 and 3 become private-message cards when
     * MessageTypes.isPrivateMsg says so, and image or voice bubbles otherwise. Values 5, 7, 8,
     * 100, 115 to 117 and 119 to 124 have dedicated binders, and 34 to 36 bind nothing. Everything
     * else, plus 118 after its gift icon, takes the generic text path. These branches must stay in
     * step with resolveItemType, which chose the layout whose views these binders look up.
     */
    protected void bindItem(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        int msgType = chatMessageData.callState;
        if(msgType != 1) {
            if(msgType != 3) {
                if(msgType == 5) {
                    this.bindLocation(baseViewHolder, chatMessageData);
                    return;
                }

                if(msgType == 100) {
                    this.bindShortText(baseViewHolder, chatMessageData);
                    return;
                }

                switch(msgType) {
                    case 7:
                        this.bindGift(baseViewHolder, chatMessageData);
                        return;
                    case 8:
                        this.bindSpread(baseViewHolder, chatMessageData);
                        return;
                    default:
                        switch(msgType) {
                            case 34:
                            case 35:
                            case 36:
                                this.bindNothing(baseViewHolder, chatMessageData);
                                return;
                            default:
                                switch(msgType) {
                                    case 115:
                                    case 122:
                                        this.bindShortText(baseViewHolder, chatMessageData);
                                        return;
                                    case 116:
                                        this.bindShareContent(baseViewHolder, chatMessageData);
                                        return;
                                    case 117:
                                        this.bindReleaseContent(baseViewHolder, chatMessageData);
                                        return;
                                    case 118:
                                        // the gift icon row is also bound as a text row below
                                        this.bindGiftIcon(baseViewHolder, chatMessageData);
                                        break;
                                    case 120:
                                        this.bindSelectPhoto(baseViewHolder, chatMessageData);
                                        return;
                                    case 121:
                                        this.bindCall(baseViewHolder, chatMessageData);
                                        return;
                                    case 119:
                                        this.bindUserCard(baseViewHolder, chatMessageData);
                                        return;
                                    case 123:
                                        this.bindReplay(baseViewHolder, chatMessageData);
                                        return;
                                    case 124:
                                        this.bindPrivilegeText(baseViewHolder, chatMessageData);
                                        return;
                                    default:
                                        break;
                                }
                                // Generic text path: stop any face animation left on the recycled
                                // view, fill the common parts and body, then the send status, then
                                // the text itself. bindTextItem must come first because it assigns
                                // progressIcon and bodyText, which bindStatus and bindText then
                                // use.
                                this.recycleAnimation(baseViewHolder, chatMessageData);
                                this.bindTextItem(baseViewHolder, chatMessageData);
                                this.bindStatus(baseViewHolder, chatMessageData);
                                this.bindText(baseViewHolder, chatMessageData);
                        }
                }
            } else if(MessageTypes.isPrivateMsg(chatMessageData)) {
                this.bindMessage(baseViewHolder, chatMessageData);
            } else {
                this.bindSound(baseViewHolder, chatMessageData);
            }
        } else if(MessageTypes.isPrivateMsg(chatMessageData)) {
            this.bindMessage(baseViewHolder, chatMessageData);
        } else {
            this.bindImage(baseViewHolder, chatMessageData);
        }

    }

    /**
     * Releases the two held bitmaps, clears the references so that later calls pass null, and asks
     * the runtime for a garbage collection.
     */
    public void recycleBitmaps() {
        BitmapUtils.recycleBitmap(this.firstBitmap);
        BitmapUtils.recycleBitmap(this.secondBitmap);
        this.firstBitmap = null;
        this.secondBitmap = null;
        System.gc();
    }

    /**
     * Inserts a batch at the given list index, not counting headers, and optionally notifies.
     * dateIndexes is not recomputed here, so positions in it shift out of step unless
     * rebuildDateIndexes runs after inserting before existing messages.
     */
    public void insertItems(int position, ArrayList<ChatMessageData> allData, boolean notifyInserted) {
        this.items.addAll(position, allData);
        if(notifyInserted) {
            int insertCount = allData == null?0:allData.size();
            this.notifyInserted(position, insertCount);
        }
    }

    public void notifyInserted(int position, int count) {
        // The base adapter may show header views ahead of the messages, so the notified range is
        // shifted by getHeaderLayoutCount.
        this.notifyItemRangeInserted(position + this.getHeaderLayoutCount(), count);
        // This is true only when the list was empty before the insert, and it triggers a full
        // refresh. For example, inserting 20 messages into an empty list makes getItemCount 20,
        // which equals count, so notifyDataSetChanged follows.
        if(getItemCount() == count) {
            this.notifyDataSetChanged();
        }

    }

    /**
     * Recomputes every date separator from scratch. It clears the anchor, reuses or creates the
     * index list, and walks shouldShowDate over all messages in order, because each decision
     * depends on the anchor the previous ones left. A null or empty message list leaves
     * dateIndexes empty but non-null.
     */
    public void rebuildDateIndexes() {
        this.lastDatePosition = -1;
        this.lastDateTime = 0L;
        if(this.dateIndexes != null) {
            this.dateIndexes.clear();
        } else {
            this.dateIndexes = new ArrayList<>();
        }

        if(this.items != null && this.items.size() > 0) {
            for(int i = 0; i < this.items.size(); ++i) {
                if(this.shouldShowDate(i, this.items.get(i))) {
                    this.dateIndexes.add(Integer.valueOf(i));
                }
            }
        }

    }

    /**
     * Decides the separator for the last message only, reusing the anchor left by the last rebuild
     * or append. dateIndexes must already exist, so rebuildDateIndexes must have run. The list
     * must not be empty, since lastIndex would then be -1.
     */
    public void addLastDateIndex() {
        int lastIndex = this.items.size() - 1;
        if(this.shouldShowDate(lastIndex, this.items.get(lastIndex))) {
            this.dateIndexes.add(Integer.valueOf(lastIndex));
        }
    }

    /** Shows or hides the price and profit labels. */
    public void setShowPrice(boolean show) {
        this.showProfit = show;
    }

    public void setEventListener(IntEventCallback listener) {
        this.eventListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.items != null?this.items.size():0;
    }

    /**
     * Returns null for a negative or too-large position and swallows any exception from the
     * lookup, so callers such as the click listeners only need a null check.
     */
    public ChatMessageData getMessage(int position) {
        try {
            return this.getItemCount() > 0 && position >= 0 && position < this.items.size()?this.items.get(position):null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Marks the voice message being played. Binders compare it by hashCode, so a message with an
     * equal hash shows the spinner when it is rebound.
     */
    public void setPlayingItem(ChatMessageData item) {
        this.playingItem = item;
    }

    public ChatMessageData getPlayingItem() {
        return this.playingItem;
    }

    /**
     * Drops the playing mark and puts the remembered playing views back to idle, with the spinner
     * hidden and the icon shown. The view references themselves stay until playSound replaces
     * them.
     */
    public void clearPlaying() {
        this.playingItem = null;
        if(this.playingProgress != null) {
            this.playingProgress.setVisibility(8);
        }

        if(this.playingIcon != null) {
            this.playingIcon.setVisibility(0);
        }

    }

    /**
     * Re-binds voice messages (callState 3), scanning from the end of the list. A hashcode of 0
     * refreshes every voice message. Any other value refreshes only the last message whose
     * hashCode matches, which is the same value bindSound stores under tag_data_id. Exceptions
     * during the scan are swallowed.
     */
    public void refreshItem(int hashcode) {
        try {
            for(int i = this.getItemCount() - 1; i >= 0; --i) {
                ChatMessageData item = this.items.get(i);
                if(item != null && item.callState == 3) {
                    if(hashcode == 0) {
                        this.notifyItemChanged(i);
                    } else if(item.hashCode() == hashcode) {
                        this.notifyItemChanged(i);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Prepares a plain text bubble. Common parts come from bindCommon, then the body view and
     * progress icon go into the shared fields that bindStatus and bindText use next.
     */
    void bindTextItem(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        this.bindCommon(baseViewHolder, chatMessageData);
        this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
        this.progressIcon = (ImageView) baseViewHolder.getView(R.id.chating_item_progress_icon);
        // callState 4 removes the bubble background from the body.
        if(chatMessageData.callState == 4) {
            this.bodyText.setBackgroundResource(0);
        }

        // Position tag keyed by the body's own id, which itemClickListener and longClickListener
        // read back.
        this.bodyText.setTag(this.bodyText.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        this.bodyText.setOnClickListener(this.itemClickListener);
        this.bodyText.setOnLongClickListener(this.longClickListener);
        LinearLayout layout;
        TextView spendView;
        TextView profitView;
        // The spend-and-profit row is handled only for unreadCount 0, the right-hand layouts. It
        // becomes visible when replayProfit > 0 or amount > 0. The spend label is always hidden.
        // The profit label shows only when replayProfit > 0, sendStatus is not 4 and showProfit is
        // on. For amount 2.0 and replayProfit 0, the row is visible but both labels are hidden.
        if(chatMessageData.unreadCount == 0) {
            layout = (LinearLayout)baseViewHolder.getView(R.id.chating_layout_spend_and_profit);
            if(chatMessageData.replayProfit > 0.0F || chatMessageData.amount > 0.0D) {
                spendView = (TextView)baseViewHolder.getView(R.id.chating_spend_value);
                profitView = (TextView)baseViewHolder.getView(R.id.chating_profit_value);
                spendView.setVisibility(View.GONE);
                if(chatMessageData.replayProfit > 0.0F && chatMessageData.sendStatus != 4 && this.showProfit) {
                    Drawable profitDrawable = UiUtils.getDrawable(R.drawable.ico_list_profit);
                    // The icon is bounded to an 11 dp square. setCompoundDrawables uses the
                    // drawable's current bounds, so they must be set before the call.
                    profitDrawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(11), ScreenAdapter.dpToPxInt(11));
                    profitView.setCompoundDrawables(profitDrawable, null, null, null);
                    profitView.setText("+" + NumberFormats.formatFloatTwoDecimals(chatMessageData.replayProfit));
                    profitView.setVisibility(View.VISIBLE);
                } else {
                    profitView.setVisibility(8);
                }

                layout.setVisibility(0);
            } else {
                layout.setVisibility(8);
            }
        }

    }

    /**
     * Decides whether a message gets a date separator, carrying an anchor between calls, so it
     * must be called in position order. The first message, or one at the anchor position, always
     * shows a date and becomes the anchor. Otherwise the date is hidden when the message is on the
     * anchor's day and less than 600 seconds away. With the anchor at 1000, a message at 1500
     * gives 500 / 600 = 0 and is hidden; one at 1700 gives 1, shows, and becomes the new anchor.
     * Gaps are measured from the last shown date, not from the previous message.
     */
    boolean shouldShowDate(int position, ChatMessageData item) {
        // A null message or callState 21 never shows a date and also clears the anchor, so the
        // next message starts a new group and shows its date.
        if(item != null && item.callState != 21) {
            boolean shouldShow = true;
            if(position != this.lastDatePosition && this.lastDatePosition != -1 && this.lastDateTime != 0L) {
                // The subtraction is ordered by position: a message before the anchor is compared
                // as anchor minus message. Either way, a negative result also divides to a value
                // of 0 or less and hides the date.
                if(this.lastDatePosition > position) {
                    if(DateUtils.isSameDayInSeconds(this.lastDateTime, item.duration) && (this.lastDateTime - item.duration) / 600L <= 0L) {
                        shouldShow = false;
                    }
                } else if(DateUtils.isSameDayInSeconds(this.lastDateTime, item.duration) && (item.duration - this.lastDateTime) / 600L <= 0L) {
                    shouldShow = false;
                }

                if(shouldShow) {
                    this.lastDatePosition = position;
                    this.lastDateTime = item.duration;
                }

                return shouldShow;
            } else {
                this.lastDatePosition = position;
                this.lastDateTime = item.duration;
                return true;
            }
        } else {
            this.lastDatePosition = -1;
            this.lastDateTime = 0L;
            return false;
        }
    }

    /**
     * When set, bindPrivilegeText appends hint strings to privilege messages before rendering
     * them.
     */
    private boolean showTencentHint = false;
    /**
     * Chooses the ask-again wording over the first-ask wording in that hint.
     */
    private boolean canAskAgain = false;
    /**
     * Gates every profit label. setShowPrice changes it for later binds.
     */
    private boolean showProfit = true;
    /**
     * Adapter positions that show a date separator, filled by rebuildDateIndexes and
     * addLastDateIndex. It is null until the first rebuild.
     */
    private ArrayList<Integer> dateIndexes = null;
    private Bitmap firstBitmap = null;
    private Bitmap secondBitmap = null;
    /**
     * Message whose voice clip is playing, matched by hashCode in bindSound and playSound.
     */
    ChatMessageData playingItem = null;
    /**
     * Icon and spinner of the bubble that last started playback. clearPlaying or the next tap
     * restores them to idle.
     */
    private ImageView playingIcon = null;
    private OrderedMap<Integer, Bitmap> bitmapCache = null;
    private ProgressBar playingProgress = null;
    /**
     * Face renderer, created and started in the constructor.
     */
    FaceAnimator faceLoader = null;
    private LinkTagHandler textTagHandler = null;
    /**
     * When true, ordinary text goes through SensitiveWordChecker.filter, and otherwise through
     * filterLight. Text from system users is not filtered.
     */
    private boolean useTextFilter = true;

    /**
     * Builds a view type so that each combination of kind, side and privacy gets its own layout.
     * The number is made by concatenation: Java first adds callState + 10000 as integers, then
     * appends unreadCount and a privacy digit as text. For callState 3, unreadCount 0 and not
     * private, this gives 10003 + "0" + "0" = "1000300". bindLayoutType records the type-to-layout
     * mapping before the type is returned. A position without a message yields -404.
     */
    @Override
    protected int resolveItemType(int position) {
        ChatMessageData chatMessageData = getMessage(position);
        int layoutId = 0;
        if(chatMessageData != null)
        {
            // An unreadCount of 0 picks the right-hand layout. Callstates 100, 115, 122 and 124
            // share the ice_break layout, while 116, 117 and 123 have a single layout. Any
            // unlisted callState, including 118, falls to the plain text bubble layouts, which
            // matches the generic path in bindItem.
            switch (chatMessageData.callState){
                case 1:
                    if(MessageTypes.isPrivateMsg(chatMessageData)) {
                        layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_private_msg_right : R.layout.adapter_chating_item_private_msg_left;
                    } else {
                        layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_img_right : R.layout.adapter_chating_item_img_left;
                    }
                    break;
                case 3:
                    if(MessageTypes.isPrivateMsg(chatMessageData)) {
                        layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_private_msg_right : R.layout.adapter_chating_item_private_msg_left;
                    } else {
                        layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_sound_right : R.layout.adapter_chating_item_sound_left;
                    }
                    break;
                case 7:
                    layoutId = chatMessageData.unreadCount == 0 ?  R.layout.adapter_chating_item_gift_right : R.layout.adapter_chating_item_gift_left;
                    break;
                case 5:
                    layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_location_right : R.layout.adapter_chating_item_location_left;
                    break;
                case 100:
                case 115:
                case 122:
                case 124:
                    layoutId = R.layout.adapter_chating_item_ice_break;
                    break;
                case 8:
                    layoutId = R.layout.adapter_chating_item_spread_default;
                    break;
                case 34:
                case 35:
                case 36:
                    layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_seamless_right : R.layout.adapter_chating_item_seamless_left;
                    break;
                case 116:
                    layoutId = R.layout.adapter_chating_item_follow_left;
                    break;
                case 117:
                    layoutId = R.layout.adapter_chating_item_user_release;
                    break;
                case 119:
                    layoutId = chatMessageData.unreadCount == 0 ?  R.layout.adapter_chating_item_user_data_right : R.layout.adapter_chating_item_user_data_left;
                    break;
                case 120:
                    layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_right : R.layout.adapter_chating_item_select_photo_left;
                    break;
                case 121:
                    layoutId = chatMessageData.unreadCount == 0 ? R.layout.adapter_chating_item_call_right : R.layout.adapter_chating_item_call_left;
                    break;
                case 123:
                    layoutId = R.layout.adapter_chating_ask_for_privilege;
                    break;
                default:
                    layoutId = R.layout.adapter_chating_item_right;
                    if(chatMessageData.unreadCount == 0){
                        break;
                    }
                    layoutId = R.layout.adapter_chating_item_left;
                    break;
            }

            // A second example: callState 124, unreadCount 1 and private gives "10124" + "1" +
            // "1", parsed as 1012411.
            String itemType = chatMessageData.callState+10000 + String.valueOf(chatMessageData.unreadCount);
            itemType += (MessageTypes.isPrivateMsg(chatMessageData) ? "1" : "0");
            bindLayoutType(StringUtils.parseInteger(itemType), layoutId);
            return StringUtils.parseInteger(itemType);
        }
        return -404;
    }


    /**
     * Fills the parts most bubbles share. It stores the status, status-time, date, username and
     * header views in the adapter fields that later steps use, shows the date only for positions
     * in dateIndexes, and loads the avatar. It must run before bindStatus for the same holder.
     */
    private void bindCommon(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        this.statusText = (TextView)baseViewHolder.getView(R.id.chating_item_status);
        this.statusIcon = (ImageView)baseViewHolder.getView(R.id.chating_item_status_ico);
        this.statusTime = (TextView)baseViewHolder.getView(R.id.chating_item_status_time);
        // The send time starts hidden. bindStatus reveals it for sendStatus 1 to 3.
        if(this.statusTime != null) {
            this.statusTime.setVisibility(View.GONE);
        }

        this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
        if(this.dateIndexes != null && this.dateIndexes.contains(baseViewHolder.getAdapterPosition())) {
            this.dateText.setText(DateUtils.formatRelativeSeconds(chatMessageData.duration));
            this.dateText.setVisibility(0);
        } else {
            this.dateText.setVisibility(View.GONE);
        }

        // For unreadCount 1, the name label shows remark only when seqId > 0; otherwise it is
        // hidden.
        if(chatMessageData.unreadCount == 1) {
            this.usernameText = (TextView)baseViewHolder.getView(R.id.chating_item_username);
            if(this.usernameText != null) {
                if(chatMessageData.seqId > 0) {
                    this.usernameText.setVisibility(0);
                    this.usernameText.setText(chatMessageData.remark);
                } else {
                    this.usernameText.setVisibility(View.GONE);
                }
            }
        }

        this.headerImage = (ImageView)baseViewHolder.getView(R.id.chating_item_header);
        if(this.headerImage != null) {
            try {
                // For unreadCount 1, the avatar is loaded only when seqId is 0 or less. System
                // accounts use the resource id from SystemUserHelper, and other peers pass the
                // cached user's nickname field to loadWithType. For unreadCount 0, the current
                // user's cached record is used. Any exception here is swallowed and also skips the
                // position tag and listeners below for this bind.
                if(chatMessageData.unreadCount == 1) {
                    if(chatMessageData.seqId <= 0) {
                        UserDetail user = ChatCache.getInstance().getUser(chatMessageData.toUid);
                        if(SystemUserHelper.isSystemUser(chatMessageData.toUid)) {
                            ImageLoaderUtil.loadWithType(context, 1, headerImage, Integer.valueOf(SystemUserHelper.getSystemUserAvatar(chatMessageData.toUid)));
                        } else {
                            ImageLoaderUtil.loadWithType(context, 1, headerImage,(Object)user.nickname );
                        }
                    }
                } else {
                    UserDetail user = ChatCache.getInstance().getUser(UserSession.userId);
                    ImageLoaderUtil.loadWithType(context, 1, headerImage,(Object)user.nickname );
                }

                // Header taps go to itemClickListener (code 4) and long presses to
                // longClickListener (code 22).
                headerImage.setTag(headerImage.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
                headerImage.setOnClickListener(this.itemClickListener);
                headerImage.setOnLongClickListener(this.longClickListener);
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Shows the delivery state of the current user's messages; peer messages (unreadCount 1) skip
     * it. It uses statusText, statusTime and statusIcon from bindCommon and progressIcon from the
     * caller, so those must be assigned first. Listeners and text are reset up front because the
     * holder may still carry state from a different message.
     */
    private void bindStatus(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        if(chatMessageData.unreadCount == 1) {
            return;
        }

        if(this.statusIcon != null) {
            this.statusIcon.setVisibility(8);
            this.statusIcon.setOnClickListener(null);
        }

        this.statusText.setOnClickListener(null);
        this.statusText.setText("");
        this.statusText.setBackgroundResource(0);
        this.statusText.setTag(Integer.valueOf(baseViewHolder.getAdapterPosition()));
        // sendStatus 0 keeps the time and text hidden. For callState 0 and 34 to 36, it attaches a
        // ProgressAnimTask to the message's payload, so the spinner starts only if the message is
        // still at status 0 after 500 ms. A rebind moves the existing task to the new view instead
        // of posting another one. Statuses 1 to 3 show the time and hide the spinner. Statuses 4
        // and 8 show the clickable status icon and text, which report code 15 through
        // itemClickListener.
        switch(chatMessageData.sendStatus) {
            case 0:
                this.statusTime.setVisibility(View.INVISIBLE);
                this.statusText.setVisibility(8);
                if((chatMessageData.callState == 0 || chatMessageData.callState == 34 || chatMessageData.callState == 35 || chatMessageData.callState == 36) && this.progressIcon != null) {
                    if(chatMessageData.payload == null) {
                        chatMessageData.payload = new ProgressAnimTask(chatMessageData , this.progressIcon);
                        this.handler.postDelayed((ProgressAnimTask) chatMessageData.payload, 500L);
                    } else {
                        ((ProgressAnimTask)chatMessageData.payload).updateProgressView(this.progressIcon);
                    }
                }
                break;
            case 1:
            case 2:
                this.statusTime.setVisibility(0);
                this.statusText.setVisibility(8);
                if(this.progressIcon != null) {
                    this.progressIcon.setVisibility(8);
                }
                break;
            case 3:
                this.statusTime.setVisibility(0);
                this.statusText.setTextColor(UiUtils.getColor(R.color.white));
                this.statusText.setVisibility(8);
                if(this.progressIcon != null) {
                    this.progressIcon.setVisibility(8);
                }
                break;
            case 4:
            case 8:
                if(this.statusIcon != null) {
                    this.statusIcon.setVisibility(0);
                    this.statusIcon.setTag(this.statusIcon.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
                    this.statusIcon.setOnClickListener(this.itemClickListener);
                }

                this.statusText.setTag(this.statusText.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
                this.statusText.setOnClickListener(this.itemClickListener);
                this.statusText.setVisibility(0);
                this.statusTime.setVisibility(8);
                this.statusTime.setText("");
                if(this.progressIcon != null) {
                    this.progressIcon.setVisibility(8);
                }
                break;
            default:
                break;
        }

        // Once the status leaves 0, the pending spinner task is cancelled and detached, so payload
        // holds a task only while the message is at status 0.
        if(chatMessageData.sendStatus != 0 && chatMessageData.payload != null) {
            ((ProgressAnimTask)chatMessageData.payload).cancelProgress();
            chatMessageData.payload = null;
        }

    }

    /**
     * One getter is created lazily and shared by every bind. Its large size is reset to 25 by 25
     * on each call.
     */
    FaceImageGetter getDefaultFace(FaceType faceType) {
        if(this.defaultFace == null) {
            this.defaultFace = new FaceImageGetter(false);
        }

        this.defaultFace.setLargeSize(25, 25);
        return this.defaultFace;
    }

    /**
     * Same lazily shared pattern as getDefaultFace, sized 27 by 27.
     */
    FaceImageGetter getServerGifFace(FaceType faceType) {
        if(this.serverGifFace == null) {
            this.serverGifFace = new FaceImageGetter(false);
        }

        this.serverGifFace.setLargeSize(27, 27);
        return this.serverGifFace;
    }

    /**
     * Sets the bubble text according to callState, writing into bodyText, so the caller must have
     * assigned bodyText for this holder. Callstates 4, 20, 32 and 34 to 36 set no text here.
     * Several kinds wrap part of mediaUrl in a LinkSpan whose action picks the event sent on tap.
     * 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, and LinkMovementMethod is what lets the spans
     * receive clicks.
     */
    public void bindText(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        switch(chatMessageData.callState) {
            case 4:
            case 20:
            case 32:
            case 34:
            case 35:
            case 36:
                break;
            case 7:
                // Gift text may carry a tag pair that buildGiftLinks turns into coloured links.
                // When no pair is present or parsing fails, the raw text is shown instead.
                SpannableStringBuilder spannableStringBuilder = this.buildGiftLinks(chatMessageData.mediaUrl, baseViewHolder.getAdapterPosition());
                if(spannableStringBuilder != null) {
                    this.bodyText.setText(spannableStringBuilder);
                    this.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    this.bodyText.setText(chatMessageData.mediaUrl);
                }
                break;
            case 10:
                this.bodyText.setText(chatMessageData.mediaUrl);
                break;
            case 11:
                // retryCount 0 strips newlines. Any other value turns the last six characters into
                // an action-4 link, which requires mediaUrl to be at least six characters long or
                // setSpan throws.
                if(chatMessageData.retryCount == 0) {
                    this.bodyText.setText(chatMessageData.mediaUrl.replace("\n", ""));
                } else {
                    SpannableString spannableString = new SpannableString(chatMessageData.mediaUrl);
                    LinkSpan linkSpan = new LinkSpan();
                    linkSpan.action = 4;
                    spannableString.setSpan(linkSpan, chatMessageData.mediaUrl.length() - 6, chatMessageData.mediaUrl.length(), 33);
                    this.bodyText.setText(spannableString);
                    this.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            case 12:
                this.bodyText.setText(chatMessageData.mediaUrl);
                break;
            case 13:
                // retryCount 1 turns the last six characters into an action-5 link, which sends
                // code 14 on tap. Any other value shows the text without newlines.
                if(chatMessageData.retryCount == 1) {
                    SpannableString spannableString = new SpannableString(chatMessageData.mediaUrl);
                    LinkSpan linkSpan = new LinkSpan();
                    linkSpan.itemId = chatMessageData.timestamp;
                    linkSpan.action = 5;
                    spannableString.setSpan(linkSpan, chatMessageData.mediaUrl.length() - 6, chatMessageData.mediaUrl.length(), 33);
                    this.bodyText.setText(spannableString);
                    this.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    this.bodyText.setText(chatMessageData.mediaUrl.replace("\n", ""));
                }
                break;
            case 14:
                this.bodyText.setText(chatMessageData.mediaUrl);
                break;
            case 23:
                // The action-1 link, which sends code 2, covers the fixed character range 29 to
                // 35, so mediaUrl must be at least 35 characters long for this branch.
                if(chatMessageData.retryCount == 1) {
                    SpannableString spannableString = new SpannableString(chatMessageData.mediaUrl);
                    LinkSpan linkSpan = new LinkSpan();
                    linkSpan.action = 1;
                    spannableString.setSpan(linkSpan, 29, 35, 33);
                    this.bodyText.setText(spannableString);
                    this.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    this.bodyText.setText(chatMessageData.mediaUrl.replace("\n", ""));
                }
                break;
            default:
                // Ordinary text is drawn through faceLoader, keyed by the message timestamp. Text
                // from system users is shown as sent; other text is filtered strictly or lightly
                // depending on useTextFilter.
                if(SystemUserHelper.isSystemUser(chatMessageData.toUid)) {
                    this.faceLoader.showFace(chatMessageData.timestamp, this.bodyText, chatMessageData.mediaUrl, this.getDefaultFace(FaceType.DefaultFace), this.getServerGifFace(FaceType.ServerGifFace), this.textTagHandler);
                } else if(this.useTextFilter) {
                    this.faceLoader.showFace(chatMessageData.timestamp, this.bodyText, SensitiveWordChecker.filter(chatMessageData.mediaUrl), this.getDefaultFace(FaceType.DefaultFace), this.getServerGifFace(FaceType.ServerGifFace), this.textTagHandler);
                } else {
                    this.faceLoader.showFace(chatMessageData.timestamp, this.bodyText, SensitiveWordChecker.filterLight(chatMessageData.mediaUrl), this.getDefaultFace(FaceType.DefaultFace), this.getServerGifFace(FaceType.ServerGifFace), this.textTagHandler);
                }
                break;
        }

        // Short bubbles are centred. Text under 6 characters is always centred. Otherwise it is
        // centred when the renderer reports 1 frame and fewer than 14 characters, or 2 frames and
        // fewer than 20. For example, 10 characters with 1 frame is centred, while 16 characters
        // with 1 frame is not. Callstates 34 to 36 are skipped, and any exception leaves the
        // gravity as it was.
        try {
            if(chatMessageData.callState != 34 && chatMessageData.callState != 35 && chatMessageData.callState != 36)
            {
                int textLength = this.bodyText.getText().length();
                if (textLength < 6) {
                    this.bodyText.setGravity(Gravity.CENTER);
                } else {
                    int frameCount = this.faceLoader.getFrameCount(chatMessageData.timestamp);
                    if (frameCount == 1 && textLength < 14 || frameCount == 2 && textLength < 20) {
                        this.bodyText.setGravity(Gravity.CENTER);
                    }
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Binds an image bubble in this order: common parts, sizing of the image view, source choice,
     * upload progress, the spend-and-profit row, click tags, and finally the send status.
     */
    public void bindImage(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        this.bindCommon(baseViewHolder ,chatMessageData);
        this.progressText = (TextView)baseViewHolder.getView(R.id.chating_item_progress_text);
        this.progressLayout = (LinearLayout)baseViewHolder.getView(R.id.chating_item_progress_layout);
        this.bodyImage = (ImageView)baseViewHolder.getView(R.id.chating_item_body_image);
        this.frameImageLayout = (FrameLayout)baseViewHolder.getView(R.id.chating_item_img_framelayout);
        this.progressIcon = (ImageView)baseViewHolder.getView(R.id.chating_item_progress_icon);

        // Wide images are capped at a third of the screen width, with height kept to the aspect
        // ratio. On a 1080-px screen, a 720 by 480 image gets width 360 and height 360 / 1.5 =
        // 240. If that height exceeds adaptPxByScreen(200), the height is capped and the width
        // becomes wrap content (-2). Narrower images wrap their width and cap only the height.
        if(chatMessageData.mediaInfo != null) {
            ViewGroup.LayoutParams layoutParams = this.bodyImage.getLayoutParams();
            if(chatMessageData.mediaInfo.width > ScreenAdapter.screenWidth /3 ) {
                int width = ScreenAdapter.screenWidth /3;
                int height = (int)((double)width / (chatMessageData.mediaInfo.width * 1.0 / chatMessageData.mediaInfo.height));
                int maxHeight = ScreenAdapter.adaptPxByScreen(200);
                if(height > maxHeight) {
                    height = maxHeight;
                    width = -2;
                } else {
                    width =ScreenAdapter.screenWidth /3;
                }

                layoutParams.width = width;
                layoutParams.height = height;
            } else {
                layoutParams.width = -2;
                int maxHeight = ScreenAdapter.adaptPxByScreen(200);
                if(chatMessageData.mediaInfo.height > maxHeight) {
                    layoutParams.height = maxHeight;
                } else {
                    layoutParams.height = -2;
                }
            }

            this.bodyImage.setLayoutParams(layoutParams);
            // Source priority: an existing local path first, then the path getImMessagePath builds
            // from fileName. When that path is empty, the remote url is used.
            if(null!=chatMessageData.mediaInfo.localPath && MediaManager.fileExists(chatMessageData.mediaInfo.localPath, true)) {
                ImageLoaderUtil.loadSmallRoundedImage(context, this.bodyImage, chatMessageData.mediaInfo.localPath);
            } else {
                String path =  MediaManager.getImMessagePath( MediaManager.FileType.Image , chatMessageData.mediaInfo.fileName );
                if(TextUtils.isEmpty(path)){
                    ImageLoaderUtil.loadSmallRoundedImage(context, this.bodyImage, chatMessageData.mediaInfo.url);
                }
                else {
                    ImageLoaderUtil.loadSmallRoundedImage(context, this.bodyImage, path);
                }
            }
            // Upload progress shows only for unreadCount 0 messages at sendStatus 0 whose
            // mediaStatus is 1 to 100, printed as a percentage such as "45%". Any other state
            // hides it.
            if(chatMessageData.unreadCount == 0) {
                if(chatMessageData.sendStatus == 4 || this.progressText == null || this.progressLayout == null){
                    this.progressLayout.setVisibility(View.GONE);
                }
                else if(chatMessageData.sendStatus == 0) {
                    if(chatMessageData.mediaInfo.mediaStatus > 0 && chatMessageData.mediaInfo.mediaStatus <= 100) {
                        com.torleto.client.tools.UiUtils.startViewAnimation(PlatformContext.getApplication(), this.progressIcon, com.torleto.jtycore.R.anim.chating_send_proess_rotate);
                        this.progressLayout.setVisibility(View.VISIBLE);
                        this.progressText.setText(String.valueOf(chatMessageData.mediaInfo.mediaStatus) + "%");
                    } else {
                        this.progressLayout.setVisibility(View.GONE);
                    }

                } else {
                    this.progressLayout.setVisibility(View.GONE);
                }
            } else {
                this.progressLayout.setVisibility(View.GONE);
            }
        } else {
            // Without mediaInfo, a fixed placeholder drawable is shown.
            this.bodyImage.setImageResource(R.drawable.icon);
        }

        LinearLayout layout;
        TextView spendView;
        TextView profitView;
        // Same spend-and-profit rule as bindTextItem.
        if(chatMessageData.unreadCount == 0) {
            layout = (LinearLayout)baseViewHolder.getView(R.id.chating_layout_spend_and_profit);
            if(chatMessageData.replayProfit > 0.0F || chatMessageData.amount > 0.0D) {
                spendView = (TextView)baseViewHolder.getView(R.id.chating_spend_value);
                profitView = (TextView)baseViewHolder.getView(R.id.chating_profit_value);
                spendView.setVisibility(View.GONE);
                if(chatMessageData.replayProfit > 0.0F && chatMessageData.sendStatus != 4 && this.showProfit) {
                    Drawable profitDrawable = UiUtils.getDrawable(R.drawable.ico_list_profit);
                    profitDrawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(11), ScreenAdapter.dpToPxInt(11));
                    profitView.setCompoundDrawables(profitDrawable, null, null, null);
                    profitView.setText("+" + NumberFormats.formatFloatTwoDecimals(chatMessageData.replayProfit));
                    profitView.setVisibility(View.VISIBLE);
                } else {
                    profitView.setVisibility(View.GONE);
                }

                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }
        }

        // Taps on the frame go to imageClickListener, which sends code 16 with the position; long
        // presses go to longClickListener.
        this.frameImageLayout.setTag(this.frameImageLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        this.frameImageLayout.setOnClickListener(this.imageClickListener);
        this.frameImageLayout.setOnLongClickListener(this.longClickListener);
        this.bindStatus(baseViewHolder, chatMessageData);
    }

    /**
     * Reached for callStates 34 to 36; nothing on their holders is changed.
     */
    public void bindNothing(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
    }

    /**
     * Binds a voice bubble. The playing message, matched to playingItem by hashCode, shows a
     * spinner in place of the speaker icon. Tapping the bubble goes through imageClickListener to
     * playSound, which needs the data hash under tag_data_id and the position under the layout's
     * own id, both set below.
     */
    public void bindSound( BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        this.bindCommon(baseViewHolder, chatMessageData);
        this.contentLayout = baseViewHolder.getView(R.id.chating_item_sound_layout);
        this.bodyImage = (ImageView)baseViewHolder.getView(R.id.chating_item_sound_icon);
        this.soundProgress = (ProgressBar)baseViewHolder.getView(R.id.chating_item_progressbar);
        if(this.playingItem != null && chatMessageData.hashCode() == this.playingItem.hashCode()) {
            this.soundProgress.setVisibility(View.VISIBLE);
            this.bodyImage.setVisibility(8);
        } else {
            this.soundProgress.setVisibility(8);
            this.bodyImage.setVisibility(0);
        }

        this.progressIcon = (ImageView)baseViewHolder.getView(R.id.chating_item_progress_icon);
        this.progressText =(TextView) baseViewHolder.getView(R.id.chating_item_progress_text);
        this.progressLayout=  (LinearLayout) baseViewHolder.getView(R.id.chating_item_sound_send_layout);
        // While sending, the rotating icon and a percentage appear; a negative mediaStatus is
        // shown as 0%.
        if(chatMessageData.sendStatus == 0) {
            if(chatMessageData.mediaInfo != null) {
                com.torleto.client.tools.UiUtils.startViewAnimation(PlatformContext.getApplication(), this.progressIcon, com.torleto.jtycore.R.anim.chating_send_proess_rotate);
                this.progressLayout.setVisibility(View.VISIBLE);
                this.progressText.setText(String.valueOf(chatMessageData.mediaInfo.mediaStatus < 0 ? 0 : chatMessageData.mediaInfo.mediaStatus) + "%");
            }
        } else if(this.progressLayout != null) {
            this.progressLayout.setVisibility(View.GONE);
        }


        // For peer messages, retryCount 1 selects the alternate speaker background and shows the
        // unread marker. playSound later sets retryCount to 0 on the playing item.
        if(chatMessageData.unreadCount == 1) {
            this.soundUnread = (ImageView)baseViewHolder.getView(R.id.chating_item_sound_unread);
            if(chatMessageData.retryCount == 1) {
                this.bodyImage.setBackgroundResource(R.drawable.ico_vioce_left_y);
                this.soundUnread.setVisibility(0);
            } else {
                this.bodyImage.setBackgroundResource(R.drawable.ico_vioce_left_n);
                this.soundUnread.setVisibility(8);
            }
        }

        this.soundText = (TextView)baseViewHolder.getView(R.id.chating_item_sound_text);
        if(chatMessageData.mediaInfo != null) {
            this.soundText.setText(chatMessageData.mediaInfo.formatDuration() + "\"");
            // Bubble width grows with clip length: 70 dp plus 2 dp per whole second. A 15000 ms
            // clip gets 70 + 15 × 2 = 100 dp, and a negative duration counts as 0.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenAdapter.dpToPxFloat( 70L + (chatMessageData.mediaInfo.duration < 0L ? 0L : chatMessageData.mediaInfo.duration / 1000L) * 2L ),-2);
            this.contentLayout.setLayoutParams(layoutParams);
        }

        this.contentLayout.setTag(R.id.tag_data_id, Integer.valueOf(chatMessageData.hashCode()));
        this.contentLayout.setTag(this.contentLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        this.contentLayout.setOnClickListener(this.imageClickListener);
        this.contentLayout.setOnLongClickListener(this.longClickListener);
        LinearLayout layout;
        TextView spendView;
        TextView profitView;
        if(chatMessageData.unreadCount == 0) {
            layout = (LinearLayout)baseViewHolder.getView(R.id.chating_layout_spend_and_profit);
            if(chatMessageData.replayProfit > 0.0F || chatMessageData.amount > 0.0D) {
                spendView = (TextView)baseViewHolder.getView(R.id.chating_spend_value);
                profitView = (TextView)baseViewHolder.getView(R.id.chating_profit_value);
                spendView.setVisibility(View.GONE);
                if(chatMessageData.replayProfit > 0.0F && chatMessageData.sendStatus != 4 && this.showProfit) {
                    Drawable profitDrawable = UiUtils.getDrawable(R.drawable.ico_list_profit);
                    profitDrawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(11), ScreenAdapter.dpToPxInt(11));
                    profitView.setCompoundDrawables(profitDrawable, null, null, null);
                    profitView.setText("+" + NumberFormats.formatFloatTwoDecimals(chatMessageData.replayProfit));
                    profitView.setVisibility(View.VISIBLE);
                } else {
                    profitView.setVisibility(8);
                }

                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(8);
            }
        }

        this.bindStatus(baseViewHolder, chatMessageData);
        // If this holder now shows the playing message, the playing views are re-pointed at it. A
        // later tap or clearPlaying then affects the visible bubble rather than a recycled one.
        if(this.playingItem != null && this.playingItem.hashCode() == chatMessageData.hashCode()) {
            this.playSound(this.contentLayout, true);
        }

    }

    /**
     * Binds a private photo or voice message (callState 1 or 3 that MessageTypes marks private) as
     * a placeholder card. Own messages show mediaUrl and peer messages a fixed string. Peers also
     * see "10\"" for photos and the clip length for voice.
     */
    public void bindMessage(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        this.bindCommon(baseViewHolder ,chatMessageData);
        this.contentLayout = baseViewHolder.getView(R.id.chating_item_msg_layout);
        ImageView imageView = (ImageView)baseViewHolder.getView(R.id.chating_item_msg_icon);
        TextView textView = (TextView)baseViewHolder.getView(R.id.chating_item_msg_content);
        switch(chatMessageData.callState) {
            case 1:
                imageView.setImageDrawable(UiUtils.getDrawable(R.drawable.ico_plus_private_pic));
                if(chatMessageData.unreadCount == 0) {
                    textView.setText(chatMessageData.mediaUrl);
                } else {
                    textView.setText(R.string.chat_private_photo_msg_user);
                }
                break;
            case 3:
                imageView.setImageDrawable(UiUtils.getDrawable(R.drawable.ico_plus_private_voice));
                if(chatMessageData.unreadCount == 0) {
                    textView.setText(chatMessageData.mediaUrl);
                } else {
                    textView.setText(R.string.chat_private_voice_msg_user);
                }
                break;
        }

        this.progressIcon = (ImageView)baseViewHolder.getView(R.id.chating_item_progress_icon);
        this.progressText =(TextView) baseViewHolder.getView(R.id.chating_item_progress_text);
        this.progressLayout=  (LinearLayout) baseViewHolder.getView(R.id.chating_item_sound_send_layout);
        if(chatMessageData.sendStatus == 0) {
            if(chatMessageData.mediaInfo != null) {
                com.torleto.client.tools.UiUtils.startViewAnimation(PlatformContext.getApplication(), this.progressIcon, com.torleto.jtycore.R.anim.chating_send_proess_rotate);
                this.progressLayout.setVisibility(View.VISIBLE);
                this.progressText.setText(String.valueOf(chatMessageData.mediaInfo.mediaStatus < 0 ? 0 : chatMessageData.mediaInfo.mediaStatus) + "%");
            }
        } else if(this.progressLayout != null) {
            this.progressLayout.setVisibility(View.GONE);
        }


        if(chatMessageData.unreadCount == 1) {
            this.soundText = (TextView)baseViewHolder.getView(R.id.chating_item_sound_text);
            switch(chatMessageData.callState) {
                case 1:
                    this.soundText.setText("10\"");
                    break;
                case 3:
                    if(chatMessageData.mediaInfo != null) {
                        this.soundText.setText(chatMessageData.mediaInfo.formatDuration() + "\"");
                    }
                    break;
            }
        }

        LinearLayout layout;
        TextView spendView;
        TextView profitView;
        if(chatMessageData.unreadCount == 0) {
            layout = (LinearLayout)baseViewHolder.getView(R.id.chating_layout_spend_and_profit);
            if(chatMessageData.replayProfit > 0.0F || chatMessageData.amount > 0.0D) {
                spendView = (TextView)baseViewHolder.getView(R.id.chating_spend_value);
                profitView = (TextView)baseViewHolder.getView(R.id.chating_profit_value);
                spendView.setVisibility(View.GONE);
                if(chatMessageData.replayProfit > 0.0F && chatMessageData.sendStatus != 4 && this.showProfit) {
                    Drawable profitDrawable = UiUtils.getDrawable(R.drawable.ico_list_profit);
                    profitDrawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(11), ScreenAdapter.dpToPxInt(11));
                    profitView.setCompoundDrawables(profitDrawable, null, null, null);
                    profitView.setText("+" + NumberFormats.formatFloatTwoDecimals(chatMessageData.replayProfit));
                    profitView.setVisibility(View.VISIBLE);
                } else {
                    profitView.setVisibility(8);
                }

                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(8);
            }
        }

        this.contentLayout.setTag(R.id.tag_data_id, Integer.valueOf(chatMessageData.hashCode()));
        this.contentLayout.setTag(this.contentLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        // Own cards respond to long press. Peer cards instead use soundTouchListener, which
        // reports code 29 on finger down.
        if(chatMessageData.unreadCount == 0) {
            this.contentLayout.setOnLongClickListener(this.longClickListener);
        } else {
            this.contentLayout.setOnTouchListener(this.soundTouchListener);
        }

    }

    /**
     * Binds a shared location. Its details live in extraObject, which ImMessageHelper parses from
     * the message on the first bind and later binds reuse. An empty address hides the body line.
     * The picture comes from leadingPoi when that file exists locally, and otherwise from the city
     * field.
     */
    public void bindLocation(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData)
    {
        this.bindCommon(baseViewHolder ,chatMessageData);
        this.contentLayout = baseViewHolder.getView(R.id.chating_item_location_layout);
        this.bodyImage = (ImageView)baseViewHolder.getView(R.id.chating_item_img_body);
        this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
        TextView titleView = (TextView)baseViewHolder.getView(R.id.chating_item_title);
        this.progressIcon = (ImageView) baseViewHolder.getView(R.id.chating_item_progress_icon);
        if(chatMessageData.sendStatus == 0) {
            com.torleto.client.tools.UiUtils.startViewAnimation(PlatformContext.getApplication(), this.progressIcon, com.torleto.jtycore.R.anim.chating_send_proess_rotate);
            this.progressIcon.setVisibility(View.VISIBLE);
        } else if(this.progressIcon != null) {
            this.progressIcon.setVisibility(View.GONE);
        }

        if(chatMessageData.extraObject == null) {
            ImMessageHelper.parseMessageContent(chatMessageData);
        }

        LocationInfo location = null;
        if(chatMessageData.extraObject != null && chatMessageData.extraObject instanceof LocationInfo) {
            location = (LocationInfo)chatMessageData.extraObject;
        }

        if(location != null) {
            if(TextUtils.isEmpty(location.address)) {
                this.bodyText.setVisibility(8);
            } else {
                this.bodyText.setVisibility(0);
                this.bodyText.setText(location.address);
            }

            titleView.setText(location.title);
            if(location.leadingPoi != null && MediaManager.fileExists(location.leadingPoi, true)) {
                ImageLoaderUtil.loadRoundedImageWithPlaceholder(context, this.bodyImage, location.leadingPoi, 0, R.drawable.bg_image_default_bg);
            } else {
                ImageLoaderUtil.loadRoundedImageWithPlaceholder(context, this.bodyImage, location.city, 4, R.drawable.bg_image_default_bg);
            }
        }

        LinearLayout layout;
        TextView spendView;
        TextView profitView;
        if(chatMessageData.unreadCount == 0) {
            layout = (LinearLayout)baseViewHolder.getView(R.id.chating_layout_spend_and_profit);
            if(chatMessageData.replayProfit > 0.0F || chatMessageData.amount > 0.0D) {
                spendView = (TextView)baseViewHolder.getView(R.id.chating_spend_value);
                profitView = (TextView)baseViewHolder.getView(R.id.chating_profit_value);
                spendView.setVisibility(View.GONE);
                if(chatMessageData.replayProfit > 0.0F && chatMessageData.sendStatus != 4 && this.showProfit) {
                    Drawable profitDrawable = UiUtils.getDrawable(R.drawable.ico_list_profit);
                    profitDrawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(11), ScreenAdapter.dpToPxInt(11));
                    profitView.setCompoundDrawables(profitDrawable, null, null, null);
                    profitView.setText("+" + NumberFormats.formatFloatTwoDecimals(chatMessageData.replayProfit));
                    profitView.setVisibility(View.VISIBLE);
                } else {
                    profitView.setVisibility(8);
                }

                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(8);
            }
        }

        // Taps report code 26 with the position, read back under the location layout's id, which
        // is the key set here.
        this.contentLayout.setTag(this.contentLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        this.contentLayout.setOnClickListener(this.itemClickListener);
        this.contentLayout.setOnLongClickListener(this.longClickListener);
        this.bindStatus(baseViewHolder, chatMessageData);

    }

    /**
     * Binds a notice card (callState 8) from a Notice parsed into extraObject. Without a title,
     * the cover fills the width with rounded top corners on a transparent background. With a
     * title, the cover gets 10 dp side margins, square corners and a white background. The open
     * button appears only when the notice has a link, labelled with btnName when set; tapping it
     * makes itemClickListener open that link.
     */
    public void bindSpread(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        bindCommon(baseViewHolder , chatMessageData);
        this.contentLayout = baseViewHolder.getView(R.id.chating_item_spread_layout);
        RelativeLayout bg = (RelativeLayout)baseViewHolder.getView(R.id.chating_item_img_body_bg);
        RoundImageView bodyImage = (RoundImageView)baseViewHolder.getView(R.id.chating_item_img_body);
        this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
        TextView titleView = (TextView)baseViewHolder.getView(R.id.chating_item_title);
        TextView openText = (TextView)baseViewHolder.getView(R.id.chating_item_open_text);
        LinearLayout openLayout = (LinearLayout)baseViewHolder.getView(R.id.chating_item_open_layout);
        if(chatMessageData.extraObject == null) {
            ImMessageHelper.parseMessageContent(chatMessageData);
        }

        Notice notice = null;
        if(chatMessageData.extraObject != null && chatMessageData.extraObject instanceof Notice) {
            notice = (Notice)chatMessageData.extraObject;
        }

        if(notice != null) {
            if(TextUtils.isEmpty(notice.content)) {
                this.bodyText.setVisibility(8);
            } else {
                this.bodyText.setVisibility(0);
                FaceHelper.setDefaultText(this.bodyText, notice.content);
            }

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(-1 ,-2);
            if(StringUtils.isEmptySafe(notice.title)) {
                imageParams.setMargins(0, 0, 0, 0);
                bodyImage.setLayoutParams(imageParams);
                bodyImage.setCornerRadius(8, 8, 0, 0);
                bg.setBackgroundColor(UiUtils.getColor(com.torleto.jtycore.R.color.fulltransparent));
                titleView.setVisibility(8);
            } else {
                imageParams.setMargins(ScreenAdapter.dpToPxInt(10), 0, ScreenAdapter.dpToPxInt(10), 0);
                bodyImage.setLayoutParams(imageParams);
                bodyImage.setCornerRadius(0, 0, 0, 0);
                bg.setBackgroundColor(UiUtils.getColor(R.color.white));
                titleView.setText(notice.title);
                titleView.setVisibility(View.VISIBLE);
            }
            ImageLoaderUtil.loadUrlWithSize(context, bodyImage, notice.coverUrl, 0, 0);

            if(!TextUtils.isEmpty(notice.link)) {
                if(!TextUtils.isEmpty(notice.btnName)) {
                    openText.setText(notice.btnName);
                }

                openLayout.setVisibility(0);
            } else {
                openLayout.setVisibility(8);
            }
        }

        // When the layout has an open button, taps are taken there; otherwise the whole card is
        // tappable. Either way, the card answers long presses.
        if(openLayout != null) {
            openLayout.setTag(openLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
            openLayout.setOnClickListener(this.itemClickListener);
        } else {
            this.contentLayout.setTag(this.contentLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
            this.contentLayout.setOnClickListener(this.itemClickListener);
        }
        this.contentLayout.setTag(this.contentLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        this.contentLayout.setOnLongClickListener(this.longClickListener);

    }

    /**
     * Binds a gift message. The GiftItem in extraObject supplies the icon and a name-plus-count
     * label. For own messages, mediaUrl is rewritten by sendStatus to the
     * chating_text_gift_sending string, the chating_text_gift_send_false string, or a sentence
     * with the recipient's display name. For peers, it becomes the rebate sentence, and the profit
     * is shown unformatted, such as "+1.5". bindText then renders the rewritten mediaUrl, so the
     * rewrite must come first.
     */
    public void bindGift(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        this.bindCommon(baseViewHolder, chatMessageData);
        this.bodyImage = (ImageView)baseViewHolder.getView(R.id.chating_item_gift_img);
        this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
        TextView giftText = (TextView)baseViewHolder.getView(R.id.chating_item_gift_text);
        // The click listener and tag are cleared first because a recycled holder may carry the
        // previous message's listener.
        this.bodyImage.setOnClickListener(null);
        this.bodyImage.setTag(this.bodyImage.getId(), null);
        if(chatMessageData.callState == 7) {
            if(chatMessageData.extraObject == null) {
                ImMessageHelper.parseMessageContent(chatMessageData);
            }

            GiftItem gift = null;
            if(chatMessageData.extraObject != null && chatMessageData.extraObject instanceof GiftItem) {
                gift = (GiftItem)chatMessageData.extraObject;
            }

            if(gift != null) {
                this.bodyImage.setVisibility(View.VISIBLE);
                giftText.setVisibility(View.VISIBLE);
                // Name and count are joined with no separator, so name "Rose" with count 3 shows
                // "Rose3".
                giftText.setText(gift.giftName + "" + gift.count);
                ImageLoaderUtil.loadUrlWithSize(context, this.bodyImage, gift.iconUrl, 0, 0);
                if(chatMessageData.unreadCount == 0) {
                    if(chatMessageData.sendStatus == 0) {
                        chatMessageData.mediaUrl = UiUtils.getString(R.string.chating_text_gift_sending);
                    } else if(chatMessageData.sendStatus == 4) {
                        chatMessageData.mediaUrl = UiUtils.getString(R.string.chating_text_gift_send_false);
                    } else {
                        // content is overwritten with the resolved display name, so later binds
                        // pass the already resolved name back into resolveDisplayName.
                        chatMessageData.content = ChatCache.getInstance().getUser(chatMessageData.toUid).resolveDisplayName(true, chatMessageData.content);
                        TextView nicknameView = (TextView)baseViewHolder.getView(R.id.tv_user_nickname);
                        chatMessageData.mediaUrl = UiUtils.formatString(R.string.chating_text_handsel_ok, chatMessageData.content);
                    }
                } else if(chatMessageData.unreadCount == 1) {
                    chatMessageData.content = ChatCache.getInstance().getUser(chatMessageData.toUid).resolveDisplayName(true, chatMessageData.content);
                    chatMessageData.mediaUrl = UiUtils.formatString(R.string.chating_text_rebate, chatMessageData.content);
                    TextView profitText = (TextView)baseViewHolder.getView(R.id.chating_item_gift_profit_text);
                    if(chatMessageData.replayProfit > 0.0F && this.showProfit) {
                        Drawable profitDrawable = UiUtils.getDrawable(R.drawable.ico_list_profit);
                        profitDrawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(12), ScreenAdapter.dpToPxInt(12));
                        profitText.setCompoundDrawables(profitDrawable, null, null, null);
                        profitText.setText("+" + chatMessageData.replayProfit);
                        profitText.setVisibility(View.VISIBLE);
                    } else {
                        profitText.setVisibility(8);
                    }
                }
            } else {
                this.bodyImage.setVisibility(8);
                giftText.setVisibility(8);
            }
        }

        if(chatMessageData.unreadCount == 0 && (chatMessageData.sendStatus != 4 || chatMessageData.sendStatus != 0) || chatMessageData.unreadCount == 1) {
            this.bodyImage.setTag(this.bodyImage.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
            this.bodyImage.setOnLongClickListener(this.longClickListener);
        }

        this.bodyImage.setTag(this.bodyImage.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        this.bodyImage.setOnLongClickListener(this.longClickListener);
        this.bindText(baseViewHolder, chatMessageData);
        this.bindStatus(baseViewHolder, chatMessageData);
    }

    /**
     * Binds the ice_break text used by callStates 100, 115 and 122. retryCount 100028 selects the
     * long body, with an optional header image from subtitle and a date when the position is
     * indexed and duration is positive. Any other value uses the short body, with a header image
     * taken from a String extraObject. Nothing is bound when mediaUrl is empty.
     */
    private void bindShortText(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        if(chatMessageData.retryCount == 100028) {
            if(!StringUtils.isEmptySafe(chatMessageData.mediaUrl)) {
                this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
                this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_long_body_content);
                this.bodyText.setText(Html.fromHtml(chatMessageData.mediaUrl));
                this.faceLoader.showFace(chatMessageData.timestamp, this.bodyText, chatMessageData.mediaUrl, this.getDefaultFace(FaceType.DefaultFace), this.getServerGifFace(FaceType.ServerGifFace), this.textTagHandler);

                this.headerImage = (ImageView) baseViewHolder.getView(R.id.chating_item_header);
                if(StringUtils.isEmptySafe(chatMessageData.subtitle)) {
                    this.headerImage.setVisibility(8);
                } else {
                    ImageLoaderUtil.loadAlbumImageFade(context, this.headerImage, chatMessageData.subtitle);
                    this.headerImage.setVisibility(0);
                }

                this.headerImage.setTag(this.headerImage.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
                this.headerImage.setOnClickListener(this.itemClickListener);
                ((LinearLayout)baseViewHolder.getView(R.id.chating_item_short_body)).setVisibility(8);
                ((LinearLayout)baseViewHolder.getView(R.id.chating_item_long_body)).setVisibility(0);
                if(this.dateIndexes != null && this.dateIndexes.contains(baseViewHolder.getAdapterPosition()) && chatMessageData.duration > 0L) {
                    this.dateText.setText(DateUtils.formatRelativeSeconds(chatMessageData.duration));
                    this.dateText.setVisibility(0);
                } else {
                    this.dateText.setVisibility(View.GONE);
                }
            }
        } else if(!StringUtils.isEmptySafe(chatMessageData.mediaUrl)) {
            if(chatMessageData.extraObject == null) {
                ImMessageHelper.parseMessageContent(chatMessageData);
            }

            this.headerImage = (ImageView)baseViewHolder.getView(R.id.chating_short_body_header);
            this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
            this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
            this.bodyText.setText(Html.fromHtml(chatMessageData.mediaUrl));
            this.faceLoader.showFace(chatMessageData.timestamp, this.bodyText, chatMessageData.mediaUrl, this.getDefaultFace(FaceType.DefaultFace), this.getServerGifFace(FaceType.ServerGifFace), this.textTagHandler);
            if(chatMessageData.extraObject != null && chatMessageData.extraObject instanceof String) {
                if(!StringUtils.isEmptySafe((String)chatMessageData.extraObject)) {
                    ImageLoaderUtil.loadAlbumImageFade(context, this.headerImage, (String)chatMessageData.extraObject);
                    this.headerImage.setVisibility(0);
                } else {
                    this.headerImage.setVisibility(8);
                }
            } else {
                this.headerImage.setVisibility(8);
            }

            ((LinearLayout)baseViewHolder.getView(R.id.chating_item_long_body)).setVisibility(8);
            LinearLayout bodyLayout = (LinearLayout)baseViewHolder.getView(R.id.chating_item_short_body);
            bodyLayout.setVisibility(View.VISIBLE);
            // retryCount 100052 shrinks the short body to wrap its content in both directions and
            // centres it horizontally.
            if(chatMessageData.retryCount == 100052) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                bodyLayout.setLayoutParams(layoutParams);
            }

            this.dateText.setVisibility(8);
        }

    }

    /**
     * Binds a share card (callState 116) from a UserInfo2 in extraObject. retryCount 100005 parses
     * the body through UserDetailParser; other values use ImMessageHelper. Nothing is shown unless
     * mediaUrl is non-empty and the parsed object is a UserInfo2.
     */
    private void bindShareContent(BaseViewHolder baseViewHolder, ChatMessageData data) {
        if(StringUtils.isEmptySafe(data.mediaUrl)) {
            return;
        }

        if(data.extraObject == null) {
            if(data.retryCount == 100005) {
                UserDetailParser.parseChatMessageBody(data);
            } else {
                ImMessageHelper.parseMessageContent(data);
            }
        }

        if(data.extraObject != null && data.extraObject instanceof UserInfo2) {
            this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
            this.headerImage = (ImageView)baseViewHolder.getView(R.id.chating_item_header);
            this.bodyImage = (ImageView)baseViewHolder.getView(R.id.chating_header);
            this.icoImage = (ImageView)baseViewHolder.getView(R.id.chating_ico);
            this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
            RelativeLayout openLayout = (RelativeLayout)baseViewHolder.getView(R.id.chating_item_open_layout);
            this.contentLayout = baseViewHolder.getView(R.id.chating_item_spread_layout);
            TextView openText = (TextView)baseViewHolder.getView(R.id.chating_item_open_text);
            // Alpha is reset because only the 100023 branch dims the image, and a recycled view
            // may still be dimmed.
            this.bodyImage.setAlpha(1.0F);
            if(data.retryCount != 100023) {
                switch(data.retryCount) {
                    case 100036:
                    case 100037:
                        UserInfo2 userInfo2 = (UserInfo2)data.extraObject;
                        if(!StringUtils.isEmptySafe(userInfo2.headerUrl)) {
                            ImageLoaderUtil.loadAlbumImageFade(context, this.icoImage, userInfo2.headerUrl);
                            this.bodyImage.setVisibility(8);
                            this.icoImage.setVisibility(0);
                        } else {
                            this.bodyImage.setVisibility(8);
                            this.icoImage.setVisibility(8);
                        }

                        // For 100036 and 100037, the open button shows only when a link is
                        // present, with btnName as its label when set.
                        if(!StringUtils.isEmptySafe(userInfo2.link)) {
                            if(!StringUtils.isEmptySafe(userInfo2.btnName)) {
                                openText.setText(userInfo2.btnName);
                            }

                            openLayout.setVisibility(0);
                        } else {
                            openLayout.setVisibility(8);
                        }
                        break;
                    default:
                        break;
                }
                UserInfo2 info = (UserInfo2)data.extraObject;
                ImageLoaderUtil.loadWithType(context, 1, this.bodyImage,(Object)info.headerUrl );
                this.bodyImage.setVisibility(0);
                this.icoImage.setVisibility(8);
            } else {
                UserInfo2 info = (UserInfo2)data.extraObject;
                ImageLoaderUtil.loadUserAvatar(context, this.bodyImage, info.headerUrl, R.drawable.bg_up_read_e1, R.drawable.img_user_header_man);
                this.bodyImage.setVisibility(0);
                this.icoImage.setVisibility(8);
                UserDetail userDetail = ChatCache.getInstance().getUser(UserSession.userId);
                // The avatar is dimmed to 10% opacity when GuardPermission reports a non-zero
                // entry state, unless the current user has memberType 2 and passes
                // isAboveAppLevel.
                if((userDetail.memberType != 2 || !userDetail.isAboveAppLevel()) && GuardPermission.getEntryState(UserSession.getUserSettings(true)) != 0) {
                    this.bodyImage.setAlpha(0.1F);
                }
            }

            this.faceLoader.showFace(data.timestamp, this.bodyText, data.mediaUrl, this.getDefaultFace(FaceType.DefaultFace), this.getServerGifFace(FaceType.ServerGifFace), this.textTagHandler);
            UserDetail user = ChatCache.getInstance().getUser(data.toUid);
            // Sender avatar: own messages use the current user, system accounts a bundled
            // resource, and others the cached peer record.
            if(data.unreadCount == 0) {
                ImageLoaderUtil.loadWithType(context, 1, this.headerImage,(Object)ChatCache.getInstance().loadUser(UserSession.userId, true).nickname );
            } else if(SystemUserHelper.isSystemUser(data.toUid)) {
                ImageLoaderUtil.loadWithType(context, 1, this.headerImage , Integer.valueOf(SystemUserHelper.getSystemUserAvatar(data.toUid)));
            } else {
                ImageLoaderUtil.loadWithType(context, 1, this.headerImage, (Object)user.nickname );
            }

            if(this.dateIndexes != null && this.dateIndexes.contains(baseViewHolder.getAdapterPosition())) {
                this.dateText.setText(DateUtils.formatRelativeSeconds(data.duration));
                this.dateText.setVisibility(View.VISIBLE);
            } else {
                this.dateText.setVisibility(View.GONE);
            }

            // The header and open button get tap listeners and the card a long-press listener, all
            // tagged with the position.
            this.setClickTags(this.headerImage, openLayout, this.contentLayout, baseViewHolder);
        }

    }

    /**
     * Binds a release card (callState 117) whose extraObject type depends on retryCount: 100038
     * Stats, 100039 TopicInfo, 100040 ItemDetail, 100041 AlbumItem. The count badge starts hidden
     * and appears only for the Stats and ItemDetail kinds when their image lists are non-empty.
     * The date is always shown.
     */
    private void bindReleaseContent(BaseViewHolder baseViewHolder, ChatMessageData data) {
        if(data.extraObject == null) {
            ImMessageHelper.parseMessageContent(data);
        }

        if(data.extraObject != null) {
            TextView releaseText = (TextView)baseViewHolder.getView(R.id.chating_item_release);
            this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
            TextView bodyView = (TextView)baseViewHolder.getView(R.id.chating_item_body);
            LinearLayout numLayout = (LinearLayout)baseViewHolder.getView(R.id.chating_img_num_layout);
            numLayout.setVisibility(View.GONE);
            TextView numText = (TextView)baseViewHolder.getView(R.id.chating_img_num_text);
            RelativeLayout headerLayout = (RelativeLayout)baseViewHolder.getView(R.id.chating_header_layout);
            this.bodyImage = (ImageView)baseViewHolder.getView(R.id.chating_header);
            LinearLayout openLayout = (LinearLayout)baseViewHolder.getView(R.id.chating_item_open_layout);
            this.contentLayout = baseViewHolder.getView(R.id.chating_convert_layout);
            Stats stats;
            switch(data.retryCount) {
                case 100038:
                    stats = (Stats)data.extraObject;
                    if(stats != null) {
                        releaseText.setText(UiUtils.formatString(R.string.im_user_release, new Object[]{}));
                        if(stats.goods != null && stats.goods.size() > 0) {
                            ImageLoaderUtil.loadDynamicPaperImage(context, this.bodyImage, stats.goods.get(0).url, 1);
                            numLayout.setVisibility(View.VISIBLE);
                            numText.setText("" + stats.goods.size());
                            this.bodyImage.setVisibility(View.VISIBLE);
                            headerLayout.setVisibility(View.VISIBLE);
                        } else {
                            this.bodyImage.setVisibility(8);
                            headerLayout.setVisibility(8);
                        }

                        // Body text falls back in order: description, name, a fixed music string
                        // when rewards exist, then mediaUrl.
                        if(!StringUtils.isEmptySafe(stats.description)) {
                            FaceHelper.setDefaultText(bodyView, stats.description);
                        } else if(!StringUtils.isEmptySafe(stats.name)) {
                            FaceHelper.setDefaultText(bodyView, stats.name);
                        } else if(stats.rewards != null && stats.rewards.size() > 0) {
                            bodyView.setText(UiUtils.getString(com.torleto.jtycore.R.string.im_user_dynamic_music));
                        } else if(!StringUtils.isEmptySafe(data.mediaUrl)) {
                            bodyView.setText(data.mediaUrl);
                        }
                    }
                    break;
                case 100039:
                    TopicInfo topic = (TopicInfo)data.extraObject;
                    if(topic != null) {
                        releaseText.setText(UiUtils.formatString(R.string.im_user_release, new Object[]{}));
                        if(!StringUtils.isEmptySafe(topic.coverUrl)) {
                            ImageLoaderUtil.loadCoteriePaperImage(context, this.bodyImage, topic.coverUrl);
                            this.bodyImage.setVisibility(View.VISIBLE);
                            headerLayout.setVisibility(View.VISIBLE);
                        } else {
                            this.bodyImage.setVisibility(View.GONE);
                            headerLayout.setVisibility(View.GONE);
                        }

                        if(!StringUtils.isEmptySafe(topic.title)) {
                            bodyView.setText(topic.title);
                        } else if(!StringUtils.isEmptySafe(data.mediaUrl)) {
                            bodyView.setText(data.mediaUrl);
                        }
                    }
                    break;
                case 100040:
                    ItemDetail item1 = (ItemDetail)data.extraObject;
                    if(item1 != null) {
                        releaseText.setText(UiUtils.formatString(R.string.im_user_release, new Object[]{}));
                        if(item1.covers != null && item1.covers.size() > 0) {
                            ImageLoaderUtil.loadCoteriePaperImage(context, this.bodyImage, item1.covers.get(0));
                            numLayout.setVisibility(View.VISIBLE);
                            numText.setText("" + item1.covers.size());
                            this.bodyImage.setVisibility(View.VISIBLE);
                            headerLayout.setVisibility(View.VISIBLE);
                        } else {
                            this.bodyImage.setVisibility(8);
                            headerLayout.setVisibility(8);
                        }

                        if(!StringUtils.isEmptySafe(item1.resume)) {
                            FaceHelper.setDefaultText(bodyView, item1.resume);
                        } else if(!StringUtils.isEmptySafe(data.mediaUrl)) {
                            bodyView.setText(data.mediaUrl);
                        }
                    }
                    break;
                case 100041:
                    AlbumItem item2 = (AlbumItem)data.extraObject;
                    if(item2 != null) {
                        releaseText.setText(UiUtils.formatString(R.string.im_user_release, new Object[]{}));
                        if(!StringUtils.isEmptySafe(item2.mediaUrl)) {
                            ImageLoaderUtil.loadAlbumImage(context, this.bodyImage, item2.mediaUrl);
                            this.bodyImage.setVisibility(View.VISIBLE);
                            headerLayout.setVisibility(View.VISIBLE);
                        } else {
                            this.bodyImage.setVisibility(View.GONE);
                            headerLayout.setVisibility(View.GONE);
                        }

                        if(!StringUtils.isEmptySafe(item2.title)) {
                            bodyView.setText(item2.title);
                        } else {
                            bodyView.setText(UiUtils.formatString(R.string.im_user_release, new Object[]{}));
                        }
                    }
                    break;
                default:
                    break;
            }

            this.dateText.setText(DateUtils.formatRelativeSeconds(data.duration));
            this.dateText.setVisibility(View.VISIBLE);
            this.setClickTags((ImageView)null, openLayout, this.contentLayout, baseViewHolder);
        }

    }

    /**
     * Binds a photo request (callState 120). retryCount 0 shows the fixed request text, with long
     * press on the card. retryCount 1 shows mediaUrl with an open button labelled select_send,
     * which reports code 28 when tapped.
     */
    private void bindSelectPhoto(BaseViewHolder baseViewHolder, ChatMessageData data) {
        this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
        this.headerImage = (ImageView)baseViewHolder.getView(R.id.chating_item_header);
        this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
        switch(data.retryCount) {
            case 0:
                this.contentLayout = baseViewHolder.getView(R.id.chating_convert_layout);
                this.bodyText.setText(UiUtils.getString(R.string.ask_for_photo_send_msg));
                this.setClickTags(this.headerImage, (View)null, this.contentLayout, baseViewHolder);
                break;
            case 1:
                RelativeLayout openLayout = (RelativeLayout)baseViewHolder.getView(R.id.chating_item_open_layout);
                this.contentLayout = baseViewHolder.getView(R.id.chating_item_spread_layout);
                TextView openText = (TextView)baseViewHolder.getView(R.id.chating_item_open_text);
                this.bodyText.setText(data.mediaUrl);
                openText.setText(UiUtils.getString(R.string.select_send));
                FaceHelper.setDefaultText(this.bodyText, data.mediaUrl);
                this.setClickTags(this.headerImage, openLayout, this.contentLayout, baseViewHolder);
                break;
            default:
                break;
        }

        UserDetail user = ChatCache.getInstance().getUser(data.toUid);
        if(data.unreadCount == 0) {
            ImageLoaderUtil.loadWithType(context, 1, this.headerImage,(Object) ChatCache.getInstance().loadUser(UserSession.userId, true).nickname );
        } else if(SystemUserHelper.isSystemUser(data.toUid)) {
            ImageLoaderUtil.loadWithType(context, 1, this.headerImage , Integer.valueOf(SystemUserHelper.getSystemUserAvatar(data.toUid)));
        } else {
            ImageLoaderUtil.loadWithType(context, 1, this.headerImage, (Object)user.nickname );
        }

        if(this.dateIndexes != null && this.dateIndexes.contains(baseViewHolder.getAdapterPosition())) {
            this.dateText.setText(DateUtils.formatRelativeSeconds(data.duration));
            this.dateText.setVisibility(View.VISIBLE);
        } else {
            this.dateText.setVisibility(View.GONE);
        }

    }

    /**
     * Binds a call record (callState 121). When StringUtils.isNonZeroTime accepts subtitle, the
     * calling-time sentence is shown in white; otherwise mediaUrl is shown in the pink colour.
     * retryCount 1 and 2 choose the call and video icons. Tapping the call button reports code 31
     * with that retryCount.
     */
    private void bindCall(BaseViewHolder baseViewHolder, ChatMessageData data) {
        if(data.extraObject == null) {
            ImMessageHelper.parseMessageContent(data);
        }

        this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
        this.headerImage = (ImageView)baseViewHolder.getView(R.id.chating_item_header);
        this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
        RelativeLayout callLayout = (RelativeLayout)baseViewHolder.getView(R.id.layout_btn_call);
        ImageView callIcon = (ImageView)baseViewHolder.getView(R.id.iv_call_ico);
        this.contentLayout = baseViewHolder.getView(R.id.chating_convert_layout);
        if(StringUtils.isNonZeroTime(data.subtitle)) {
            this.bodyText.setText(UiUtils.formatString(R.string.calling_time, data.subtitle));
            this.bodyText.setTextColor(UiUtils.getColor(R.color.white));
        } else {
            this.bodyText.setText(data.mediaUrl);
            this.bodyText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
        }

        this.setClickTags(this.headerImage, (View)null, this.contentLayout, baseViewHolder);
        switch(data.retryCount) {
            case 1:
                callIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_call_ico));
                break;
            case 2:
                callIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_video_ico));
                break;
        }

        UserDetail user = ChatCache.getInstance().getUser(data.toUid);
        if(data.unreadCount == 0) {
            ImageLoaderUtil.loadWithType(context, 1, this.headerImage,(Object) ChatCache.getInstance().loadUser(UserSession.userId, true).nickname );
        } else if(SystemUserHelper.isSystemUser(data.toUid)) {
            ImageLoaderUtil.loadWithType(context, 1, this.headerImage , Integer.valueOf(SystemUserHelper.getSystemUserAvatar(data.toUid)));
        } else {
            ImageLoaderUtil.loadWithType(context, 1, this.headerImage, (Object)user.nickname );
        }

        // The profit label uses the same conditions as the spend-and-profit row, but without the
        // surrounding row.
        TextView profitText = (TextView)baseViewHolder.getView(R.id.chating_profit_value);
        if(data.replayProfit > 0.0F && data.sendStatus != 4 && this.showProfit) {
            Drawable profitDrawable = UiUtils.getDrawable(R.drawable.ico_list_profit);
            profitDrawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(11), ScreenAdapter.dpToPxInt(11));
            profitText.setCompoundDrawables(profitDrawable, null, null, null);
            profitText.setText("+" + NumberFormats.formatFloatTwoDecimals(data.replayProfit));
            profitText.setVisibility(View.VISIBLE);
        } else {
            profitText.setVisibility(8);
        }

        if(this.dateIndexes != null && this.dateIndexes.contains(baseViewHolder.getAdapterPosition())) {
            this.dateText.setText(DateUtils.formatRelativeSeconds(data.duration));
            this.dateText.setVisibility(View.VISIBLE);
        } else {
            this.dateText.setVisibility(View.GONE);
        }

        callLayout.setTag(callLayout.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
        callLayout.setOnClickListener(this.itemClickListener);
    }

    /**
     * retryCount 0 and 1 choose two different icons and any other value a third; the icon is made
     * visible in every case.
     */
    private void bindGiftIcon(BaseViewHolder baseViewHolder, ChatMessageData data) {
        ImageView iconView = (ImageView)baseViewHolder.getView(R.id.iv_gift_ico);
        switch(data.retryCount) {
            case 0:
                iconView.setImageDrawable(UiUtils.getDrawable(R.drawable.ico_gift));
                iconView.setVisibility(View.VISIBLE);
                break;
            case 1:
                iconView.setImageDrawable(UiUtils.getDrawable(R.drawable.gift_open));
                iconView.setVisibility(View.VISIBLE);
                break;
            default:
                iconView.setImageDrawable(UiUtils.getDrawable(R.drawable.ico_gift_no));
                iconView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Binds a profile card (callState 119). It uses the current user on own messages and the peer
     * otherwise, both loaded through ChatCache.loadUser. The age label shows sortOrder when
     * positive or when no birthday is set, and otherwise the age from getAgeFromDate. memberType 1
     * picks the male styling with the formatted latitude value; any other value picks the female
     * styling with distance.
     */
    private void bindUserCard(BaseViewHolder baseViewHolder, ChatMessageData data) {
        UserDetail user = null;
        this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
        this.contentLayout = baseViewHolder.getView(R.id.chating_convert_layout);
        this.headerImage = (ImageView)baseViewHolder.getView(R.id.chating_item_header);
        ImageView imageView = (ImageView)baseViewHolder.getView(R.id.iv_user_image);
        TextView nameText = (TextView)baseViewHolder.getView(R.id.tv_user_name);
        TextView sexText = (TextView)baseViewHolder.getView(R.id.tv_user_sex);
        TextView signText = (TextView)baseViewHolder.getView(R.id.tv_user_constellation);
        ImageView realIcon = (ImageView)baseViewHolder.getView(R.id.iv_real_ico);
        ImageView typeIcon = (ImageView)baseViewHolder.getView(R.id.tv_type_ico);
        TextView typeText = (TextView)baseViewHolder.getView(R.id.tv_user_type_value);
        TextView descText = (TextView)baseViewHolder.getView(R.id.tv_user_sign);
        if(data.unreadCount == 0) {
            user = ChatCache.getInstance().loadUser(UserSession.userId, true);
        } else {
            user = ChatCache.getInstance().loadUser(data.toUid, true);
        }

        if(user != null) {

            if(data.unreadCount == 0) {
                ImageLoaderUtil.loadWithType(context, 1, this.headerImage,(Object) ChatCache.getInstance().loadUser(UserSession.userId, true).nickname );
            } else if(SystemUserHelper.isSystemUser(data.toUid)) {
                ImageLoaderUtil.loadWithType(context, 1, this.headerImage , Integer.valueOf(SystemUserHelper.getSystemUserAvatar(data.toUid)));
            } else {
                ImageLoaderUtil.loadWithType(context, 1, this.headerImage, (Object)user.nickname );
            }
            ImageLoaderUtil.loadWithType(context, 3, imageView,(Object) user.nickname );
            FaceHelper.setFaceText(nameText, user.name);
            if(user.sortOrder > 0) {
                sexText.setText(" " + String.valueOf(user.sortOrder));
            } else if(StringUtils.isEmptySafe(user.birthday)) {
                sexText.setText(" " + String.valueOf(user.sortOrder));
            } else {
                sexText.setText(" " + StringUtils.getAgeFromDate(user.birthday));
            }

            Drawable drawable;
            if(user.memberType == 1) {
                drawable = UiUtils.getDrawable(R.drawable.ico_sex_male_while);
                sexText.setBackgroundResource(R.drawable.shape_round_sex_man);
                typeIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.vv_ico_wealth));
                typeText.setText(NumberFormats.formatInteger(user.latitude));
            } else {
                drawable = UiUtils.getDrawable(R.drawable.ico_sex_female_while);
                sexText.setBackgroundResource(R.drawable.shape_round_sex_women);
                typeIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.vv_ico_charm));
                typeText.setText(NumberFormats.formatInteger(user.distance));
            }

            // Bounds must be set before setCompoundDrawables, so the drawable's minimum size is
            // used.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            sexText.setCompoundDrawables(drawable, null, null, null);
            if(!StringUtils.isEmptySafe(user.backgroundUrl)) {
                signText.setText(user.backgroundUrl);
                signText.setVisibility(View.VISIBLE);
            } else {
                signText.setVisibility(8);
            }

            if(user.isStatusNormal()) {
                realIcon.setVisibility(View.VISIBLE);
            } else {
                realIcon.setVisibility(8);
            }

            if(user.signature != null && !StringUtils.isEmptySafe(user.signature)) {
                FaceHelper.setFaceText(descText, user.signature);
            }
        }

        if(this.dateIndexes != null) {
            this.dateText.setText(DateUtils.formatRelativeSeconds(data.duration));
            this.dateText.setVisibility(View.VISIBLE);
        } else {
            this.dateText.setVisibility(View.GONE);
        }

        this.setClickTags(this.headerImage, (View)null, this.contentLayout, baseViewHolder);
    }

    /**
     * Binds the ask-for-privilege prompt (callState 123). retryCount 0 labels the button
     * menu_replay and other values menu_replayed. A tap reports code 32 with the message itself.
     */
    private void bindReplay(BaseViewHolder baseViewHolder, ChatMessageData data) {
        this.dateText = (TextView)baseViewHolder.getView(R.id.chating_item_date);
        TextView replayBtn = (TextView)baseViewHolder.getView(R.id.tv_btn);
        if(data.retryCount == 0) {
            replayBtn.setText(UiUtils.getString(R.string.menu_replay));
        } else {
            replayBtn.setText(UiUtils.getString(R.string.menu_replayed));
        }

        if(this.dateIndexes != null) {
            this.dateText.setText(DateUtils.formatRelativeSeconds(data.duration));
            this.dateText.setVisibility(View.VISIBLE);
        } else {
            this.dateText.setVisibility(View.GONE);
        }

        this.setClickTags((ImageView)null, replayBtn, (View) null, baseViewHolder);
    }

    /**
     * Binds callState 124 in the ice_break layout without a header image. With the hint flag set,
     * mediaUrl gets a send hint plus an ask or ask-again prompt when retryCount is 0 (canAskAgain
     * picks which), or a receive hint otherwise, and the result is drawn through faceLoader.
     * Without the flag, the plain text is set.
     */
    private void bindPrivilegeText(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        if(!StringUtils.isEmptySafe(chatMessageData.mediaUrl)) {
            this.headerImage = (ImageView)baseViewHolder.getView(R.id.chating_short_body_header);
            this.headerImage.setVisibility(View.GONE);
            this.bodyText = (TextView)baseViewHolder.getView(R.id.chating_item_body);
            if(this.showTencentHint) {
                String content = chatMessageData.mediaUrl;
                if(chatMessageData.retryCount == 0) {
                    if(this.canAskAgain) {
                        content = content + UiUtils.getString(R.string.chating_msg_text_have_tencent_send_hint) + UiUtils.getString(R.string.chating_ask_for_privilege_again);
                    } else {
                        content = content + UiUtils.getString(R.string.chating_msg_text_have_tencent_send_hint) + UiUtils.getString(R.string.chating_ask_for_privilege);
                    }
                } else {
                    content = content + UiUtils.getString(R.string.chating_msg_text_have_tencent_receive_hint);
                }

                this.faceLoader.showFace(chatMessageData.timestamp, this.bodyText, content, this.getDefaultFace(FaceType.DefaultFace), this.getServerGifFace(FaceType.ServerGifFace), this.textTagHandler);
            } else {
                this.bodyText.setText(chatMessageData.mediaUrl);
            }

            ((LinearLayout)baseViewHolder.getView(R.id.chating_item_long_body)).setVisibility(8);
            ((LinearLayout)baseViewHolder.getView(R.id.chating_item_short_body)).setVisibility(0);
        }

    }

    /**
     * Attaches position tags and listeners for the card layouts. The first two views get
     * itemClickListener and the third longClickListener. Each is tagged under its own id so the
     * listener can read the position back. Any of the three may be null.
     */
    private void setClickTags(ImageView downView, View upView, View longClickView, BaseViewHolder baseViewHolder) {
        if(downView != null) {
            downView.setTag(downView.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
            downView.setOnClickListener(this.itemClickListener);
        }

        if(upView != null) {
            upView.setTag(upView.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
            upView.setOnClickListener(this.itemClickListener);
        }

        if(longClickView != null) {
            longClickView.setTag(longClickView.getId(), Integer.valueOf(baseViewHolder.getAdapterPosition()));
            longClickView.setOnLongClickListener(this.longClickListener);
        }

    }

    /**
     * Views of the holder currently being bound, shared by all binders. Each bind method reassigns
     * the ones it uses, so they are only meaningful during a bind.
     */
    TextView statusText;
    ImageView statusIcon;
    TextView usernameText;
    TextView dateText;
    ImageView headerImage;
    ImageView bodyImage ;
    ImageView icoImage;
    ProgressBar soundProgress;
    ImageView soundUnread;
    ImageView progressIcon;
    TextView soundText;
    TextView bodyText ;
    TextView progressText;
    LinearLayout progressLayout;
    /**
     * Context used for image loading and navigation, captured in the constructor.
     */
    private Context context;

    private FaceImageGetter defaultFace = null;
    private FaceImageGetter serverGifFace = null;


    /**
     * The id is simply the position, so ids shift whenever messages are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    /**
     * Removes the closing marker and turns the opening marker into an anchor whose href is the
     * type digit. For example, "Agift_resendB/gift_resend" first loses "/gift_resend" to become
     * "Agift_resendB", then becomes "A<a href='1'>B". The closing marker must go first because it
     * contains the opening name.
     */
    private String replaceLink(String content, String tag, String type) {
        content = content.replace("/" + tag, "");
        content = content.replace(tag, "<a href=\'" + type + "\'>");
        return content;
    }

    /**
     * Converts the first gift tag pair found into clickable, coloured text. Only one kind is
     * handled per message, checked in the order resend, to-voice, rebate. Html.fromHtml yields
     * URLSpans whose URL is the digit; these become a LinkSpan plus a colour span. "1" gives
     * action 9 in red and "2" action 6 in orange, both carrying the position; "3" gives action 7
     * in orange. The result is null when no pair exists or anything throws, and bindText then
     * shows the raw text.
     */
    private SpannableStringBuilder buildGiftLinks(String content, int position) {
        SpannableStringBuilder spannableStringBuilder = null;
        if(content != null) {
            try {
                Spanned spanned = null;
                if(content.indexOf("gift_resend") > -1 && content.indexOf("/gift_resend") > -1) {
                    content = this.replaceLink(content, "gift_resend", "1");
                    spanned = Html.fromHtml(content);
                } else if(content.indexOf("gift_tovoice") > -1 && content.indexOf("/gift_tovoice") > -1) {
                    content = this.replaceLink(content, "gift_tovoice", "2");
                    spanned = Html.fromHtml(content);
                } else if(content.indexOf("gift_rebate") > -1 && content.indexOf("/gift_rebate") > -1) {
                    content = this.replaceLink(content, "gift_rebate", "3");
                    spanned = Html.fromHtml(content);
                }

                if(spanned != null) {
                    URLSpan[] urlSpan = spanned.getSpans(0, spanned.length(), URLSpan.class);
                    spannableStringBuilder = new SpannableStringBuilder(spanned);
                    // clearSpans drops every span from fromHtml, including the URLSpans and any
                    // HTML styling, so only the spans added below remain.
                    spannableStringBuilder.clearSpans();

                    for(int j = 0; j < urlSpan.length; ++j) {
                        ChatingAdapter.LinkSpan linkSpan = new ChatingAdapter.LinkSpan();
                        spannableStringBuilder.setSpan(linkSpan, spanned.getSpanStart(urlSpan[j]), spanned.getSpanEnd(urlSpan[j]), 33);
                        if("1".equals(urlSpan[j].getURL())) {
                            linkSpan.action = 9;
                            linkSpan.position = position;
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(214, 0, 0)), spanned.getSpanStart(urlSpan[j]), spanned.getSpanEnd(urlSpan[j]), 33);
                        } else if("2".equals(urlSpan[j].getURL())) {
                            linkSpan.action = 6;
                            linkSpan.position = position;
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(250, 120, 0)), spanned.getSpanStart(urlSpan[j]), spanned.getSpanEnd(urlSpan[j]), 33);
                        } else if("3".equals(urlSpan[j].getURL())) {
                            linkSpan.action = 7;
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(250, 120, 0)), spanned.getSpanStart(urlSpan[j]), spanned.getSpanEnd(urlSpan[j]), 33);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLog.logException(1, e);
                AppLogs.logException(e);
                spannableStringBuilder = null;
            }
        }

        return spannableStringBuilder;
    }

    /**
     * Handles voice bubble state. With isDown true (a rebind), it only points the playing icon and
     * spinner at this bubble and shows the spinner. With isDown false (a tap), it first restores
     * the previous bubble, then compares playingItem's hash with the tag_data_id tag, an Integer
     * whose hashCode is its value. A match stops playback with code 17. Otherwise it shows the
     * spinner, sets retryCount 0 on the recorded playing item, hides this bubble's unread marker
     * and requests playback with code 16. Both codes carry the position.
     */
    private void playSound(View view, boolean isDown) {
        if(this.eventListener != null) {
            if(!isDown) {
                if(this.playingIcon != null) {
                    this.playingIcon.setVisibility(0);
                    this.playingIcon = null;
                }

                if(this.playingProgress != null) {
                    this.playingProgress.setVisibility(8);
                    this.playingProgress = null;
                }

                if(this.playingItem != null && this.playingItem.hashCode() == view.getTag(R.id.tag_data_id).hashCode()) {
                    this.playingItem = null;
                    this.eventListener.onIntEvent(17, view.getTag(view.getId()));
                } else {
                    this.playingIcon = (ImageView)view.findViewById(R.id.chating_item_sound_icon);
                    this.playingProgress = (ProgressBar)view.findViewById(R.id.chating_item_progressbar);
                    this.playingIcon.setVisibility(8);
                    this.playingProgress.setVisibility(0);
                    if(this.playingItem != null) {
                        this.playingItem.retryCount = 0;
                        View soundUnread = view.findViewById(R.id.chating_item_sound_unread);
                        if(soundUnread != null) {
                            soundUnread.setVisibility(8);
                        }
                    }

                    this.eventListener.onIntEvent(16, view.getTag(view.getId()));
                }
            } else {
                this.playingIcon = (ImageView)view.findViewById(R.id.chating_item_sound_icon);
                this.playingProgress = (ProgressBar)view.findViewById(R.id.chating_item_progressbar);
                this.playingIcon.setVisibility(8);
                this.playingProgress.setVisibility(0);
            }
        }

    }

    public void setUseTextFilter(boolean useTextFilter) {
        this.useTextFilter = useTextFilter;
    }

    /**
     * Delays the sending spinner of a text message. It is posted 500 ms after creation and starts
     * the rotation only if the message is still at sendStatus 0 by then. It lives in the message's
     * payload, so a rebind reuses it rather than scheduling a second one.
     */
    class ProgressAnimTask implements Runnable {
        ChatMessageData item = null;
        View progressView = null;
        long createdTime = 0L;
        long elapsed = 0L;

        public ProgressAnimTask(ChatMessageData item, View view) {
            this.createdTime = System.currentTimeMillis();
            this.progressView = view;
            this.item = item;
        }

        /**
         * Moves the task to a new progress view after a rebind, cancelling any pending run first.
         * If at least 500 ms have passed since creation, the rotation starts at once. Otherwise
         * the task is posted again after a delay equal to the time already elapsed: 200 ms after
         * creation, it runs 200 ms later.
         */
        public void updateProgressView(View view) {
            try {
                if(this.progressView != null) {
                    this.progressView.setAnimation(null);
                    ChatingAdapter.this.handler.removeCallbacks(this);
                }

                this.progressView = view;
                this.elapsed = System.currentTimeMillis() - this.createdTime;
                if(this.elapsed >= 500L) {
                    com.torleto.client.tools.UiUtils.startViewAnimation(PlatformContext.getApplication(), this.progressView, com.torleto.jtycore.R.anim.chating_send_proess_rotate);
                } else {
                    ChatingAdapter.this.handler.postDelayed(this, this.elapsed);
                }
            } catch (Exception e) {
                AppLogs.logException(e);
            }

        }

        @Override
        public void run() {
            // The check runs when the post fires, so a message that finished sending in the
            // meantime never shows the rotation.
            if(this.item != null && this.item.sendStatus == 0 && this.progressView != null) {
                com.torleto.client.tools.UiUtils.startViewAnimation(PlatformContext.getApplication(), this.progressView, com.torleto.jtycore.R.anim.chating_send_proess_rotate).startNow();
            }

        }

        /**
         * Stops the rotation and removes any pending run. bindStatus calls it once the message
         * leaves status 0.
         */
        public void cancelProgress() {
            if(this.progressView != null) {
                this.progressView.setAnimation(null);
                ChatingAdapter.this.handler.removeCallbacks(this);
            }

            this.progressView = null;
        }
    }

    /**
     * Created with no Looper argument, so it uses the looper of the thread that constructs the
     * adapter. The adapter therefore has to be built on a looper thread, such as the main thread,
     * for the posted spinner tasks to touch views.
     */
    Handler handler = new Handler();

    /**
     * Stops the face animation still attached to a recycled row when it belongs to a different
     * message. The key is a Long tag stored under chating_item_body on the convert layout. A
     * missing tag fails unboxing and is ignored, as is a key of 0 or less.
     */
    void recycleAnimation(BaseViewHolder baseViewHolder, ChatMessageData chatMessageData) {
        View bodyView = baseViewHolder.getView(R.id.chating_convert_layout);
        if(bodyView != null) {
            try {
                long lastAnimKey = (Long)bodyView.getTag(R.id.chating_item_body);
                if(lastAnimKey > 0L && lastAnimKey != chatMessageData.timestamp) {
                    this.faceLoader.stopFace(lastAnimKey);
                }
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Clickable text span whose action decides the event code sent on tap: 0 sends 10, 1 sends 2,
     * 5 sends 14, 7 sends 7, and 6 and 9 send their own number together with the position.
     */
    public class LinkSpan extends ClickableSpan {
        public int action;
        public Long itemId;
        public int position;

        /**
         * Default values: action 0, item id 0, and position -1 for spans that need no position.
         */
        public LinkSpan() {
            this.action = 0;
            this.itemId = Long.valueOf(0L);
            this.position = -1;
        }

        @Override
        public void onClick(View view) {
            switch(this.action) {
                case 0:
                    if(ChatingAdapter.this.eventListener != null) {
                        ChatingAdapter.this.eventListener.onIntEvent(10, null);
                    }
                    break;
                case 1:
                    if(ChatingAdapter.this.eventListener != null) {
                        ChatingAdapter.this.eventListener.onIntEvent(2, null);
                    }
                    break;
                case 5:
                    if(ChatingAdapter.this.eventListener != null) {
                        ChatingAdapter.this.eventListener.onIntEvent(14, null);
                    }
                    break;
                case 6:
                    if(ChatingAdapter.this.eventListener != null) {
                        ChatingAdapter.this.eventListener.onIntEvent(6, Integer.valueOf(this.position));
                    }
                    break;
                case 7:
                    if(ChatingAdapter.this.eventListener != null) {
                        ChatingAdapter.this.eventListener.onIntEvent(7, null);
                    }
                    break;
                case 9:
                    if(ChatingAdapter.this.eventListener != null) {
                        ChatingAdapter.this.eventListener.onIntEvent(9, Integer.valueOf(this.position));
                    }
                    break;
                default:
                    break;
            }

        }
    }
    /**
     * Receives taps on server tags inside face-rendered text, through the LinkTagHandler built in
     * the constructor, and forwards the tag as code 27.
     */
    ServerTagCallback tagClickListener = new ServerTagCallback() {
        @Override
        public void onServerTagResult(ServerTag tag, boolean hasMore, Object extraData) {
            eventListener.onIntEvent(27, tag);
        }
    } ;
    /**
     * Reports code 29 with the position tag when a finger goes down on a peer private card.
     * Returning false leaves the touch to the view's other handlers.
     */
    View.OnTouchListener soundTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if( event.getAction() == MotionEvent.ACTION_DOWN )
            {
                if( eventListener != null ) {
                    Object tag = v.getTag(v.getId());
                    if( tag != null && tag instanceof Integer ) {
                        eventListener.onIntEvent(29, tag);
                    }
                }
            }

            return false;
        }
    };
    /**
     * Reports code 23 with the plain tag on finger down. It returns false, so clicks still happen.
     */
    View.OnTouchListener tagTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if( motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                if( eventListener != null ) {
                    eventListener.onIntEvent(23, view.getTag());
                }
            }

            return false;
        }
    };
    /**
     * Reports code 25 with the plain tag for any of the three seamless views.
     */
    View.OnClickListener seamlessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch( v.getId() )
            {
                case R.id.chating_item_seamless_icon:
                case R.id.chating_item_seamless_layout:
                case R.id.chating_item_seamless_showtext:
                    if( eventListener != null )
                        eventListener.onIntEvent(25, v.getTag());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Image-type taps: the gift image sends 8 with its position tag, the image frame sends 16 with
     * the position, the voice bubble goes to playSound, and the header sends 20 with the position.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch( v.getId() )
            {
                case R.id.chating_item_gift_img:
                    if( eventListener != null )
                    {
                        eventListener.onIntEvent(8, v.getTag(v.getId()));
                    }
                    break;
                case R.id.chating_item_img_framelayout:
                {
                    if( eventListener != null )
                    {
                        Object tag = v.getTag(v.getId());
                        if( tag != null && tag instanceof Integer ) {
                            eventListener.onIntEvent(16, tag);
                        }
                    }
                }
                break;
                case R.id.chating_item_sound_layout:
                {
                    playSound(v, false);
                }
                break;
                case R.id.chating_item_header:
                {
                    if( eventListener != null )
                    {
                        Object tag = v.getTag(v.getId());
                        if( tag != null && tag instanceof Integer ) {
                            eventListener.onIntEvent(20, tag);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * Main tap handler; it does nothing while eventListener is null. Branches read the position
     * under the view's own id and either send it or look up the message. The header sends 4, the
     * gift image 21, the location card 26, the call button 31 with retryCount, the status icon or
     * text 15, and the privilege button 32 with the message. The open button navigates according
     * to the message kind.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( eventListener != null ) {
                switch (v.getId()) {
                    case R.id.chating_item_header:
                    {
                        Object tag = v.getTag(v.getId());
                        if (tag != null && tag instanceof Integer) {
                            eventListener.onIntEvent(4, (Integer) tag);
                        }
                    }
                    break;
                    case R.id.chating_item_gift_img:
                        eventListener.onIntEvent(21, v.getTag(R.id.chating_item_gift_layout));
                        break;
                    case R.id.chating_item_location_layout:
                        eventListener.onIntEvent(26, v.getTag(R.id.chating_item_location_layout));
                        break;
                    case R.id.layout_btn_call:
                    {
                        Object tag = v.getTag(v.getId());
                        if( tag != null && tag instanceof Integer ) {
                            ChatMessageData item = getMessage((Integer)tag);
                            if( null != item){
                                eventListener.onIntEvent(31, item.retryCount);
                            }
                        }
                    }
                    break;
                    case R.id.chating_item_status_ico:
                    case R.id.chating_item_status:
                    {
                        Object tag = v.getTag(v.getId());
                        if( tag != null && tag instanceof Integer ) {
                            eventListener.onIntEvent(15, (Integer) tag);
                        }
                    }
                    break;
                    case R.id.tv_btn:
                    {
                        Object tag = v.getTag(v.getId());
                        if( tag != null && tag instanceof Integer ) {
                            ChatMessageData item = getMessage((Integer)tag);
                            if( null != item){
                                eventListener.onIntEvent(32, item);
                            }
                        }
                    }
                    break;
                    case R.id.chating_item_open_layout: {
                        Object tag = v.getTag(v.getId());
                        if (tag != null && tag instanceof Integer) {
                            ChatMessageData item = getMessage((Integer) tag);
                            if (null != item) {
                                // Open button: a notice (8) opens its link through DeepLinkRouter.
                                // A photo request (120) with retryCount 1 reports code 28 with the
                                // message. A share card (116) opens the VUserLook view for 100023,
                                // the card's link for 100037, and otherwise the profile of a
                                // positive uid. A release card (117) opens the detail screen that
                                // matches its retryCount.
                                switch (item.callState) {
                                    case 8:
                                    {
                                        Notice notice = (Notice) item.extraObject;
                                        if (notice != null && !TextUtils.isEmpty(notice.link)) {
                                            DeepLinkRouter.handleLink(context, TextTagHelper.buildBaseUrl(notice.link), true, null);
                                        }
                                    }
                                    break;
                                    case 120:
                                        if (item.retryCount == 1)
                                            eventListener.onIntEvent(28, item);
                                        break;
                                    case 116:
                                        if (item != null) {
                                            UserInfo2 info = null;
                                            switch (item.retryCount) {
                                                case 100023:
                                                    ViewNavigator.getInstance().startView(ViewType.VUserLook, context, null);
                                                    break;
                                                case 100037:
                                                    if (item.extraObject != null && item.extraObject instanceof UserInfo2) {
                                                        info = (UserInfo2) item.extraObject;
                                                        if (!StringUtils.isEmptySafe(info.link)) {
                                                            DeepLinkRouter.handleLink(context, TextTagHelper.buildBaseUrl(info.link), true, null);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    if (item.extraObject != null && item.extraObject instanceof UserInfo2) {
                                                        info = (UserInfo2) item.extraObject;
                                                        if (info.uid > 0L)
                                                            DeepLinkRouter.navigate(context, ServerTag.open_userInfo, IntentFactory.idIndexIntent(info.uid, 0));
                                                    }
                                                    break;
                                            }
                                        }
                                        break;
                                    case 117:
                                        if (item != null) {
                                            switch (item.retryCount) {
                                                // The Stats detail uses createTime as its id and
                                                // requires it to be positive; the ItemDetail case
                                                // requires id > 0.
                                                case 100038:
                                                    if (item.extraObject != null && item.extraObject instanceof Stats) {
                                                        Stats stats = (Stats) item.extraObject;
                                                        if (stats.createTime > 0L)
                                                            ViewNavigator.getInstance().startView(ViewType.ADynamicPaperDetail, context, IntentFactory.idItemIntent(stats.createTime, (Stats) null));
                                                    }
                                                    break;
                                                case 100039:
                                                    if (item.extraObject != null && item.extraObject instanceof TopicInfo) {
                                                        TopicInfo topic = (TopicInfo) item.extraObject;
                                                        if (null != topic)
                                                            DeepLinkRouter.navigate(context, ServerTag.ui_coteric_topic, IntentFactory.topicWithInfoIntent(topic));
                                                    }
                                                    break;
                                                case 100040:
                                                    if (item.extraObject != null && item.extraObject instanceof ItemDetail) {
                                                        ItemDetail paper = (ItemDetail) item.extraObject;
                                                        if (paper.id > 0L)
                                                            ViewNavigator.getInstance().startView(ViewType.ATopicPaperDetail, context, IntentFactory.idDetailIntent(paper.id, (ItemDetail) null));
                                                    }
                                                    break;
                                                case 100041:
                                                    if (item.extraObject != null && item.extraObject instanceof AlbumItem) {
                                                        AlbumItem album = (AlbumItem) item.extraObject;
                                                        if (album != null) {
                                                            // status is set to 1 on the album item before it is
                                                            // passed to the image viewer at index 0. The change
                                                            // stays on the message's extraObject.
                                                            album.status = 1;
                                                            ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, context, IntentFactory.imageIndexIntent(album, 0));
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };
}
