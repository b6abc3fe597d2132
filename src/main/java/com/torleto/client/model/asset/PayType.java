/*
 * Describes one payment channel by its numeric type. It maps that type to a display name, an icon
 * resource and, for card payment, input hints and field lengths. Type 8 is the only card type, and
 * the card-length and hint methods return 0 or an empty string for every other type. Card number
 * and PIN are stored as typed, possibly with dashes, and their getters return them with the dashes
 * removed.
 */
package com.torleto.client.model.asset;

import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.UiUtils;

public class PayType {
    public int type;
    public Boolean selected = false;
    public boolean checked = false;
    public String cardNumber = "";
    public String cardPin = "";

    public String getCardNumber() {
        return cardNumber.replace("-", "");
    }

    public String getCardPin() {
        return cardPin.replace("-", "");
    }

    /**
     * Length of the card-number field: 18 digits, or 22 when wf asks for room for separators, as
     * computed in formatLength.
     */
    public int getCardNumberLength(boolean wf) {
        if (type != 8) {
            return 0;
        }
        return formatLength(18, wf);
    }

    /**
     * Length of the PIN field: 12 digits, or 14 with separators.
     */
    public int getCardPinLength(boolean wf) {
        if (type != 8) {
            return 0;
        }
        return formatLength(12, wf);
    }

    /**
     * Adds one separator per group of four digits, but drops the trailing one when len divides by
     * four. For example, len 18 gives 18 + 18/4 = 22, and len 12 gives 12 + 11/4 = 14. With wf
     * false, len is returned unchanged.
     */
    int formatLength(int len, boolean wf) {
        if (wf) {
            if (len % 4 == 0) {
                return len + (len - 1) / 4;
            } else {
                return len + len / 4;
            }
        }
        return len;
    }

    /**
     * Returns the PIN hint when pin is true and the card-number hint otherwise; non-card types get
     * an empty string.
     */
    public String getCardHint(boolean pin) {
        if (type != 8) {
            return "";
        }
        if (pin) {
            return UiUtils.getString(R.string.pay_type_card_pin);
        }
        return UiUtils.getString(R.string.pay_type_card_num);
    }

    /**
     * Type 0 (written 1-1) and any unlisted type leave res empty, so the caller can receive an
     * empty name.
     */
    public String getName() {
        String res = "";
        switch (type) {
            case 1-1:
                break;
            case 2:
                res = UiUtils.getString(R.string.money_paytype_alipay);
                break;
            case 3:
                res = UiUtils.getString(R.string.money_paytype_weixin);
                break;
            case 4:
                res = UiUtils.getString(R.string.money_paytype_blandcom);
                break;
            case 5:
                res = UiUtils.getString(R.string.money_paytype_account_money);
                break;
            case 6:
                // the coin name the app set at start
                res = PlatformContext.getInstance().appStrings.goldBeanName;
                break;
            case 7:
                res = UiUtils.getString(R.string.money_paytype_google);
                break;
            case 8:
                res = UiUtils.getString(R.string.money_paytype_system);
                break;
        }
        ;
        return res;
    }

    public boolean isAvailable() {
        return false;
    }

    /**
     * Type 0 and any unlisted type return 0, so the result must be checked before it is used as a
     * drawable id.
     */
    public int getIcon() {
        int iconRes = 0;
        switch (type) {
            case 1-1:
                break;
            case 2:
                iconRes = R.drawable.btn_sale_gateway_alisale;
                break;
            case 3:
                iconRes = R.drawable.btn_sale_gateway_wc;
                break;
            case 4:
                iconRes = R.drawable.btn_sale_gateway_blank;
                break;
            case 5:
                iconRes = R.drawable.btn_sale_gateway_balance;
                break;
            case 6:
                iconRes = R.drawable.btn_sale_gateway_glod;
                break;
            case 7:
                iconRes = R.drawable.btn_sale_gateway_andpy;
                break;
            case 8:
                iconRes = R.drawable.btn_sale_gateway_sys_card;
                break;
        }
        ;
        return iconRes;
    }

    public boolean isCardType() {
        return (type == 8) ? true : false;
    }
}
