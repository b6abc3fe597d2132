/*
 * Shows MediaInfo items in a swipeable pager with a back button and a download button, in one of
 * three modes set through setModel. The anonymous MediaPickAdapter made in setupPager reads this
 * layout's list and model rather than its own. In mode 1, that adapter and handlePageSelected pull
 * earlier or later batches from the MediaDataSource as the user reaches either end, adjusting
 * currentPosition and the pager's scroll limits. Each page selection may start a MediaPathTask,
 * whose result refreshes the pages or shows the download button. The data source and request
 * objects must be set before setCurrentRequestItem or mode 1 paging, because prependItems and
 * appendItems call the source without a null check.
 */
package com.torleto.client.widget.imagepick;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.widget.SlidingViewPager;
import com.torleto.client.widget.imagepick.adapter.MediaPickAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.MediaManager;

import java.util.ArrayList;
import java.util.List;

public class MediaPickLayout extends LinearLayout {

    // 0: fixed list, 1: loads more items at both ends through the data source, 2: endless loop
    int model = 0;

    public int getModel() {
        return model;
    }

    SlidingViewPager pager;
    ImageView backButton;
    TextView downButton;
    MediaPickAdapter adapter;
    /**
     * setItems swaps in the caller's list itself, so later prepend, append and clear calls change
     * that same list.
     */
    List<MediaInfo> items = new ArrayList<>(1);
    /**
     * -1 means no position yet; setupPager moves the pager only when this holds a real index.
     */
    int currentPosition = -1;
    Context context;

    public MediaPickLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MediaPickLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public MediaPickLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_media_pick_layout, this, true);
        pager = findViewById(R.id.media_layout_view_pager);
        downButton = findViewById(R.id.media_layout_down);
        backButton = findViewById(R.id.bar_title_action_back);
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only notifies the listener with code 0. The down button cancels
                // any pending lookup and rebuilds the pages. The button is shown only after a
                // failed lookup has marked the item verified, so the page then loads the full url.
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        if (listener != null) {
                            listener.onIntEvent(0, MediaPickLayout.this);
                        }
                        break;
                    case R.id.media_layout_down:
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        adapter.notifyDataSetChanged();
                        downButton.setVisibility(View.GONE);
                        break;
                }
            }
        };
        backButton.setOnClickListener(cl);
        downButton.setOnClickListener(cl);
    }


    IntEventCallback listener = null;

    public IntEventCallback getListener() {
        return listener;
    }

    public void setListener(IntEventCallback listener) {
        this.listener = listener;
    }

    public void setItems(List<MediaInfo> us) {
        items = us;
    }

    public int getCount() {
        if (model == 2)
            return Integer.MAX_VALUE;

        return items == null ? 0 : items.size();
    }

    /**
     * Before setupPager creates the adapter, the position is only stored, and setupPager applies
     * it.
     */
    public void setCurrentItem(int p) {
        if (adapter != null) {
            pager.setCurrentItem(p);
        } else {
            currentPosition = p;
        }
    }

    /**
     * Restarts around one item: the list becomes that item, and earlier and later batches are
     * loaded around it. prependItems(true) shifts currentPosition past the prepended items without
     * touching the pager; for example, 20 earlier items put the requested one at index 20. The
     * page listener stays detached until setupPager or prependItems(false) adds it back.
     */
    public void setCurrentRequestItem(MediaInfo item) {
        pager.removeOnPageChangeListener(pageChangeListener);
        items.clear();
        items.add(item);
        currentPosition = 0;
        prependItems(true);
        appendItems();

        handlePageSelected(currentPosition);
    }

    /**
     * The same object becomes requestObj, passed to loadPrevious, and requestKey, passed to
     * loadNext.
     */
    public void setCurrentItemRequestDataObj(Object o) {
        requestObj = o;
        requestKey = o;
    }

    /**
     * key true sets the object passed to loadNext; false sets the one passed to loadPrevious.
     */
    public void setRequestObj(Object p, boolean key) {
        if (key)
            requestKey = p;
        else
            requestObj = p;
    }

    Object requestObj = null;
    Object requestKey = null;
    MediaDataSource dataSource = null;

    public void setDataSource(MediaDataSource ds) {
        dataSource = ds;

    }

    boolean showBottomBtn = true;

    public void setShowBottomBtn(boolean b) {
        showBottomBtn = b;
    }

    /**
     * Returns null for any index outside the list, which mode 1 treats as reaching an end that may
     * need loading.
     */
    public MediaInfo getItemAt(int p) {
        return items != null && p >= 0 && p < items.size() ? items.get(p) : null;
    }

    /**
     * Requests up to 20 earlier items and inserts them at the front. It shifts currentPosition by
     * their count so it keeps pointing at the same item; for example, 5 becomes 25. With
     * appendOnly false, it refreshes the adapter and jumps the pager to the shifted index while
     * the listener is detached, so the jump does not run handlePageSelected. Returns false and
     * leaves the list alone when nothing comes back.
     */
    boolean prependItems(boolean appendOnly) {
        List<MediaInfo> more = dataSource.loadPrevious(requestObj, 20);
        if (more != null && more.size() > 0) {
            items.addAll(0, more);

            currentPosition += more.size();
            pager.removeOnPageChangeListener(pageChangeListener);
            if (!appendOnly) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                pager.setCurrentItem(currentPosition);
                pager.addOnPageChangeListener(pageChangeListener);
            }
            return true;
        }
        return false;

    }

    /**
     * Appends up to 20 later items; existing indexes don't move, so no position fix is needed.
     */
    boolean appendItems() {
        List<MediaInfo> more = dataSource.loadNext(requestKey, 20);
        if (more != null && more.size() > 0) {
            items.addAll(more);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }

    public void reset() {
        setVisibility(GONE);
        if (adapter != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
            items.clear();
            currentPosition = -1;
            adapter.notifyDataSetChanged();
        }
        System.gc();
    }

    public void setModel(int m) {
        model = m;
    }


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            handlePageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void setupPager() {
        boolean newOne = false;
        // Created only once; later calls just refresh it.
        if (adapter == null) {
            newOne = true;
            adapter = new MediaPickAdapter(context) {
                @Override
                public MediaInfo getItem(int position) {
                    MediaInfo item = null;
                    switch (getModel()) {
                        case 1:
                            if(dataSource!=null) {
                                // Mode 1 tells direction by comparing the requested position with
                                // the current one. A missing item on the left loads earlier items
                                // and a missing item on the right loads later ones. Each side's
                                // scrolling is turned off only when loading returns nothing, and
                                // the item returned on that call stays null even if loading
                                // succeeds.
                                if (currentPosition == position) {
                                    item = getItemAt(position);
                                } else if (currentPosition > position) {
                                    item = getItemAt(position);
                                    if (item == null) {
                                        if (!prependItems(false)) {
                                            pager.setLeftScrollble(false);
                                        } else {
                                            pager.setLeftScrollble(true);
                                        }
                                    } else {
                                        pager.setLeftScrollble(true);
                                    }

                                } else {
                                    item = getItemAt(position);
                                    if (item == null) {
                                        if (!appendItems()) {
                                            pager.setRightScrollble(false);
                                        } else {
                                            pager.setRightScrollble(true);
                                        }
                                    } else {
                                        pager.setRightScrollble(true);
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Wraps the position into the list; for example, 5 items and position
                            // 12 give index 2. With an empty list the position passes through
                            // unchanged and the lookup yields null.
                            int n = items == null ? 0 : items.size();
                            int rp = n > 0 ? position % n : position;
                            if (rp < 0)
                                rp += n;
                            item = getItemAt(rp);
                            break;
                        default:
                            item = getItemAt(position);
                            break;
                    }
                    return item;
                }

                @Override
                public int getCount() {
                    int c = 0;
                    // Any model value other than 0, 1 or 2 gives a count of 0.
                    switch (getModel()) {
                        case 1:
                        case 0:
                            c = MediaPickLayout.this.getCount();
                            break;
                        case 2:
                            c = Integer.MAX_VALUE;
                            break;
                    }

                    return c;
                }

            };
            pager.setAdapter(adapter);

        }

        if (!newOne) {
            adapter.notifyDataSetChanged();
        }
        if (currentPosition != -1) {
            pager.setCurrentItem(currentPosition);
        }
        // Removing before adding keeps the listener registered only once across repeated calls.
        pager.removeOnPageChangeListener(pageChangeListener);
        pager.addOnPageChangeListener(pageChangeListener);
        setVisibility(VISIBLE);
    }


    void handlePageSelected(int position) {
        // Mode 1 checks the neighbour in the direction of travel. If it is missing,
        // currentPosition is first set to the new page, then earlier or later items are loaded.
        if (model == 1) {
            if (currentPosition > position) {
                MediaInfo asked = getItemAt(position - 1);
                if (asked == null) {
                    currentPosition = position;
                    if (!prependItems(false)) {
                        pager.setLeftScrollble(false);
                    }
                }
            } else if (currentPosition < position) {
                MediaInfo asked = getItemAt(position + 1);
                if (asked == null) {
                    currentPosition = position;
                    if (appendItems()) {
                        pager.setRightScrollble(false);
                    }
                }

            }
        }
        currentPosition = position;
        MediaInfo item = getItemAt(position);

        downButton.setVisibility(GONE);
        // A lookup starts only for an item that has no existing local file and is not yet
        // verified. onPathReady marks the item verified either way, so later visits to it skip the
        // lookup.
        if (item != null && !MediaManager.fileExists(item.localPath, true) && !item.verified) {
            loadTask = new MediaPathTask(context, item) {
                @Override
                protected void onPostExecute(String s) {
                    onPathReady(s);
                }

                protected void onPathReady(String s) {
                    item.verified = true;
                    // An empty result offers the download button; a path is stored and the pages
                    // are rebuilt, so the adapter loads the local file.
                    if (TextUtils.isEmpty(s)) {
                        MediaInfo c = getItemAt(currentPosition);
                        // Acts only if the item is still on the current page by hash code, so a
                        // result that arrives after a swipe leaves the new page alone.
                        if (c != null && item.hashCode() == c.hashCode()) {
                            showDownButton();
                        }
                    } else {
                        item.localPath = s;
                        MediaInfo c = getItemAt(currentPosition);
                        if (c != null && item.hashCode() == c.hashCode()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            };
            loadTask.execute();
        }
        // Re-enables left scrolling away from index 0 and right scrolling before the last index,
        // lifting an earlier block once the position allows it.
        if (model == 1) {
            if (currentPosition != 0) {
                if (!pager.isLeftScrollable()) {
                    pager.setLeftScrollble(true);
                }
            }
            if (!pager.isRightScrollable()) {
                if (currentPosition < getCount() - 1) {
                    pager.setRightScrollble(true);
                }
            }
        }
    }


    void showDownButton() {
        if (showBottomBtn) {
            downButton.setText(R.string.media_pick_layout_down);
            downButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Supplies batches for mode 1. loadPrevious gets requestObj and loadNext gets requestKey, with
     * size 20 in each call here; a null or empty list means that end has no more items.
     */
    public interface MediaDataSource {
        public List<MediaInfo> loadPrevious(Object obj, int size);

        public List<MediaInfo> loadNext(Object obj, int size);
    }

    /**
     * The latest lookup started by handlePageSelected; the down button cancels it.
     */
    MediaPathTask loadTask = null;
}
