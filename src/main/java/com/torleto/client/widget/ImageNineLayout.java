/*
 * Shows a list of media thumbnails in a RecyclerView grid whose column count and span sizes depend
 * on how many images there are, and opens a photo viewer on tap. setImages picks the grid shape
 * and installs a new ImageAdapter. The adapter sizes each ImageView from the shared screenWidth
 * minus 32dp and sends taps to photoClickListener. That listener collects every url and routes to
 * the photo page with the tapped index, ownerId and sourceId.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaBase;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.layout.SpacesItemDecoration;
import com.torleto.platform.events.TripleArgEventCallback;

import java.util.ArrayList;
import java.util.List;

public class ImageNineLayout extends LinearLayout {
  private Context context;
  private RecyclerView recyclerView;
  /**
   * ownerId and sourceId are stored by setImages and only forwarded with the photo viewer link.
   */
  private long ownerId = 0;
  private long sourceId = 0;

  /**
   * Static, and overwritten from ScreenAdapter.screenWidth by every constructor. The adapter reads
   * it for all of its size math.
   */
  public static int screenWidth;

  public ImageNineLayout(Context context) {
    this(context, null);
  }

  public ImageNineLayout(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageNineLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    screenWidth = ScreenAdapter.screenWidth;
    initRecyclerView();
  }

  private void initRecyclerView() {
    // Inflating into this view attaches the layout that holds the RecyclerView.
    View rootView = LayoutInflater.from(context).inflate(R.layout.widget_image_nine, this);
    recyclerView = rootView.findViewById(R.id.drag_recycler);
    // Adds 2dp of spacing through SpacesItemDecoration, with the other three arguments at 0.
    recyclerView.addItemDecoration(
        new SpacesItemDecoration(0, 0, 0, ScreenAdapter.dpToPxInt(2)));
    // Turning nested scrolling off lets an enclosing scrolling parent handle drags instead of the
    // grid.
    recyclerView.setNestedScrollingEnabled(false);
  }

  public void setImages(List<MediaBase> images, long _ownerId, long _sourceId) {
    // A null or empty list returns at once and leaves the previous grid in place.
    if(images == null || images.size() <= 0) return;
    ownerId = _ownerId;
    sourceId = _sourceId;
    int count = images.size();
    // Column counts: 1, 2 and 3 images give 1, 2 and 3 columns, 4 gives 2, 5 or 8 gives 6, and 6,
    // 7 and 9 or more give 3.
    int column = 3;
    if(count < 3){
      column = count;
    } else if(count == 4){
      column = 2;
    } else if(count == 5 || count == 8){
      // Six columns let the first two images take 3 spans each, which is half a row, and the rest
      // 2 spans each, which is a third.
      column = 6;
    }
    GridLayoutManager manager = new GridLayoutManager(context, column);
    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Spans in each row add up to the column count. With 8 images the rows are 3+3 and then
        // 2+2+2 twice. With 7 the first image takes all 3 spans and the other six fill two rows.
        if(count < 4) {
          return 1; // 1张1张，2张两张，3张3张
        } else if(count == 5 || count == 8){
          return (position == 0 || position == 1)? 3 : 2;
        } else if(count == 7){
          return position == 0? 3 : 1;
        }
        return 1;
      }
    });
    // A new manager and adapter are installed on every call, so an earlier adapter's images are
    // replaced.
    recyclerView.setLayoutManager(manager);
    ImageAdapter adapter = new ImageAdapter(context, images);
    recyclerView.setAdapter(adapter);
    // Taps from every cell go to photoClickListener.
    adapter.setOnItemClickListener(photoClickListener);
  }

  TripleArgEventCallback photoClickListener = new TripleArgEventCallback() {
    @Override
    public void onTripleEvent(int action, Object arg1, Object arg2, Object arg3) {
      switch (action) {
        case 1:
          // 展示照片浏览界面
          List<MediaBase> photos = (List<MediaBase>) arg1;
          // arg1 is the full image list and arg2 the tapped position, as bindImage sends them.
          int select = (int)arg2;
          ArrayList<String> photoUrls = new ArrayList<>();
          for (MediaBase media: photos){
            photoUrls.add(media.url);
          }
          // The url list, the selected index, both ids and the constant 2 are passed to the photo
          // page intent.
          DeepLinkRouter.navigate(getContext(), ServerTag.open_photo, IntentFactory.urlListTypeIntent(photoUrls, select,
              ownerId, 2, sourceId));
          break;
      }
    }
  };

  /**
   * A raw RecyclerView.Adapter whose onCreateViewHolder and onBindViewHolder hand off to the typed
   * createHolder and bindImage.
   */
  class ImageAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<MediaBase> images;
    TripleArgEventCallback clickListener = null;
    /**
     * Set once at construction and used to choose the sizing case, while getItemCount reads the
     * live list size.
     */
    private int imageCount = 0;

    public ImageAdapter(Context _context, List<MediaBase> _images) {
      context = _context;
      images = _images;
      imageCount = images.size();
    }

    public void setOnItemClickListener(TripleArgEventCallback listener) {
      clickListener = listener;
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
      // A plain ImageView with no XML. Its size is set in bindImage.
      ImageView view = new ImageView(context);
      return new ImageViewHolder(view);
    }

    public void bindImage(ImageViewHolder holder, final int position) {
      // All sizes come from screenWidth minus 32dp. On a 1080px screen at density 2 that is 1080 −
      // 64 = 1016px, so halves are 508px and thirds 338px after integer division.
      String url = images.get(position).url;
      switch (imageCount) {
        case 1:
          // 1张图，宽图高度自适应，否则显示1:1
          LinearLayout.LayoutParams params;
          // Only the first image's dimensions decide the shape. A landscape image, with width
          // greater than height, keeps full width and wraps its height, and anything else becomes
          // a square.
          if(images.get(0).width > images.get(0).height){
            params = new LayoutParams(screenWidth - ScreenAdapter.dpToPxInt(32), LayoutParams.WRAP_CONTENT);
          }else{
            params = new LayoutParams(screenWidth - ScreenAdapter.dpToPxInt(32),
                screenWidth - ScreenAdapter.dpToPxInt(32));
          }
          holder.imageView.setLayoutParams(params);
          // The last loader argument is 3 for a single image and 2 for every grid cell.
          ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 3);
          break;
        case 2:
          // 2张图，显示1:1,每张图占屏幕宽度的一半
          params = new LayoutParams((screenWidth - ScreenAdapter.dpToPxInt(32)) / 2,
              (screenWidth - ScreenAdapter.dpToPxInt(32)) / 2);
          holder.imageView.setLayoutParams(params);
          ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          break;
        case 3:
          // 3张图，显示1:1,每张图占屏幕宽度的1/3
          params = new LayoutParams((screenWidth - ScreenAdapter.dpToPxInt(32)) / 3,
              (screenWidth - ScreenAdapter.dpToPxInt(32)) / 3);
          holder.imageView.setLayoutParams(params);
          ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          break;
        case 4:
          // 4张图，显示1:1,每张图占屏幕宽度的一半
          params = new LayoutParams((screenWidth - ScreenAdapter.dpToPxInt(32)) / 2,
              (screenWidth - ScreenAdapter.dpToPxInt(32)) / 2);
          holder.imageView.setLayoutParams(params);
          ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          break;
        case 5:// [0,1] [2,3,4]
        case 8:// [0,1] [2,3,4] [5,6,7]
          // 前两张图，显示1:1,每张图占屏幕宽度的一半;后3张图，显示1:1，每张图占屏幕宽度的1/3
          if(position >=0 && position <= 1){
            params = new LayoutParams(
                (screenWidth - ScreenAdapter.dpToPxInt(32)) / 2,
                (screenWidth - ScreenAdapter.dpToPxInt(32)) / 2);
            holder.imageView.setLayoutParams(params);
            ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          }else{
            params = new LayoutParams((screenWidth - ScreenAdapter.dpToPxInt(32)) / 3,
                (screenWidth - ScreenAdapter.dpToPxInt(32)) / 3);
            holder.imageView.setLayoutParams(params);
            ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          }
          break;
        case 7:
          // 第一张图，显示3:1,占屏幕宽度,后6张图,显示1:1,每张占屏幕宽度的1/3
          if(position == 0){
            params = new LayoutParams(screenWidth - ScreenAdapter.dpToPxInt(32),
                (screenWidth - ScreenAdapter.dpToPxInt(32)) / 3);
            holder.imageView.setLayoutParams(params);
            ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          }else{
            params = new LayoutParams((screenWidth - ScreenAdapter.dpToPxInt(32)) / 3,
                (screenWidth - ScreenAdapter.dpToPxInt(32)) / 3);
            holder.imageView.setLayoutParams(params);
            ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          }
          break;
        // Covers 6, 9 and any larger count, where every cell is a third-width square.
        default:
          // 其余情况，显示1:1,每张图占屏幕宽度的1/3
          params = new LayoutParams((screenWidth - ScreenAdapter.dpToPxInt(32)) / 3,
              (screenWidth - ScreenAdapter.dpToPxInt(32)) / 3);
          holder.imageView.setLayoutParams(params);
          ImageLoaderUtil.loadDynamicPaperImage(context, holder.imageView, url, 2);
          break;
      }
      // A new listener is set on each bind, so a recycled holder reports its current position.
      holder.imageView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Relies on setOnItemClickListener having been called, which setImages does for every
          // adapter it builds.
          clickListener.onTripleEvent(1, images, position, null);
        }
      });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      bindImage((ImageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
      return images.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
      private ImageView imageView;

      ImageViewHolder(View view) {
        super(view);
        // The cast holds because createHolder only ever passes an ImageView.
        imageView = (ImageView)view;
      }
    }
  }
}
