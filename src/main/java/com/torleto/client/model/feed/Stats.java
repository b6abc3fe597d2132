/*
 * Plain data holder for one statistics record, read and written through public fields with no
 * methods. The references goods, rewards and target start null, remark starts empty and the three
 * flag counters start at 0; every other field keeps the Java default of zero or null until
 * assigned.
 */
package com.torleto.client.model.feed;

import com.torleto.client.model.ListEntry;
import com.torleto.client.model.media.MediaBase;
import com.torleto.client.model.user.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class Stats {
    public String name;
    public String description;
    public double rate;
    public int rank;
    public int level;
    public int score;
    public int count;
    public int total;
    public int used;
    public int left;
    public double ratio;
    public long createTime;
    public long updateTime;
    public long startTime;
    public long endTime;
    public long expireTime;
    public int maxValue;
    public int minValue;
    public List<ListEntry> tags;
    public ArrayList<MediaBase> goods = null;
    public ArrayList<MediaBase> rewards = null;
    public UserProfile target = null;
    public String remark = "";
    public int flagA = 0;
    public int flagB = 0;
    public int flagC = 0;
    public String nickname;
}
