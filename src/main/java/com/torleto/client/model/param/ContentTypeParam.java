/*
 * Marks a status parameter as paper or comment content by setting the inherited category, and
 * carries the id of that content.
 */
package com.torleto.client.model.param;

public class ContentTypeParam extends  BaseStatusParamInfo{

    public void setPaper() {
        super.category = "paper";
    }

    public void setComment() {
        super.category = "comment";
    }
    /**
     * Calls equals on category itself, so category must already be non-null, for example set by
     * setPaper or setComment.
     */
    public boolean isComment(){
        if(super.category.equals("comment")){
            return true;
        }
        return false;
    }
    public void setContentId(long contentId){
        this.contentId = contentId;
    }

    public long contentId;
    public long getContentId() {
        return contentId;
    }
}
