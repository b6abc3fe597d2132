/*
 * Holds UI text parameters: the static words are shared defaults for every caller, while each
 * instance's name fields stay null until something assigns them.
 */
package com.torleto.client;

/**
 * 界面文字参数; 名称由 AppStrings 从资源读出, 提示语中的称呼在此给出.
 */
public class AppConfig2 {
    public static String tipWord = "Tip";
    public static String youWord = "you";
    public static String meWord = "me";
    public static String soundWord = "voice";
    public static String callWord = "call";
    public static String titlePrefix = "";

    public String mainName;
    public String talkInfoTitle;
    public String goldBeanName;
    public String goldValueName;
    public String systemUserName;
}
