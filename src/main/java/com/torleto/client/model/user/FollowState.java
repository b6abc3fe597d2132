package com.torleto.client.model.user;

/**
 * 与另一个用户的关系，字段与 RecordDao 的列一一对应：
 * flag1 好友、flag2 关注、flag3 拉黑、flag4 隐身、flag5 不看他的动态、flag6 不让他看我的动态、
 * flag7 不看直播、flag8 不看游戏、flag9 免打扰、flag11 粉丝、flag12 联系状态，
 * label 备注名、score 亲密度、level 等级。
 */
public class FollowState {
    public String label;
    public double score;
    public boolean flag1;
    public boolean flag2;
    public boolean flag3;
    public boolean flag4;
    public boolean flag5;
    public boolean flag6;
    public boolean flag7;
    public boolean flag8;
    public boolean flag9;
    public boolean flag11;
    public int flag12;
    public int level;
    //亲密度到第 3 步后免费聊天
    public boolean chatFree;
}
