package com.torleto.platform.enums;

/**
 * LoadIng keeps its mixed case, so valueOf lookups must match it exactly.
 */
public enum DialogsIco {
  Error, //错误
  General,  //提示
  Warning, //警告
  LoadIng,//加载中
  Logo,  //显示应用自身ico
  None;//都不显示
}
