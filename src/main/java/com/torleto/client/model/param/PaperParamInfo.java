/*
 * Paging parameters in which useCotericePaper sets action to "CotericePaper" through setAction.
 */
package com.torleto.client.model.param;

/**
 * cotericePaper 的参数
 */
public class PaperParamInfo extends PageParamInfo {
	
	/**
	 * 切换为cotericePaper  查询
	 */
	public void useCotericePaper() {
		setCotericePaperAction();
	}
	
	public void setCotericePaperAction() {
		setAction("CotericePaper");
	}
}
