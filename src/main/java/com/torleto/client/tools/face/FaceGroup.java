/*
 * Represents a set of faces whose key comes from FaceHelper.getFaceKey and whose names load lazily
 * on first use. Only the default type loads names, from DefaultFaces; for server types load
 * returns false and builds a fresh empty list on each call, so lookups find nothing and getCount
 * gives 0.
 */
package com.torleto.client.tools.face;

import com.raldedor.packet.R;

import java.util.ArrayList;

public class FaceGroup {

	public FaceType faceType = FaceType.NONE;
	private String  key = "";
	public int      serverId = 0;
	private int     defaultIndex = -1;
	private String  title = "";
	private String  summary = "";
	private ArrayList<String> faceNames = null;
    private boolean loaded = false;
	
	public FaceGroup(FaceType faceType, int id){
		this.faceType = faceType;
		// NONE matches no case, leaving the key "" and both ids at their defaults.
		switch (this.faceType){
			case DefaultFace:
				defaultIndex = id;
				key = FaceHelper.getFaceKey(faceType, defaultIndex);
				break;
			case ServerFace:
			case ServerGifFace:
				this.serverId = id;
				key = FaceHelper.getFaceKey(faceType, serverId);
				break;
		}
	}

	public String getKey(){
		return key;
	}
	
	public int getDefaultIndex(){ return defaultIndex; }
	
	public boolean isDefault(){
        return (faceType != FaceType.ServerFace && faceType != FaceType.ServerGifFace);
	}
	
	public String getName(int index){
		if (!loaded) load();	
		// Indices outside the loaded list give null.
		if (index >=0 && index< faceNames.size()){
			return faceNames.get(index);
		} else {
            return null;
        }
	}
	
	public String getSummary(){
		return summary;
	}
	
	public boolean load(){
		if (loaded) return true;
		faceNames = new ArrayList<>(60);
		if (isDefault()) {
			loaded = loadFaces(faceType, faceNames);
		}
		return loaded;
	}
	
	private boolean loadFaces(FaceType faceType, ArrayList<String> names){
		switch (faceType){
			case DefaultFace:
				DefaultFaces.addNames(names);
				return true;
			case ServerFace:
			case ServerGifFace:
			default:
				return false;
		}
	}
	
	public boolean containsName(String name){
		if (!loaded) load();
		return faceNames.contains(name);
	}
	
	public int getCount(){
		if (!loaded) load();
		return faceNames.size();
	}
	
	public int getIconResId(){
		return R.drawable.ico_face_tab_emoji;
	}
	
}
