/*
 * Offers a static check on a feed item that returns at once when the item is null or has no
 * comments.
 */
package com.torleto.client.ui.comment;

import com.torleto.client.model.article.FeedItem;

public class ValueHelper
{

    public static void checkMediaSize(FeedItem post)
    {
        if (post == null || post.commentNum <= 0) {
            return;
        }
        double rate = post.latitude;
    }
}
