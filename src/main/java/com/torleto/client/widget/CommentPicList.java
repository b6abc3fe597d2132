/*
 * Shows a horizontally scrolling row of square thumbnails for a list of picture URLs. The
 * thumbnails sit in one inner LinearLayout, and pictureUrls keeps the URLs in the same order as
 * the views. setPictures clears both and adds one view per distinct URL, choosing the image loader
 * by type. A tap resolves the tapped URL back to its position, then either reports it to
 * itemClickListener or opens an image viewer on the whole list with the stored sessionId.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Media.ImageSize;

import java.util.ArrayList;
import java.util.List;

public class CommentPicList extends HorizontalScrollView{
	Context context;
	LinearLayout container;
	ArrayList<String> pictureUrls = null;
	IntEventCallback itemClickListener = null;
	private long sessionId= 0;
	private ImageSize imageSize = null;
	/**
	 * Right margin between thumbnails, 5dp converted to pixels.
	 */
	private int itemMargin = ScreenAdapter.dpToPxInt(5);

	public CommentPicList(Context context){
        super(context);
        init(context);
	}

	public CommentPicList(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
	}

	/**
	 * The delegating constructor already runs init, and the container check in init makes this
	 * second call do nothing beyond reassigning context.
	 */
	public CommentPicList(Context context, AttributeSet attrs){
        this(context, attrs, 0);
        init(context);
	}
	
    private void init(Context context){
    	this.context = context;
    	if(container == null){
    	    this.pictureUrls = new ArrayList<String>(5);
    	    this.container = new LinearLayout(context);
    	    this.container.setOrientation(LinearLayout.HORIZONTAL);
    	    this.addView(this.container);    	    
    	    int size = ScreenAdapter.dpToPxInt(65);
    	    this.imageSize = new ImageSize(size, size);
    	}
    }
    
    /**
     * Applies only to thumbnails added afterwards, and the same pixel value is used for width and
     * height. Example: 80 gives an 80dp square.
     */
    public void setPhysicsSize(int sizeInDp){
    	imageSize.width = ScreenAdapter.dpToPxInt(sizeInDp);
    	imageSize.height = imageSize.width;
    }
    
    /**
     * Clears only the inner container and the URL list. The container stays as this scroll view's
     * single child, so later pictures can still be added.
     */
    @Override
    public void removeAllViews(){
    	container.removeAllViews();
    	pictureUrls.clear();
    }

    private void addPicture(String item, int type){
    	// Duplicate URLs are skipped, which keeps the views and pictureUrls one-to-one so
    	// indexOfUrl finds a unique position.
    	if(pictureUrls.contains(item))
    		return;
    	pictureUrls.add(item);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			this.imageSize.width, this.imageSize.height);
		params.rightMargin = this.itemMargin;
		ImageView image = new ImageView(this.context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setLayoutParams(params);
		image.setId(R.id.image_loader_id + item.hashCode());
		// The URL is stored as a tag so the click handler can find its current position when
		// tapped.
		image.setTag(R.id.image_loader_id, item);
		image.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				Object obj = view.getTag(R.id.image_loader_id);
				if(obj != null){
					// The listener gets the index and the URL; with no listener, the intent
					// carries the full list, the index and sessionId.
					int index = indexOfUrl(obj.toString());
					if(index > -1){
						if(itemClickListener != null){
							itemClickListener.onIntEvent(index, obj);
						}
						else{
							Intent intent = IntentFactory.urlListIntent(pictureUrls, index, sessionId);
							DeepLinkRouter.navigate(CommentPicList.this.getContext(), ServerTag.open_image, intent);
						}
					}
				}
			}
		});
		this.container.addView(image);
		// Types 2, 3 and 4 pick dedicated loaders, and any other value uses the comment loader.
		switch(type){
		case 2:
			ImageLoaderUtil.loadDynamicPaperImage(context, image, item, 1);
			break;
		case 3:
			ImageLoaderUtil.loadCoteriePaperImage(context, image, item);
			break;
		case 4:
			ImageLoaderUtil.loadAlbumImage(context, image, item);
			break;
		default:
			ImageLoaderUtil.loadCommentImage(context, image, item);
			break;
		}
    }

	/**
	 * A null or empty list clears everything and leaves sessionId unchanged. Example: ["a", "b",
	 * "a"] produces two thumbnails at indexes 0 and 1.
	 */
	public void setPictures(List<String> pictures, int type, long sessionId){
		if(pictures == null || pictures.size() <= 0){
			this.removeAllViews();
			return;
		}
		this.removeAllViews();
		this.sessionId = sessionId;
		for(String item : pictures){
			this.addPicture(item, type);
		}
	}

	/**
	 * Returns -1 when the URL is absent and otherwise its first matching position.
	 */
	int indexOfUrl(String url){
		if(this.pictureUrls == null || !this.pictureUrls.contains(url))
			return -1;
		for(int i = 0; i < this.pictureUrls.size(); i++){
			String current = this.pictureUrls.get(i);
			if(current.equals(url)){
				return i;
			}
		}
		return -1;
	}
	
	public void setItemClicklistener(IntEventCallback listener){
		this.itemClickListener = listener;
	}
	
	/**
	 * Number of distinct URLs now shown.
	 */
	public int getSize(){
		return this.pictureUrls == null ? 0 : this.pictureUrls.size();
	}
}
