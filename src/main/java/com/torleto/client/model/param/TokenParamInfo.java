/*
 * Session parameters for a profile card: name, avatar, nickname, type and level.
 */
package com.torleto.client.model.param;

import com.torleto.platform.libs.StringUtils;

public class TokenParamInfo extends SessionParam
{
	private String name3;
	private String avatar;
	private String nickname;
    private int type;
	private int level;

	public String getName() {
		return name3;
	}
	/**
	 * Writes name3, the field that getName returns.
	 */
	public void setName2(String name) {
		this.name3 = name;
	}

    /**
     * type starts at 0 and is read and written only through getType and setType.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

	public String getAvatar() {
		return avatar;
	}

	/** The card's cover: the url its picture was uploaded to. */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * nickname has no setter in this class.
	 */
	public String getNickname() {
		return nickname;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	//名字是否为空
	public boolean hasName() {
		return StringUtils.isEmptySafe(name3);
	}
	//昵称是否为空
	public boolean hasNickname() {
		return StringUtils.isEmptySafe(nickname);
	}
	//头像是否为空
	public boolean hasAvatar() {
		return StringUtils.isEmptySafe(avatar);
	}





}
