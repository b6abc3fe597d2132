/*
 * Speed-dial contact entry, built either with defaults or from a JSON string through explainData.
 */
package com.torleto.client.model.overt;

import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

public class DialFastCallContact {

    public int m_number;
    public long m_contactId;
    public String m_phoneNumber;
    public String m_showName;
    public boolean m_isVoiceMail;

    /**
     * Defaults to slot 1 and contact id 0, with empty strings rather than nulls.
     */
    public DialFastCallContact() {
        m_number = 1;
        m_contactId = 0;
        m_phoneNumber = "";
        m_showName = "";
        m_isVoiceMail = false;
    }

    /**
     * Returns null for empty input and for any exception while parsing; otherwise returns the
     * object JsonUtils builds from the text.
     */
    public static DialFastCallContact explainData(String desc) {
        try {
            DialFastCallContact listInfo;
            if (StringUtils.isEmptySafe(desc)) {
                listInfo = null;
            } else {
                listInfo = JsonUtils.parseObject(desc, DialFastCallContact.class);
            }

            return listInfo;
        } catch (Exception e) { }

        return null;
    }

}
